/*
 * Starts MainActivity as HOME and expects the title screen on top, in its launcher-start state,
 * with the loading title.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.title.Title;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LauncherStartTest {
    @Test
    public void launcherStartsToItsTitleScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Runs main-looper tasks due within the next second, so work posted during start has run
        // before the asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.isViewInTop(Title.class));
        assertTrue(activity.getTitleView().isCurrentStateLauncherStart());
        assertEquals(activity.getString(R.string.title_loading), activity.getTitleView().getTitle());
    }
}
