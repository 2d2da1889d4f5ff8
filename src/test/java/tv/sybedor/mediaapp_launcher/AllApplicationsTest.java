/*
 * Drives the all-applications grid end to end under Robolectric. startLauncher seeds
 * Device.PACKAGES and starts MainActivity as the home screen, press sends a key down and up, and
 * await polls a condition while the main looper and background threads run. The test opens the
 * grid with Menu and checks labels, icons, the first selection and the installed_apps metrics
 * event. It then moves right and launches the second app, returns home with a new home intent and
 * reaches About through the grid. AppFilterTest reuses startLauncher and await.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.about.ui.About;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.title.Title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AllApplicationsTest {
    /**
     * Polls in real time: each miss runs Device.run(100), and after 30 s the assertion fails the
     * test. A condition that is already true returns at once.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            Device.run(100);
        }
    }

    static void press(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    static ActivityController<MainActivity> startLauncher(String... packages) {
        // PACKAGES is a static map shared by all tests, so it is cleared first. It must be filled
        // before buildActivity, which creates the lazily loaded application that installs these
        // packages. The media app gets version 100 and every listed package gets version 1.
        Device.PACKAGES.clear();
        Device.PACKAGES.put(MediaAppPackage.GetPackageName(), 100);
        for (String name : packages) {
            Device.PACKAGES.put(name, 1);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        await(() -> controller.get().isViewInTop(Title.class));
        return controller;
    }

    @Test
    public void menuOpensTheApplicationsWhichStartOneOrAboutAndHomeCloses() {
        ActivityController<MainActivity> controller =
                startLauncher("com.example.alpha", "com.example.beta", "org.sample.gamma");
        MainActivity activity = controller.get();

        press(activity, KeyEvent.KEYCODE_MENU);
        await(() -> activity.isViewInTop(AllApplications.class));
        ViewGroup grid = activity.findViewById(R.id.ApplicationsGrid);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) grid.getChildAt(i);
            // Child 0 of an item is the icon and child 1 the label. Device.install labels a
            // package by the text after its last dot, so com.example.alpha shows as alpha.
            labels.add(String.valueOf(((TextView) item.getChildAt(1)).getText()));
            assertNotNull(((ImageView) item.getChildAt(0)).getDrawable());
        }
        // Neither the launcher nor the media app is listed; About comes last.
        assertEquals(List.of("alpha", "beta", "gamma", "About"), labels);
        assertTrue(grid.getChildAt(0).isSelected());
        // The start reported the same applications as installed_apps.
        YandexMetrica.Event installed = null;
        for (YandexMetrica.Event event : YandexMetrica.getReportedEvents()) {
            // Keeps the last installed_apps event; if there is none, installed stays null and the
            // next line fails.
            installed = "installed_apps".equals(event.name) ? event : installed;
        }
        assertEquals(Set.of("com.example.alpha", "com.example.beta", "org.sample.gamma"), installed.params.keySet());

        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(grid.getChildAt(0).isSelected());
        assertTrue(grid.getChildAt(1).isSelected());
        // This is the event count before the launch, so the event at this index is the first one
        // the launch reports.
        int reported = YandexMetrica.getReportedEvents().size();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("com.example.beta", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        YandexMetrica.Event session = YandexMetrica.getReportedEvents().get(reported);
        assertEquals("app_session", session.name);
        assertTrue(session.params.containsKey("com.example.beta"));

        // Delivers the home intent to the running activity, as a Home press would.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        await(() -> activity.isViewInTop(Title.class));

        press(activity, KeyEvent.KEYCODE_MENU);
        await(() -> activity.isViewInTop(AllApplications.class));
        // Three moves right from the first item reach the fourth, About, as long as the reopened
        // grid starts at the first item again.
        for (int i = 0; i < 3; i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> activity.isViewInTop(About.class));
    }
}
