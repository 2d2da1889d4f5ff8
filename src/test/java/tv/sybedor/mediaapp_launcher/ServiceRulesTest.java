/*
 * Checks two update rules outside the firmware path. GSUpdater must be ready only for a published
 * JSON naming a version above the installed one with a matching md5 and no failing signature, and
 * must delete its file otherwise. AppManagerUpdateInspector must pick the entry whose
 * from_versions contain the installed version and list for deletion only packages that are
 * installed.
 */
package tv.sybedor.mediaapp_launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerLocalInfo;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdateFileParser;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdateInspector;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdaterSettings;
import tv.sybedor.mediaapp_launcher.app_manager.Result;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdaterSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.sybedor.mediaapp_launcher.FirmwareUpdateTest.md5;
import static tv.sybedor.mediaapp_launcher.ServiceUpdatesTest.GS;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServiceRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void googleServicesAreReadyOnlyForANewerSignedVersionWithItsMd5() throws Exception {
        LauncherApp app = (LauncherApp) RuntimeEnvironment.getApplication();
        // Installed version 200 is the bar the published versions meet: 300 passes, 200 does not.
        Device.install(app, "com.google.android.gms", 200);
        Path root = tmp.newFolder().toPath();
        StandInServer server = StandIn.start(root, 0);
        GSUpdater updater = new GSUpdater(app, new AssetLoader(app.getAssets()), new BaseLoader(new OkHttpClient(), null),
                new GSUpdaterSettings("http://fw-updates.example/firmware", tmp.newFolder(), "hophop_public.der"));
        try {
            byte[] apk = "gms".getBytes();
            StandIn.publish(root, GS + "gms.apk", apk);
            String json = "{\"version_code\": %d, \"file\": \"gms.apk\", \"md5\": \"%s\", \"forced\": true}";
            StandIn.publish(root, GS + "google_services.json", String.format(json, 300, md5(apk)).getBytes());
            assertTrue(check(updater));
            assertTrue(updater.isForcedUpdate());
            File file = updater.getGoogleServiceFile();
            assertTrue(file.exists());

            // An equal version gives not ready and removes the file downloaded before.
            StandIn.publish(root, GS + "google_services.json", String.format(json, 200, md5(apk)).getBytes());
            assertFalse(check(updater));
            assertFalse(file.exists());
            // The version is newer again but the md5 is wrong: not ready, and no file.
            StandIn.publish(root, GS + "google_services.json", String.format(json, 300, md5(new byte[1])).getBytes());
            assertFalse(check(updater));
            assertFalse(file.exists());
            // With everything else valid, a .sig beside the JSON makes the check fail.
            StandIn.publish(root, GS + "google_services.json.sig", new byte[256]);
            StandIn.publish(root, GS + "google_services.json", String.format(json, 300, md5(apk)).getBytes());
            assertFalse(check(updater));
        } finally {
            server.stop();
        }
    }

    /**
     * skip(1) drops the first value the ready stream gives this subscriber, so the answer is a
     * later one; timeout fails the test after 60 seconds.
     */
    private static boolean check(GSUpdater updater) {
        updater.check();
        return updater.isReadyToUpdate().skip(1).timeout(60, TimeUnit.SECONDS).blockingFirst();
    }

    @Test
    public void appManagerInspectorPicksByInstalledVersionAndDeletesOnlyInstalledPackages() throws Exception {
        LauncherApp app = (LauncherApp) RuntimeEnvironment.getApplication();
        // tv.a at 3 and tv.b at 5 are installed; tv.c and tv.gone are not.
        Device.install(app, "tv.a", 3);
        Device.install(app, "tv.b", 5);
        AppManagerUpdaterSettings settings = new AppManagerUpdaterSettings("http://app-updates.example/launcher",
                tmp.newFolder(), "hophop_public.der");
        // Traced against the installed versions: tv.a version 9 lists from 1 and 2, not 3, so the
        // later tv.a entry from [3] is picked as a4.apk. tv.b version 5 is not newer than the
        // installed 5, and tv.c is not chosen. Of the two delete entries only tv.b is listed,
        // installed at 5 as its from_versions name; tv.gone is not installed.
        String list = "[{\"package_id\": \"tv.a\", \"version_code\": 9, \"path_to_apk\": \"a.apk\", \"md5\": \"1\","
                + " \"from_versions\": [1, 2]},"
                + " {\"package_id\": \"tv.b\", \"version_code\": 5, \"path_to_apk\": \"b.apk\", \"md5\": \"2\"},"
                + " {\"package_id\": \"tv.c\", \"version_code\": 1, \"path_to_apk\": \"c.apk\", \"md5\": \"3\","
                + " \"firmware_versions\": [12345]},"
                + " {\"package_id\": \"tv.gone\", \"delete_from_device\": true},"
                + " {\"package_id\": \"tv.b\", \"delete_from_device\": true, \"from_versions\": [5]},"
                + " {\"package_id\": \"tv.a\", \"version_code\": 4, \"path_to_apk\": \"a4.apk\", \"md5\": \"4\","
                + " \"from_versions\": [3]}]";
        AppManagerUpdateInspector inspector = new AppManagerUpdateInspector(new AppManagerLocalInfo(app),
                AppManagerUpdateFileParser.createFromJson(list), settings, null);
        assertEquals(Result.TRY_DOWNLOAD_APK, inspector.check());
        assertEquals("a4.apk", inspector.getSuitableItem().getPathToApk());
        assertEquals(Arrays.asList("tv.b"), inspector.getApplicationsToDelete());
        // The inspector also writes the update info file that settings names.
        assertTrue(settings.getUpdateInfoFile().exists());
    }
}
