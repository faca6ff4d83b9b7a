/*
 * Runs InstallManagerImpl's install and uninstall with a listener whose callbacks go into a queue
 * as "install|uninstall package code message" lines. It checks success, a repeated uninstall and
 * invalid input. The APKs are zip files in a temporary folder that hold only an
 * AndroidManifest.xml whose text names the package.
 */
package com.selderix.sdk.install;

import static org.junit.Assert.assertEquals;

import com.selderix.sdk.install.listener.InstallApkListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstallManagerImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Callbacks may come on another thread, so the blocking queue hands them to the test.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    private final InstallApkListener listener = new InstallApkListener() {
        @Override
        public void onInstallFinished(String pkg, int code, String msg) {
            results.add("install " + pkg + " " + code + " " + msg);
        }

        @Override
        public void onUnInstallFinished(String pkg, int code, String msg) {
            results.add("uninstall " + pkg + " " + code + " " + msg);
        }
    };

    private String next() throws InterruptedException {
        // Returns null after five seconds without a callback, which fails the comparison instead
        // of hanging the test.
        return results.poll(5, TimeUnit.SECONDS);
    }

    private File apk(String pkg) throws Exception {
        // TemporaryFolder deletes these files after each test.
        File f = tmp.newFile(pkg + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + pkg + "\"/>").getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void installsThenUninstallsAnApk() throws Exception {
        InstallManagerImpl manager = InstallManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        manager.install(apk("com.example.shop").getPath(), listener);
        assertEquals("install com.example.shop 1 Install successfully", next());
        manager.uninstall("com.example.shop", listener);
        assertEquals("uninstall com.example.shop 1 Uninstall successfully", next());
        // The package is gone after the first uninstall, so the second one fails with -1.
        manager.uninstall("com.example.shop", listener);
        assertEquals("uninstall com.example.shop -1 Uninstall failed", next());
    }

    @Test
    public void missingOrBrokenApksFail() throws Exception {
        InstallManagerImpl manager = InstallManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        manager.install(new File(tmp.getRoot(), "none.apk").getPath(), listener);
        // No package is known, so the name part is empty, hence the two spaces; a path to no file
        // gives -1000.
        assertEquals("install  -1000 Apk file does not exist", next());
        manager.install("", listener);
        assertEquals("install  -1000 Invalid apkPath, apkPath is empty", next());
        File broken = tmp.newFile("broken.apk");
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        manager.install(broken.getPath(), listener);
        // A file that is not a zip is reported as -2.
        assertEquals("install  -2 Invalid APK", next());
        manager.uninstall("", listener);
        assertEquals("uninstall  -1000 Invalid packageName, packageName is empty", next());
    }
}
