package com.sydatra.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The device's part: Robolectric collects no certificates from an archive and has no
 * hasSigningCertificate. Here the archive's signer is read from its own JAR signature, and the
 * installed app's certificates are those its PackageInfo holds, as on a phone.
 */
@Implements(className = "android.app.ApplicationPackageManager")
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            List<Signature> signers = signers(path);
            info.signingInfo = signers.isEmpty() ? null : signingInfo(signers);
        }
        return info;
    }

    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        try {
            PackageInfo installed = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (installed.signingInfo == null) return false;
            for (Signature signature : installed.signingInfo.getSigningCertificateHistory()) {
                if (signature.equals(new Signature(certificate))) return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Signing info of a package signed by these certificates, without rotation. */
    static SigningInfo signingInfo(List<Signature> signers) {
        SigningInfo info = new SigningInfo();
        Shadows.shadowOf(info).setSignatures(signers.toArray(new Signature[0]));
        return info;
    }

    /** The first certificate of each signer of the archive's entries, read with verification. */
    private static List<Signature> signers(String path) {
        List<Signature> out = new ArrayList<>();
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            if (manifest == null) return out;
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            CodeSigner[] signers = manifest.getCodeSigners();
            if (signers == null) return out;
            for (CodeSigner signer : signers) {
                Certificate certificate = signer.getSignerCertPath().getCertificates().get(0);
                out.add(new Signature(certificate.getEncoded()));
            }
        } catch (Exception e) {
            out.clear();
        }
        return out;
    }
}
