#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes beside the app's, and packages the app's, the libraries' and Capacitor's
# resources and assets with Debian's aapt into target/resources.ap_ (read by Robolectric),
# generating the R classes of the libraries and of Capacitor into target/generated-sources/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aar/unpacked" "$T/assets" "$GEN"
mkdir -p "$T/aar/unpacked" "$T/assets" "$GEN" "$T/classes" "$T/test-classes"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  # androidx.test:monitor is Robolectric's, so it goes on the test class path only.
  case "$name" in monitor-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  [ -d "$dir/res" ] || continue
  # The three mends that aapt v1 needs (see ANDROID-BUILD.md).
  find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])([-].*)?' \
    -exec rm -rf {} +
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res_args+=(-S "$dir/res")
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.viewpager.R is committed with its ids and is not generated again.
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.viewpager ]; then packages+=("$pkg"); fi
done
packages+=(com.getcapacitor.android)

cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" -S "$CAP/res" -A "$T/assets" \
  --auto-add-overlay -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$GEN" --extra-packages "$extra"
# The committed com.sydatra.app.R stays with its own ids.
rm -f "$GEN/com/sydatra/app/R.java"
