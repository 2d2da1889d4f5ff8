package tv.sybedor.mediaapp_launcher;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;
import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.remote.ui.RemoteControlConnectionMegafon;
import tv.sybedor.mediaapp_launcher.title.Title;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static tv.sybedor.mediaapp_launcher.TitleTest.press;
import static tv.sybedor.mediaapp_launcher.TitleTest.until;
import static org.robolectric.Shadows.shadowOf;

/** With no media app, the title downloads it from the update server and installs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MediaAppInstallTest {
    static final String SERVER = MediaAppUpdateSettings.MEDIAAPP_UPDATE_SERVER;

    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private StandInServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadingErrorThenDownloadAndInstall() throws Exception {
        Path root = www.getRoot().toPath();
        server = StandIn.start(root, 0);
        byte[] apk = apk();
        publish(root, apk, "0123456789abcdef0123456789abcdef");
        Device.PACKAGES.clear();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        MainActivity activity = controller.get();
        LauncherApp app = (LauncherApp) activity.getApplication();

        // A wrong md5 gives LOADING_ERROR.
        assertTrue(until(() -> activity.getString(R.string.subtitle_internet_error)
                .equals(activity.getTitleView().getSubTitle())));

        // OK starts over from the environment check; the download now passes and is installed.
        String md5 = publish(root, apk, null);
        List<Integer> progress = new ArrayList<>();
        app.getMediaappUpdater().getProgress().subscribe(progress::add);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.getTitleView().isCurrentStateLauncherStart());
        assertTrue(until(() -> !activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty()));

        assertEquals(activity.getString(R.string.subtitle_loading), activity.getTitleView().getSubTitle());
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(md5, FileUtilities.calculateMd5Hex(activity, MediaAppUpdateSettings.MEDIAAPP_APK_TARGET_FILE, null));

        // The device's part adds the package: READY.
        Device.install(activity, MediaAppPackage.GetPackageName(), 200);
        Device.announce(activity, MediaAppPackage.GetPackageName());
        assertTrue(until(() -> activity.getString(R.string.title).equals(activity.getTitleView().getTitle())));
    }

    @Test
    public void aHiddenTitleTakesNoProgressAndShowsItAgainOnReturn() throws Exception {
        Path root = www.getRoot().toPath();
        server = StandIn.start(root, 0);
        Device.PACKAGES.clear();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        MainActivity activity = controller.get();
        // The download waits at its first and second reports until the test lets it go on.
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        AtomicInteger reports = new AtomicInteger();
        Updater updater = ((LauncherApp) activity.getApplication()).getMediaappUpdater();
        updater.getProgress().subscribe(p -> (reports.incrementAndGet() == 1 ? first : second).await());
        // The media app is published after the start's own check, so the title downloads it.
        assertTrue(until(() -> updater.result() == Updater.UpdateResult.INTERNET_FAILURE));
        publish(root, apk(), null);
        assertTrue(until(() -> reports.get() == 1));

        // The pairing screen hides the title while it loads; the first report then reaches no title.
        controller.newIntent(new Intent("runRemoteConnection"));
        assertTrue(until(() -> activity.isViewInTop(RemoteControlConnectionMegafon.class)));
        String hidden = activity.getTitleView().getTitle();
        first.countDown();
        assertTrue(until(() -> reports.get() == 2));
        Thread.sleep(1000); // the 500 ms sampling hands the first report to the main looper
        shadowOf(getMainLooper()).idle();
        assertEquals(hidden, activity.getTitleView().getTitle());

        // Back on the title, it shows that report, and loading goes on to the install.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(until(() -> activity.isViewInTop(Title.class)));
        assertNotEquals(hidden, activity.getTitleView().getTitle());
        second.countDown();
        assertTrue(until(() -> !activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty()));
    }

    /** A media app APK: a zip of a manifest and 300 kB of fixed random bytes. */
    static byte[] apk() throws Exception {
        byte[] dex = new byte[300_000];
        new Random(4).nextBytes(dex);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest package=\"tv.hophop_stb\"/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
        }
        return bytes.toByteArray();
    }

    /** Publishes version 200 of the media app with the given md5 (null: the APK's own); returns the APK's md5. */
    static String publish(Path root, byte[] apk, String md5) throws Exception {
        String real = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        StandIn.publish(root, SERVER + MediaAppUpdateSettings.MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL, "100\n".getBytes());
        StandIn.publish(root, SERVER + "/HOPHOP_stb_200.apk", apk);
        String version = "200\nHOPHOP_stb_200.apk\n2.0.0\n" + (md5 == null ? real : md5) + "\n";
        StandIn.publish(root, SERVER + MediaAppUpdateSettings.MEDIAAPP_VERSION_CODE_URL, version.getBytes());
        return real;
    }
}
