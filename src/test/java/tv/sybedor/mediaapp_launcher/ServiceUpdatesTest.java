/*
 * Tests three updaters the launcher runs once its title is ready: the Google services update, the
 * app manager list of installs and removals, and the ADB setting check. Each test publishes JSON
 * and files with StandIn.publish, which stores them under the temporary root at host/path, where
 * the server started in setUp serves them. Device.PACKAGES is static and is reset before each test
 * with only tv.hophop_stb at 100. watchInstalls returns a one-element counter that tests poll
 * until the expected number of sessions have finished with success. tearDown empties the shared
 * view stack and stops the server.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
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

import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.remote.ui.RemoteControlConnectionMegafon;
import tv.sybedor.mediaapp_launcher.title.Title;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.sybedor.mediaapp_launcher.FirmwareUpdateTest.md5;
import static tv.sybedor.mediaapp_launcher.FirmwareUpdateTest.startToReadyTitle;
import static tv.sybedor.mediaapp_launcher.FirmwareUpdateTest.waitFor;
import static tv.sybedor.mediaapp_launcher.TitleTest.press;

/** Google services update, app manager updates and the ADB checker, each from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServiceUpdatesTest {
    /**
     * URL prefixes that tests append file names to; the trailing slash makes GS + "gms_200.apk"
     * store the file at root/fw-updates.example/firmware/google_services/gms_200.apk.
     */
    static final String GS = "http://fw-updates.example/firmware/google_services/";
    static final String AM = "http://app-updates.example/launcher/app_manager/";
    static final String ADB = "http://fw-updates.example/firmware/adb/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path root;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot().toPath();
        // A clock offset of 0 keeps the server time in line with the box; TitleTest shows a 3600 s
        // offset turning the title into a time error.
        server = StandIn.start(root, 0);
        // The map outlives each test, so entries from earlier tests are dropped first.
        Device.PACKAGES.clear();
        Device.PACKAGES.put("tv.hophop_stb", 100);
    }

    @After
    public void tearDown() {
        // The view stack outlives the test, so views left here would sit under a later test's
        // activity.
        FragmentViewManager.getInstance().clear();
        server.stop();
    }

    /** Counts the install sessions that finish well (the stand-in installer ends each at once). */
    static int[] watchInstalls(PackageInstaller installer) {
        // An array, because the anonymous callback can only capture an effectively final local and
        // still needs to change the count the caller reads.
        int[] installed = {0};
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) { }
            public void onBadgingChanged(int id) { }
            public void onActiveChanged(int id, boolean active) { }
            public void onProgressChanged(int id, float progress) { }
            public void onFinished(int id, boolean success) {
                // A failed session adds 0, so the count only covers successful installs.
                installed[0] += success ? 1 : 0;
            }
        });
        return installed;
    }

    @Test
    public void googleServicesPromptInstallsTheDownloadedApk() throws Exception {
        // The box has version 100 and the JSON offers 200, so the update is newer.
        Device.PACKAGES.put("com.google.android.gms", 100);
        byte[] apk = "google services 200".getBytes();
        StandIn.publish(root, GS + "gms_200.apk", apk);
        // The MD5 comes from the same bytes as the published APK, so the download passes its
        // checksum. With forced false, the test then waits for the AskUpdate prompt.
        StandIn.publish(root, GS + "google_services.json", ("{\"version_code\": 200, \"file\": \"gms_200.apk\","
                + " \"md5\": \"" + md5(apk) + "\", \"forced\": false}").getBytes());

        LauncherApp app = (LauncherApp) RuntimeEnvironment.getApplication();
        // The callback is registered before the title starts, so no finished session is missed.
        int[] installed = watchInstalls(app.getPackageManager().getPackageInstaller());
        MainActivity activity = startToReadyTitle();
        waitFor(() -> activity.isViewInTop(AskUpdate.class));
        // Down and up together make one press of ENTER on the prompt.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> installed[0] == 1);
        // The kept update file must hold exactly the published bytes.
        assertArrayEquals(apk, Files.readAllBytes(app.getGoogleServiceUpdater().getGoogleServiceFile().toPath()));

        // Once the box has the offered version, the title comes back with no prompt.
        Device.install(app, "com.google.android.gms", 200);
        // Version 200 is now installed and announced; the remote screen and BACK send the title
        // through its return path, where no prompt should appear again.
        Device.announce(app, "com.google.android.gms");
        activity.onNewIntent(new Intent("runRemoteConnection"));
        waitFor(() -> activity.isViewInTop(RemoteControlConnectionMegafon.class));
        press(activity, KeyEvent.KEYCODE_BACK);
        // Time for a prompt to come up if one would.
        Device.run(3000);
        assertTrue(activity.isViewInTop(Title.class));
    }

    @Test
    public void appManagerInstallsItsApkAndRemovesAListedPackage() throws Exception {
        // tv.unwanted is installed so its delete_from_device entry has a package to remove.
        Device.PACKAGES.put("tv.unwanted", 3);
        byte[] apk = "other app 5".getBytes();
        StandIn.publish(root, AM + "other_5.apk", apk);
        StandIn.publish(root, AM + "app_manager.json", ("[{\"package_id\": \"tv.unwanted\", \"delete_from_device\": true},"
                + " {\"package_id\": \"tv.other\", \"version_code\": 5, \"path_to_apk\": \"other_5.apk\","
                + " \"md5\": \"" + md5(apk) + "\"}]").getBytes());

        LauncherApp app = (LauncherApp) RuntimeEnvironment.getApplication();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int[] installed = watchInstalls(installer);
        startToReadyTitle();
        waitFor(() -> installed[0] == 1);
        // A stored status receiver shows an uninstall was requested for that package.
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("tv.unwanted"));
        // Once installed, the updater drops its APK and is no longer ready.
        waitFor(() -> !app.getAppManagerUpdater().getUpdateFile().exists());
        assertFalse(app.getAppManagerUpdater().isReadyToUpdateBlocking());
    }

    @Test
    public void adbSettingFollowsThePublishedFile() throws Exception {
        // The checker reads adb.json, then the filter file it names; with this filter the test
        // expects ADB to be turned off.
        StandIn.publish(root, ADB + "adb.json", "{\"eth_mac_filter_file\": \"eth.txt\"}".getBytes());
        StandIn.publish(root, ADB + "eth.txt", "00:00:5e:00:53:01\n".getBytes());

        LauncherApp app = (LauncherApp) RuntimeEnvironment.getApplication();
        // ADB starts on, so a change to 0 can be seen.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        MainActivity activity = startToReadyTitle();
        // The default of -1 keeps a missing setting from passing as 0.
        waitFor(() -> Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, -1) == 0);

        // A file naming no filter keeps ADB on for every box.
        StandIn.publish(root, ADB + "adb.json", "{}".getBytes());
        // The check runs again directly, with no restart of the activity.
        app.getAdbChecker().check();
        waitFor(() -> Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, -1) == 1);
        // Without a default, getInt throws if the setting is absent, so this also proves it was
        // written.
        assertEquals(1, Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED));
    }
}
