// Stand-in for the terminal framework's DeviceManager (system settings, package install, device
// properties, the PIN pad's certificate). It records the settings process-wide, installs APKs into a process-wide set and
// logs each call under the tag "DeviceManager".
package android.device;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.util.Log;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DeviceManager {
    private static final String TAG = "DeviceManager";
    /** The platform's INSTALL_FAILED_INVALID_APK and DELETE_FAILED_INTERNAL_ERROR. */
    private static final int INSTALL_FAILED_INVALID_APK = -2;
    private static final int DELETE_FAILED_INTERNAL_ERROR = -1;

    /** Settings written through this class, by name. */
    public static final Map<String, String> settings = new ConcurrentHashMap<>();
    private static final Set<String> installed = ConcurrentHashMap.newKeySet();

    private static void record(String name, Object value) {
        settings.put(name, String.valueOf(value));
        Log.i(TAG, name + "=" + value);
    }

    public int setPreferData(int slot) {
        record("preferData", slot);
        return 0;
    }

    public void setForceLockScreen(boolean enable) {
        record("forceLockScreen", enable);
    }

    public void setLockSreenNon() {
        record("lockScreen", "none");
    }

    public void setlanguage(String language) {
        record("language", language);
    }

    public boolean setDefaultLauncher(ComponentName component) {
        record("defaultLauncher", component.flattenToString());
        return true;
    }

    public void setAutoRunningApp(ComponentName component, int keyCode) {
        record("autoRunningApp", component.flattenToString() + "," + keyCode);
    }

    /** The terminal's serial number. */
    public String getDeviceId() {
        return android.os.Build.SERIAL;
    }

    /** The system property of that name; null when unset. */
    public String getSettingProperty(String key) {
        String value = android.os.SystemProperties.get(key);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * The PIN pad's certificate (X.509, DER): the secure element's own RSA key, self-signed with
     * SHA256withRSA. Null when it cannot be made.
     */
    public byte[] getPEDCrt() {
        try {
            KeyPair key = SEManager.deviceKey();
            X500Name name = new X500Name("CN=PED");
            AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(1));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setSignature(sha256Rsa);
            tbs.setStartDate(new Time(new Date()));
            tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650L * 24 * 3600 * 1000)));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
            TBSCertificate cert = tbs.generateTBSCertificate();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key.getPrivate());
            signer.update(cert.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(cert);
            v.add(sha256Rsa);
            v.add(new DERBitString(signer.sign()));
            Log.i(TAG, "getPEDCrt");
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            Log.e(TAG, "getPEDCrt", e);
            return null;
        }
    }

    /**
     * An APK that is a zip holding AndroidManifest.xml installs: the package name is the manifest's
     * package attribute when it is readable text, else the file's name without ".apk". The result
     * reaches the observer on another thread.
     */
    public void installApplication(String path, boolean replace, IPackageInstallObserver observer) {
        new Thread(() -> {
            String pkg = null;
            try (ZipFile zip = new ZipFile(new File(path))) {
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                if (manifest != null) {
                    try (InputStream in = zip.getInputStream(manifest)) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        pkg = m.find() ? m.group(1) : new File(path).getName().replaceFirst("\\.apk$", "");
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "install " + path + ": " + e);
            }
            if (pkg != null) {
                installed.add(pkg);
            }
            Log.i(TAG, "install " + path + " -> " + pkg);
            try {
                observer.packageInstalled(pkg == null ? "" : pkg, pkg == null ? INSTALL_FAILED_INVALID_APK : 1);
            } catch (Exception e) {
                Log.e(TAG, "observer", e);
            }
        }).start();
    }

    /** Removes a package installed through this stand-in; any other name fails. */
    public void uninstallApplication(String pkg, boolean keepData, IPackageDeleteObserver observer) {
        new Thread(() -> {
            boolean removed = installed.remove(pkg);
            Log.i(TAG, "uninstall " + pkg + " -> " + removed);
            try {
                observer.packageDeleted(pkg, removed ? 1 : DELETE_FAILED_INTERNAL_ERROR);
            } catch (Exception e) {
                Log.e(TAG, "observer", e);
            }
        }).start();
    }
}
