/*
 * Runs the launcher from a cold start under Robolectric as a script driven by system properties.
 * It puts packages into Device.PACKAGES, builds MainActivity from a HOME intent, then plays the
 * timed inputs in order, advancing the Device clock by the gap since the previous input. It also
 * runs the remaining time up to launcher.seconds. It then prints which known screens are on top,
 * every started intent and the title texts, and draws the decor view into a PNG.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import tv.mitevik.hophop_launcher.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example, not a test: boots the box (Device), starts LauncherApp and MainActivity as
 * the HOME launcher, runs the main looper, then prints what the screen shows and writes a PNG.
 * mvn test -Dtest=StartLauncher [-Dlauncher.seconds=10] [-Dlauncher.packages=tv.hophop_stb:100,...]
 *   [-Dlauncher.input=7:KEYCODE_MENU,9:intent:runRemoteConnection,10:return,20:install:tv.hophop_stb:200] [-Dlauncher.png=target/launcher.png]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class, qualifiers = "w960dp-h540dp-land-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    /**
     * Names relative to tv.sybedor.mediaapp_launcher; the check below prefixes the package, so a
     * name with no matching class makes Class.forName throw.
     */
    private static final String[] SCREENS = {"title.Title", "applications.AllApplications", "about.ui.About",
            "ask_update.AskUpdate", "InstallView", "remote.ui.RemoteControlConnectionMegafon"};

    @Test
    public void start() throws Exception {
        // An unset property splits into one empty string, which the isEmpty check skips.
        for (String app : System.getProperty("launcher.packages", "").split(",")) {
            if (!app.isEmpty()) {
                String[] parts = app.split(":");
                // "tv.hophop_stb:100,tv.x" gives tv.hophop_stb at 100 and tv.x at 1, the version
                // used when no colon is given.
                Device.PACKAGES.put(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
            }
        }
        // setup() takes the activity through create, start and resume, so it is on screen before
        // any input.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        MainActivity activity = controller.get();

        long seconds = Long.getLong("launcher.seconds", 10);
        long done = 0;
        // Inputs must be in ascending time order: done holds the milliseconds already run, so
        // "7:KEYCODE_MENU,9:return" runs 7000 ms, then 2000 ms more.
        for (String input : System.getProperty("launcher.input", "").split(",")) {
            if (input.isEmpty()) continue;
            // A limit of 2 keeps the colons inside "intent:runRemoteConnection" or
            // "install:tv.hophop_stb:200" in parts[1].
            String[] parts = input.split(":", 2);
            long at = Long.parseLong(parts[0]) * 1000;
            Device.run(at - done);
            done = at;
            if (parts[1].startsWith("intent:")) {
                // substring(7) drops the 7-character "intent:" and leaves the action name, which
                // newIntent delivers to the running activity.
                controller.newIntent(new Intent(parts[1].substring(7)));
            } else if (parts[1].equals("return")) {
                // The app the launcher started for a result (the media app) ends and returns.
                ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
                // With nothing started for a result, the input does nothing.
                if (started != null) {
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                }
            } else if (parts[1].startsWith("install:")) {
                // The box finishes the committed install session: the package arrives.
                String[] app = parts[1].split(":");
                // The package arrives only if an install session exists;
                // "install:tv.hophop_stb:200" installs tv.hophop_stb at 200 and announces it.
                if (!activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty()) {
                    Device.install(activity, app[1], Integer.parseInt(app[2]));
                    Device.announce(activity, app[1]);
                }
            } else {
                // Takes names such as KEYCODE_MENU; an unknown name gives KEYCODE_UNKNOWN.
                int key = KeyEvent.keyCodeFromString(parts[1]);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            System.out.println("input at " + parts[0] + " s: " + parts[1]);
        }
        // Runs the rest of the time; with 10 seconds and a last input at 7 s, this is 3000 ms.
        Device.run(seconds * 1000 - done);

        for (String screen : SCREENS) {
            if (activity.isViewInTop(Class.forName("tv.sybedor.mediaapp_launcher." + screen))) {
                System.out.println("top view: " + screen);
            }
        }
        // Each call removes the next started intent, so the loop prints them all in the order they
        // were started.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        System.out.println("title: " + text(activity, R.id.TitleText));
        System.out.println("subtitle: " + text(activity, R.id.SubtitleText));

        View decor = activity.getWindow().getDecorView();
        // The window size follows the qualifiers w960dp-h540dp at mdpi, so the bitmap is 960 by
        // 540 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric keeps drawing a view that left the screen after its hide animation (a device
        // drops it on the next frame): drop such views before the picture is taken.
        ((ViewGroup) activity.findViewById(R.id.Root)).clearDisappearingChildren();
        // Real pixels are drawn only because GraphicsMode is NATIVE.
        decor.draw(new Canvas(bitmap));
        String png = System.getProperty("launcher.png", "target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect; the folder in the path must
            // already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static String text(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view, a non-TextView or a view hidden by itself or by a parent all give "(not
        // shown)".
        return view instanceof TextView && view.isShown() ? String.valueOf(((TextView) view).getText()) : "(not shown)";
    }
}
