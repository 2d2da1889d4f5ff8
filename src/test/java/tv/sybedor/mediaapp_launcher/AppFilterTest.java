/*
 * Tests the application filter, a blacklist of package names that is fetched from BASE, checked
 * against a signature, saved and applied. The first test runs the whole launcher on a recognised
 * model and expects blacklisted installed packages to be uninstalled and hidden, and the same to
 * happen for a package added later. The second drives AppFilterController directly with its own
 * Settings and folder, covering filter replacement, the enabled-apps file, exact name matching,
 * rejection of a badly signed filter and fallback to the bundled one. Each test gets a new www
 * folder for the server, which is stopped afterwards.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.EnabledApps;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.applications.Settings;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.signature_tool.SignatureChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppFilterTest {
    private static final String BASE = "http://app-updates.example/launcher";
    /**
     * The filter's address; its signature sits at the same address with .sig added.
     */
    private static final String FILTER_URL = BASE + "/app_filter/app_filter.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path www;
    private StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        www = folder.newFolder("www").toPath();
        server = StandIn.start(www, 0);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    private static ShadowPackageInstaller installer(Context context) {
        return shadowOf(context.getPackageManager().getPackageInstaller());
    }

    @Test
    public void signedFilterFromTheServerUninstallsBlacklistedPackagesOnARecognisedBox() throws Exception {
        // The device's part: a recognised model (Lifestream smbox305NA).
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Lifestream");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "smbox305NA board 20200101");
        StandIn.publish(www, FILTER_URL,
                "{\"blacklist\": [\"com.example.beta\", \"com.example.delta\"]}".getBytes());

        MainActivity activity = AllApplicationsTest.startLauncher("com.example.alpha", "com.example.beta").get();
        ShadowPackageInstaller installer = installer(activity);
        // An uninstall request shows up as a status receiver recorded for that package; await
        // allows for the filter arriving in the background.
        AllApplicationsTest.await(() -> installer.getLastUninstalledStatusReceiver("com.example.beta") != null);
        assertNull(installer.getLastUninstalledStatusReceiver("com.example.alpha"));
        assertTrue(new File(activity.getFilesDir(), "app_filter.json").exists());
        assertTrue(new File(activity.getFilesDir(), "app_filter.json.sig").exists());
        // Beta is gone from the list and the media app is not shown, which leaves only alpha.
        List<String> shown = names(AllApplications.getApplicationsList(activity,
                InstalledApplicationsList.listAll(activity, true)));
        assertEquals(List.of("com.example.alpha"), shown);

        // Every app-update event re-applies the filter.
        Device.install(activity, "com.example.delta", 1);
        Device.announce(activity, "com.example.delta");
        AllApplicationsTest.await(() -> installer.getLastUninstalledStatusReceiver("com.example.delta") != null);
    }

    @Test
    public void onlyAVerifiedFilterReplacesTheOldOneAndEnabledAppsAreWritten() throws Exception {
        // Only alpha and beta are on the device, and RuntimeEnvironment.getApplication boots the
        // application with them.
        Device.PACKAGES.clear();
        Device.PACKAGES.put("com.example.alpha", 1);
        Device.PACKAGES.put("com.example.beta", 1);
        Context context = RuntimeEnvironment.getApplication();
        // A folder of its own keeps the saved filter and the enabled-apps file out of the app's
        // files directory.
        File dir = folder.newFolder("files");
        Settings settings = new Settings(BASE, dir, "hophop_public.der") {
            @Override
            public int getAttemptsToUpdate() {
                return 1;
            }
        };

        StandIn.publish(www, FILTER_URL, "{\"blacklist\": [\"com.example.beta\"]}".getBytes());
        AppFilterController controller = controller(context, settings);
        // With nothing saved yet, the filter is the bundled one, whose blacklist is empty.
        assertEquals(List.of(), controller.getApplicationFilter().getBlackList());
        // update returns a Completable, and blockingAwait holds the test thread until it finishes
        // and rethrows any error.
        controller.update(context).blockingAwait();
        assertEquals(List.of("com.example.beta"), controller.getApplicationFilter().getBlackList());
        // The file must equal, byte for byte, a JSON array of the package names that listAll gives
        // with false, in the same order.
        assertEquals(new JSONArray(names(InstalledApplicationsList.listAll(context, false))).toString(),
                new String(Files.readAllBytes(settings.getEnabledAppsFile().toPath())));
        // The in-memory EnabledApps must equal one read back from that file.
        assertEquals(EnabledApps.createFromFile(settings.getEnabledAppsFile()), controller.getEnabledApps());
        // An unrecognised model computes the blacklist but uninstalls nothing.
        assertNull(installer(context).getLastUninstalledStatusReceiver("com.example.beta"));

        // Exact package names only.
        assertEquals(List.of("com.example.beta"), controller.getInstalledAppsFromBlackList(context,
                List.of("com.example", "com.example.beta", "COM.EXAMPLE.ALPHA", "com.example.alpha.x")));

        // A filter whose signature fails is not taken: the old one stays, in memory and on disk.
        StandIn.publish(www, FILTER_URL, "{\"blacklist\": [\"com.example.alpha\"]}".getBytes());
        StandIn.publish(www, FILTER_URL + ".sig", new byte[256]);
        // The rejected filter does not make update fail, since blockingAwait returns normally.
        controller.update(context).blockingAwait();
        assertEquals(List.of("com.example.beta"), controller.getApplicationFilter().getBlackList());
        // A new controller reads the saved files, so this shows that the file on disk was kept
        // too.
        assertEquals(List.of("com.example.beta"),
                controller(context, settings).getApplicationFilter().getBlackList());

        // A saved filter that no longer matches its signature gives way to the bundled one.
        Files.write(settings.getAppFilterFile().toPath(), "{\"blacklist\": [\"com.example.alpha\"]}".getBytes());
        assertEquals(List.of(), controller(context, settings).getApplicationFilter().getBlackList());
    }

    /**
     * Each call makes a new controller, which starts by loading what Settings points to on disk;
     * the signature checker gets no logger.
     */
    private static AppFilterController controller(Context context, Settings settings) {
        OkHttpClient client = new OkHttpClient();
        return new AppFilterController(settings, new AssetLoader(context.getAssets()),
                new BaseLoader(client, null), new SignatureChecker(null));
    }

    private static List<String> names(List<InstalledApplication> apps) {
        return apps.stream().map(app -> app.packageName()).collect(java.util.stream.Collectors.toList());
    }
}
