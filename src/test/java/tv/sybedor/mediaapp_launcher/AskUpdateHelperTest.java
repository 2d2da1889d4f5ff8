/*
 * Drives the launcher and media app updaters against files published under a temporary folder, and
 * after each step asks AskUpdateHelper whether a prompt is due. The steps are: nothing published,
 * both newer versions downloaded, the launcher put off, a newer forced launcher, and the media app
 * installed at the downloaded version.
 */
package tv.sybedor.mediaapp_launcher;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When an update prompt is due: a downloaded version newer than the installed one, not put off
 * for that version unless forced. AskUpdate types 1/2 media app, 3/4 launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AskUpdateHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer standIn;

    /**
     * PACKAGES is a static map shared by the tests, so it is cleared after each one, along with
     * stopping the server.
     */
    @After
    public void stopStandIn() {
        standIn.stop();
        Device.PACKAGES.clear();
    }

    private static void download(Updater updater, int code) throws InterruptedException {
        updater.checkUpdate();
        // checkUpdate does its work in the background, so this waits until the updater is idle and
        // holds the expected version code. The wait's result is asserted, so a timeout fails the
        // test.
        assertTrue(TitleTest.until(() -> !updater.isChecking() && updater.currentVersionCode() == code));
    }

    @Test
    public void promptIsDueForANewerDownloadNotPutOffOrForced() throws Exception {
        Path root = folder.getRoot().toPath();
        standIn = StandIn.start(root, 0);
        Device.PACKAGES.put(MediaAppPackage.GetPackageName(), 100);
        LauncherApp app = (LauncherApp) RuntimeEnvironment.getApplication();
        AskUpdateHelper helper = new AskUpdateHelper(app);
        // Nothing has been downloaded yet, so no launcher prompt is due.
        assertFalse(helper.needUpdateLauncher());

        UpdatePromptTest.publishLauncher(root);
        UpdatePromptTest.publish(root, MediaAppUpdateSettings.MEDIAAPP_UPDATE_SERVER,
                MediaAppUpdateSettings.MEDIAAPP_VERSION_CODE_URL,
                MediaAppUpdateSettings.MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL, 101, "1.0.1");
        download(app.getLauncherUpdater(), UpdatePromptTest.NEW_LAUNCHER);
        download(app.getMediaappUpdater(), 101);
        assertTrue(helper.needUpdateLauncher());
        assertTrue(helper.needUpdateMediaapp());
        // Type 3 is a launcher type, so this is the version name that publishLauncher put up.
        assertEquals("2.13.0", helper.getVersionName(3));

        // "Later" puts off that kind of update only, for the version downloaded
        helper.putOff(3);
        assertFalse(helper.needUpdateLauncher());
        assertTrue(helper.needUpdateMediaapp());

        // A newer download asks again, and a forced one even when put off
        int forced = UpdatePromptTest.NEW_LAUNCHER + 1;
        UpdatePromptTest.publish(root, UpdatePromptTest.LAUNCHER, MediaAppUpdateSettings.LAUNCHER_VERSION_CODE_URL,
                MediaAppUpdateSettings.LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL, forced, "2.14.0");
        // The minimum supported version code is raised to the new code as well, which the test
        // expects to make this update the forced kind.
        StandIn.publish(root, UpdatePromptTest.LAUNCHER + MediaAppUpdateSettings.LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL,
                String.valueOf(forced).getBytes());
        download(app.getLauncherUpdater(), forced);
        assertTrue(helper.needUpdateLauncher());
        helper.putOff(4);
        assertTrue(helper.needUpdateLauncher());

        // Nothing is due once the installed version has caught up
        Device.install(app, MediaAppPackage.GetPackageName(), 101);
        assertFalse(helper.needUpdateMediaapp());
    }
}
