/*
 * Builds real signed APKs for the update tests with external tools: keytool makes a key per alias,
 * aapt packages a minimal manifest at a version, and jarsigner signs it. Every file lives under
 * one temporary directory made on first use. Callers take a store from key before passing it to
 * certificate or apk; sha256 gives the hex digest of the bytes apk returns.
 */
package com.sydatra.app;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

/** Makes signed update APKs of com.sydatra.app with the machine's aapt, keytool and jarsigner. */
final class UpdateApks {

    /**
     * One password for both the store and its key, so certificate and apk can open any store that
     * key made.
     */
    private static final String PASSWORD = "update-test";
    /**
     * keytool and jarsigner come from the running JDK; aapt is run from the PATH.
     */
    private static final String BIN = System.getProperty("java.home") + "/bin/";
    private static File dir;

    private UpdateApks() {
    }

    /** A PKCS12 key store holding one new key under the alias. */
    static synchronized File key(String alias) throws Exception {
        // A store is made once per alias and reused, so repeated calls return the same key;
        // synchronized keeps two callers from creating the same store together.
        File store = new File(dir(), alias + ".p12");
        if (!store.isFile()) {
            run(BIN + "keytool", "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", alias, "-dname", "CN=" + alias,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650");
        }
        return store;
    }

    /** The DER bytes of the key's certificate. */
    static byte[] certificate(File store, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore.getCertificate(alias).getEncoded();
    }

    /** An APK of com.sydatra.app at the version, signed with the key. */
    static byte[] apk(int versionCode, File store, String alias) throws Exception {
        // Each APK gets its own work directory, so builds never overwrite each other's manifest or
        // output.
        File work = Files.createTempDirectory(dir().toPath(), "apk").toFile();
        File manifest = new File(work, "AndroidManifest.xml");
        // versionName is "1." plus the code, so version 24 becomes "1.24".
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.sydatra.app\" android:versionCode=\"" + versionCode + "\""
            + " android:versionName=\"1." + versionCode + "\"><uses-sdk android:minSdkVersion=\"24\""
            + " android:targetSdkVersion=\"35\"/><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(work, "update.apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        // jarsigner adds a JAR signature, which is what ShadowSigningPackageManager reads back as
        // the archive's signer.
        run(BIN + "jarsigner", "-keystore", store.getPath(), "-storepass", PASSWORD, apk.getPath(), alias);
        return Files.readAllBytes(apk.toPath());
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static File dir() throws Exception {
        if (dir == null) dir = Files.createTempDirectory("update-apks").toFile();
        return dir;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit throws with the command and its combined output, which the error stream
        // was redirected into.
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + output);
    }
}
