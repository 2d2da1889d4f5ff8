package tv.sybedor.mediaapp_launcher.scheduler;

import io.reactivex.disposables.Disposable;

/**
 * Runs tasks periodically on the main thread.
 */
public interface IScheduler {
    /**
     * Runs the task on the main thread at once (posted) and then every periodMs, until the
     * returned Disposable is disposed.
     */
    Disposable schedule(Runnable task, long periodMs);
}
