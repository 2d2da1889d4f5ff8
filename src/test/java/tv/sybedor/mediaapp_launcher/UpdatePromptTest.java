package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.title.Title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.sybedor.mediaapp_launcher.TitleTest.press;
import static tv.sybedor.mediaapp_launcher.TitleTest.until;

/**
 * From the start, with the stand-in offering a newer launcher, media app and settings app: the
 * checks download them, READY prompts for them, "later" puts a prompt off for that version,
 * "update" opens the install view and the settings app is installed without a prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdatePromptTest {
    static final String LAUNCHER = MediaAppUpdateSettings.LAUNCHER_UPDATE_SERVER;
    static final int NEW_LAUNCHER = 1732788500;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer standIn;

    @After
    public void stopStandIn() {
        if (standIn != null) {
            standIn.stop();
        }
        Device.PACKAGES.clear();
        // The view stack outlives the test; a later test's activity would hide these views
        FragmentViewManager.getInstance().clear();
    }

    /** Publishes a version file (code, APK name, version name, MD5), its APK and a minimum version. */
    static void publish(Path root, String server, String versionUrl, String minUrl, int code, String name)
            throws Exception {
        byte[] apk = ("apk " + name).getBytes();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        StandIn.publish(root, server + "/app-" + code + ".apk", apk);
        StandIn.publish(root, server + versionUrl, (code + "\napp-" + code + ".apk\n" + name + "\n" + md5 + "\n").getBytes());
        StandIn.publish(root, server + minUrl, "1".getBytes());
    }

    static void publishLauncher(Path root) throws Exception {
        publish(root, LAUNCHER, MediaAppUpdateSettings.LAUNCHER_VERSION_CODE_URL,
                MediaAppUpdateSettings.LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL, NEW_LAUNCHER, "2.13.0");
    }

    @Test
    public void readyTitlePromptsForDownloadedUpdates() throws Exception {
        Path root = folder.getRoot().toPath();
        publishLauncher(root);
        publish(root, MediaAppUpdateSettings.MEDIAAPP_UPDATE_SERVER, MediaAppUpdateSettings.MEDIAAPP_VERSION_CODE_URL,
                MediaAppUpdateSettings.MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL, 101, "1.0.1");
        publish(root, MediaAppUpdateSettings.SETTINGS_UPDATE_SERVER, MediaAppUpdateSettings.SETTINGS_VERSION_CODE_URL,
                MediaAppUpdateSettings.SETTINGS_MIN_SUPPORTED_VERSION_CODE_URL, 7, "7.0");
        standIn = StandIn.start(root, 0);
        Device.PACKAGES.put(MediaAppPackage.GetPackageName(), 100);
        Device.PACKAGES.put("tv.mitevik.hophop.stb_settings", 5);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        LauncherApp app = (LauncherApp) activity.getApplication();
        // Once the downloads are done and the launcher has started the media app, the user comes back
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(until(() -> shadow.peekNextStartedActivityForResult() != null && !app.getLauncherUpdater().isChecking()
                && !app.getMediaappUpdater().isChecking() && !app.getSettingsUpdater().isChecking()));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ViewGroup screen = activity.findViewById(R.id.Root);
        StringBuilder added = new StringBuilder();
        screen.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.append(texts(child));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        // The media app prompt comes first; "later" puts it off and the launcher prompt follows
        assertTrue(until(() -> activity.isViewInTop(AskUpdate.class)));
        assertEquals(" [Media app update] [Version 1.0.1] [A new version is ready to install.] [Update] [Later]",
                texts(screen));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_ENTER);
        added.setLength(0);
        assertTrue(until(() -> texts(screen).startsWith(" [Launcher update] [Version 2.13.0]")));
        // and the servers are told of the waiting launcher update from then on
        assertTrue(UrlQueryParameters.addQuery("http://x").contains("launcherUpdateVersionName=2.13.0"));

        // "update" opens the install view with the downloaded launcher APK
        press(activity, KeyEvent.KEYCODE_ENTER);
        String install = activity.getString(R.string.install_progress, "HOPHOPLauncher.apk");
        assertTrue(until(() -> added.toString().contains(install)));

        // The install fails here, so the launcher prompt comes back, but the media app one does not
        assertTrue(until(() -> activity.isViewInTop(AskUpdate.class) && texts(screen).startsWith(" [Launcher update]")));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_ENTER);
        Device.run(3000);
        assertTrue(activity.isViewInTop(Title.class));
        assertFalse(added.toString().contains("Media app update"));

        // The settings app was installed by itself, once for its version
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().stream()
                .filter(s -> "tv.mitevik.hophop.stb_settings".equals(s.getAppPackageName())).count());
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? " [" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
