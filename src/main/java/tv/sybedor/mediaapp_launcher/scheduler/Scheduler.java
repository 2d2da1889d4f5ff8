package tv.sybedor.mediaapp_launcher.scheduler;

import android.content.Context;
import android.os.Handler;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

/**
 * IScheduler on a Handler of the application's main looper: each periodic task posts itself
 * again after every run.
 */
public class Scheduler implements IScheduler {
    private final Handler handler;

    public Scheduler(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public Disposable schedule(Runnable task, long periodMs) {
        final PeriodicTask periodicTask = new PeriodicTask(task, periodMs);
        handler.post(periodicTask);
        return Disposables.fromRunnable(() -> {
            // The flag stops a run already under way from posting itself again.
            periodicTask.stopped = true;
            handler.removeCallbacks(periodicTask);
        });
    }

    private class PeriodicTask implements Runnable {
        private final Runnable task;
        private final long periodMs;
        private volatile boolean stopped = false;

        PeriodicTask(Runnable task, long periodMs) {
            this.task = task;
            this.periodMs = periodMs;
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            task.run();
            if (!stopped) {
                handler.postDelayed(this, periodMs);
            }
        }
    }
}
