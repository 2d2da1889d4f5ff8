/*
 * Steps one media app Updater, made by MediaAppUpdaterHelper, through checks against a StandIn
 * server that serves files from a temporary folder. Every check goes through check(), which starts
 * checkUpdate, polls until isChecking is false and reads result(). The steps must keep their
 * order: published files, seeded tmp files and the updater's current version carry over from one
 * step to the next. tearDown stops the server that the test started.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.app_updater.MediaAppUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.sybedor.mediaapp_launcher.MediaAppInstallTest.SERVER;
import static tv.sybedor.mediaapp_launcher.MediaAppInstallTest.apk;
import static tv.sybedor.mediaapp_launcher.MediaAppInstallTest.publish;
import static tv.sybedor.mediaapp_launcher.TitleTest.until;

/** The media app Updater's rules against the update server: signature, md5, resume, versions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdaterTest {
    /**
     * Appending ".sig" to this URL gives the URL of the version file's signature.
     */
    private static final String VERSION_URL = SERVER + MediaAppUpdateSettings.MEDIAAPP_VERSION_CODE_URL;
    /**
     * Partial download in the app's file storage: its absence is checked after the md5 refusal,
     * and it is seeded before the resume step.
     */
    private static final String TMP_APK = MediaAppUpdateSettings.MEDIAAPP_APK_TARGET_FILE + ".tmp";

    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updaterRules() throws Exception {
        Path root = www.getRoot().toPath();
        server = StandIn.start(root, 0);
        // Clears the static map of installed packages, so no installed media app version affects
        // the first checks; setInstalledVersionCode sets one later.
        Device.PACKAGES.clear();
        Context context = RuntimeEnvironment.getApplication();
        Updater updater = MediaAppUpdaterHelper.create(context);
        byte[] apk = apk();

        // A version file whose signature does not match is refused.
        String md5 = publish(root, apk, null);
        // A 256-byte .sig that does not verify against the version file; the check gives
        // SIGNATURE_FAILURE and no current version is kept.
        StandIn.publish(root, VERSION_URL + ".sig", new byte[256]);
        assertEquals(Updater.UpdateResult.SIGNATURE_FAILURE, check(updater));
        assertFalse(updater.hasCurrentVersion());

        // An APK with another md5 than the version file's is refused and deleted.
        Files.delete(root.resolve("app-updates.example/stb-app/HOPHOP_stb.apk.version.sig"));
        // With the .sig deleted, the check gets past the signature step, so the md5 written into
        // the version file decides the result.
        publish(root, apk, "0123456789abcdef0123456789abcdef");
        // An md5 mismatch is reported as INTERNET_FAILURE, not as a result of its own; fileSize
        // returns -1 because no tmp APK is left.
        assertEquals(Updater.UpdateResult.INTERNET_FAILURE, check(updater));
        assertEquals(-1, FileUtilities.fileSize(context, TMP_APK));
        assertFalse(updater.hasCurrentVersion());

        // A part left by an earlier download of the same version is resumed with a Range request.
        publish(root, apk, null);
        // The four lines are version code, file name, version name and md5, in the same layout as
        // the published version file, so the seeded part counts as the same version.
        String version = "200\nHOPHOP_stb_200.apk\n2.0.0\n" + md5 + "\n";
        FileUtilities.saveFile(context.getFileStreamPath(MediaAppUpdateSettings.MEDIAAPP_VERSION_CODE_TARGET_FILE + ".tmp"), version);
        FileUtilities.saveFile(context.getFileStreamPath(TMP_APK), Arrays.copyOf(apk, 200_000));
        List<Integer> progress = new ArrayList<>();
        updater.getProgress().subscribe(progress::add);
        assertEquals(Updater.UpdateResult.NEW_VERSION, check(updater));
        // Shows the download resumed rather than restarting: with a 400,000-byte APK the first
        // percentage must be at least 200,000 * 100 / 400,000 = 50.
        assertTrue(progress.get(0) >= 200_000 * 100 / apk.length);
        assertEquals(md5, FileUtilities.calculateMd5Hex(context, MediaAppUpdateSettings.MEDIAAPP_APK_TARGET_FILE, null));
        // 200 comes from the first line of the version file.
        assertEquals(200, updater.currentVersionCode());

        // The same version again is nothing to do; a version not above the installed one neither.
        assertEquals(Updater.UpdateResult.SAME_VERSION, check(updater));
        // The server's 200 is not above an installed 200, which gives NEWER_VERSION_INSTALLED.
        updater.setInstalledVersionCode(200);
        assertEquals(Updater.UpdateResult.NEWER_VERSION_INSTALLED, check(updater));
    }

    /**
     * Asserts that checkUpdate accepted the request, then uses TitleTest.until, which returns
     * false on timeout, to wait for the check to end.
     */
    private static int check(Updater updater) throws InterruptedException {
        assertTrue(updater.checkUpdate());
        assertTrue(until(() -> !updater.isChecking()));
        return updater.result();
    }
}
