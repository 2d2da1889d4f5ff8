package tv.sybedor.mediaapp_launcher.scheduler;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.backgrounds.Background;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;

/**
 * Runs every update check the application holds (launcher, media app and settings app updaters,
 * firmware, Google services and app manager updaters, the ADB checker, the speed-test parameters)
 * and the background refresh: at start and then every CHECK_PERIOD_MS through the app scheduler,
 * or once on demand.
 */
public class TaskManager {
    private static final String TAG = "TaskManager";
    private static final long CHECK_PERIOD_MS = TimeUnit.HOURS.toMillis(1);

    private final LauncherApp app;
    private final Background background;
    private Disposable periodicDisp;

    public TaskManager(MainActivity activity, Background background) {
        this.app = (LauncherApp) activity.getApplicationContext();
        this.background = background;
    }

    /**
     * Runs all checks now (posted to the main thread) and then periodically until release().
     */
    public void addTasksAndStartAll() {
        periodicDisp = app.getScheduler().schedule(this::runAll, CHECK_PERIOD_MS);
    }

    /**
     * Runs all checks once, at once. The periodic runs go on as before.
     */
    public void startOneTimeAll() {
        runAll();
    }

    public void release() {
        Utils.dispose(periodicDisp);
    }

    /**
     * The checks do their work in the background; an updater already checking ignores the call.
     */
    private void runAll() {
        ScreenLog.message(TAG, "Running update checks");
        app.getLauncherUpdater().checkUpdate();
        app.getMediaappUpdater().checkUpdate();
        app.getSettingsUpdater().checkUpdate();
        app.getFirmwareUpdater().checkUpdate();
        app.getGoogleServiceUpdater().check();
        app.getAppManagerUpdater().check();
        app.getAdbChecker().check();
        app.getSpeedTestController().checkUpdate();
        background.update();
    }
}
