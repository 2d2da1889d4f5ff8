package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;

import com.yandex.metrica.YandexMetrica;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The title screen from the start: environment check, auto-start of the media app, READY, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TitleTest {
    private static final String MEDIAAPP = "tv.hophop_stb";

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
    public void startsTheMediaAppThenIsReady() throws Exception {
        server = StandIn.start(www.getRoot().toPath(), 0);
        MainActivity activity = start(MEDIAAPP);
        ShadowActivity shadow = shadowOf(activity);

        // The first check passes after 5 s: the media app is started for result 1, the title waits.
        assertTrue(until(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(MEDIAAPP, started.intent.getPackage());
        assertTrue(activity.getTitleView().isCurrentStateLauncherStart());

        // Its return makes the title READY.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(until(() -> activity.getString(R.string.title).equals(activity.getTitleView().getTitle())));
        drain(shadow);

        // OK on the subtitle launches the media app and reports its session.
        int events = YandexMetrica.getReportedEvents().size();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MEDIAAPP, shadow.getNextStartedActivity().getComponent().getPackageName());
        assertEquals("app_session", YandexMetrica.getReportedEvents().get(events).name);

        // DOWN reaches the applications button; OK there opens all applications.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isViewInTop(AllApplications.class));
    }

    @Test
    public void errorsShowAfterThreeFailedChecksAndOkActsOnThem() throws Exception {
        MainActivity activity = start(MEDIAAPP);
        ShadowActivity shadow = shadowOf(activity);

        // No server: three failed checks change nothing, the fourth shows NO_SERVICE.
        assertTrue(until(() -> envErrors() == 3));
        assertTrue(activity.getTitleView().isCurrentStateLauncherStart());
        assertTrue(until(() -> titleIs(activity, R.string.title_error_service)));
        assertEquals(4, envErrors());

        // OK re-checks from the start screen (and this key cancels the media app's auto-start).
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.getTitleView().isCurrentStateLauncherStart());

        // Past three failures each failure shows at once: a server with another clock gives WRONG_TIME.
        server = StandIn.start(www.getRoot().toPath(), 3600);
        assertTrue(until(() -> titleIs(activity, R.string.title_error_time)));
        drain(shadow);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadow.getNextStartedActivity().getAction());

        // No network gives NO_INTERNET; OK opens the settings app's network screen when it is there.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(until(() -> titleIs(activity, R.string.title_error_internet)));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.getNextStartedActivity().getAction());
        Device.install(activity, "tv.mitevik.hophop.stb_settings", 1);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("NetworkScreen", shadow.getNextStartedActivity().getStringExtra("screen"));

        // A passing check after a key goes to READY at once, without starting the media app.
        shadowOf(cm).setActiveNetworkInfo(network);
        server.stop();
        server = StandIn.start(www.getRoot().toPath(), 0);
        assertTrue(until(() -> titleIs(activity, R.string.title)));
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            assertNotEquals(MEDIAAPP, started.getPackage());
        }
        press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(activity.isViewInTop(AllApplications.class));
    }

    private MainActivity start(String... packages) {
        Device.PACKAGES.clear();
        for (String app : packages) {
            Device.PACKAGES.put(app, 100);
        }
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        return controller.get();
    }

    private static long envErrors() {
        return ShadowLog.getLogsForTag("Title").stream()
                .filter(log -> log.msg.endsWith("event: ENV_CHECK_ERROR")).count();
    }

    private static boolean titleIs(MainActivity activity, int id) {
        return activity.getString(id).equals(activity.getTitleView().getTitle());
    }

    private static void drain(ShadowActivity shadow) {
        while (shadow.getNextStartedActivity() != null) {
            // skip what was started before
        }
    }

    static void press(Activity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper (its clock five times faster than real time, so the 5 s between checks
     * pass sooner) until condition holds or 90 s of real time are over.
     */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return condition.getAsBoolean();
    }
}
