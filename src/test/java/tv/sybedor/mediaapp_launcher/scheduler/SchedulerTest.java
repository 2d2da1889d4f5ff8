/*
 * Runs Scheduler on Robolectric's paused main looper and moves fake time forward to count how
 * often a task runs. A task first runs when the looper idles, then once per period. It stops after
 * dispose, including a dispose made from inside its own run.
 */
package tv.sybedor.mediaapp_launcher.scheduler;

import android.app.Application;

import io.reactivex.disposables.Disposable;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SchedulerTest {
    @Test
    public void runsAtOnceThenEveryPeriodUntilDisposed() {
        Scheduler scheduler = new Scheduler(RuntimeEnvironment.getApplication());
        AtomicInteger runs = new AtomicInteger();
        Disposable task = scheduler.schedule(runs::incrementAndGet, 1000);
        assertEquals(0, runs.get());
        // Nothing has run until the looper is idled, so schedule only queues the first run.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, runs.get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, runs.get());
        // By now 3000 ms have passed since the first run, so runs come at 1000, 2000 and 3000 ms:
        // 1 + 3 = 4.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2001));
        assertEquals(4, runs.get());
        task.dispose();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(4, runs.get());

        // Disposed during its own run, a task does not come again
        AtomicReference<Disposable> self = new AtomicReference<>();
        AtomicInteger selfRuns = new AtomicInteger();
        self.set(scheduler.schedule(() -> {
            if (selfRuns.incrementAndGet() == 2) {
                self.get().dispose();
            }
        }, 1000));
        // The task runs at 0 and 1000 ms. The second run disposes it, so nothing runs during the
        // rest of the 10 seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, selfRuns.get());
    }
}
