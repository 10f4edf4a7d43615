/*
 * Stand-in for the device's package manager where Robolectric can't do its work: its APK signature
 * verifier reads nothing from a signed archive here. getPackageArchiveInfo lets the framework parse
 * the archive's manifest, then checks the archive's JAR signature with the JDK and reports its
 * signers; an unsigned or badly signed archive gives null, as on a device. getPackageInfo gives the
 * installed app its signer, the key in stubs/web.p12 (which also signs stubs/client-1.1.0.apk).
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageArchives extends ShadowApplicationPackageManager {
    static final int SIGNERS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & SIGNERS) != 0 && packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try (FileInputStream in = new FileInputStream("stubs/web.p12")) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, "stubpass".toCharArray());
                sign(info, List.of(keys.getCertificate("web")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            Set<Certificate> signers = null;
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end checks its digest; only then are its signers known.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                Set<Certificate> these = new LinkedHashSet<>();
                for (CodeSigner signer : codeSigners) these.add(signer.getSignerCertPath().getCertificates().get(0));
                if (signers != null && !signers.equals(these)) return null;
                signers = these;
            }
            if (signers == null) return null;
            sign(info, signers);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    static void sign(PackageInfo info, Collection<Certificate> certificates) throws Exception {
        List<Signature> signatures = new ArrayList<>();
        for (Certificate certificate : certificates) signatures.add(new Signature(certificate.getEncoded()));
        info.signatures = signatures.toArray(new Signature[0]);
        info.signingInfo = new SigningInfo();
        Shadows.shadowOf(info.signingInfo).setSignatures(info.signatures);
    }
}
