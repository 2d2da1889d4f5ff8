/*
 * Runs the launcher's title screen as an event-driven state machine. It checks the environment
 * (clock, network, server) after a delay, then either hands off to the startup behavior or walks
 * the user through downloading and installing the media app, and on some boxes a settings app
 * first. Handlers registered per (state, event) in initStateMachineWithServer push ViewState
 * values and download progress to the view through two BehaviorSubjects, and send work to the
 * Router as Commands. Subscriptions to the environment check, a 3-second watchdog interval and
 * package-change reports live from start() to stop(). Most update-checker subscriptions are opened
 * on entering READY and disposed on entering any other state.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.content.SharedPreferences;
import android.provider.Settings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.StartupBehavior;
import tv.sybedor.mediaapp_launcher.UrlQueryParamHelper;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateHelper;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.common.utils.ActivityUtils;
import tv.sybedor.mediaapp_launcher.common.utils.ResourceUtils;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;
import tv.sybedor.mediaapp_launcher.envcheck.EnvCheck;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;
import tv.mitevik.hophop_launcher.R;

/**
 * States and events are fixed to the nested enums. Each addState call registers a transition
 * (from, event, to, handler), and a null handler means the transition has no action of its own.
 */
public class TitleController extends StateMachine<TitleController.State, TitleController.Event> {

    /**
     * Delay before each environment check, used both at startup and after every failed check, so
     * retries come about 5 s apart.
     */
    private static final long CHECK_ENV_STARTED_VALUE_MS = 5000;
    private static final long CHECK_ENV_READY_STATE_VALUE_MS = 30_000;
    /**
     * Period of SETTINGS_UPDATER_TIMER ticks while READY; each tick asks the settings-app
     * installer to update.
     */
    private static final long SETTINGS_UPDATER_TIMER_COMMON_MS = 5_000;
    /**
     * Number of failed checks absorbed silently before errorHandler shows an error screen.
     */
    private static final int CHECK_ENV_ATTEMPTS = 3;
    /**
     * Joined with MEDIAAPP_TIMESTAMP_URL to form the URL handed to EnvCheck, whose timestamp is
     * later stored as the first launch time.
     */
    private static final String TIME_SERVER = "http://time-server.example";
    private static final String MEDIAAPP_TIMESTAMP_URL = "/timestamp";
    /**
     * Period of the WD_TIMER watchdog tick started in start(). While INSTALL it polls for the
     * finished install; while CHECK_ENV and READY it drives wdTimerHandler.
     */
    private static final long WD_TIMER_PERIOD_MS = 3000;
    // minimum mediaapp version code accepted on Megafon boxes
    private static final int MEDIAAPP_VERSION_CODE_MEGAFON_VIDEOSTRONG = 1682075916;

    private MainActivity activity;
    private Router router;
    private BehaviorSubject<ViewState> viewSubj;
    private BehaviorSubject<Integer> loadingSubj;
    private EnvCheck envCheck;
    private Updater mediaappUpdater;
    private Updater settingsUpdater;
    private Updater launcherUpdater;
    private FirmwareUpdater firmwareUpdater;
    private GSUpdater googleServiceUpdater;
    private AppManagerUpdater appManagerUpdater;
    private UrlQueryParamHelper queryParamHelper;
    private SharedPreferences preferences;
    private AppUpdateReceiver appUpdateReceiver;
    private AppUpdateReceiver settingsAppReceiver;
    /**
     * Each Disposable holds one Rx subscription so it can be ended through unsubscribe(). Handlers
     * that can run more than once dispose the previous subscription before storing a new one.
     */
    private Disposable timerDisp;
    private Disposable envCheckDisp;
    private Disposable appLoadingDisp;
    private Disposable loadingProgressDisp;
    private Disposable settingsAppLoadingDisp;
    private Disposable loadingSettingsAppProgressDisp;
    private Disposable settingsAppDisp;
    private Disposable mediaappDisp;
    private Disposable mediaappUpdaterDisp;
    private Disposable settingsUpdaterDisp;
    private Disposable settingsUpdaterTimerDisp;
    private Disposable launcherUpdaterDisp;
    private Disposable firmwareUpdaterDisp;
    private Disposable googleServiceUpdaterDisp;
    private Disposable appManagerUpdaterDisp;
    private LauncherApp launcherApp;
    /**
     * Wall-clock milliseconds of the last check start or result. It is 0 until the first check,
     * and wdTimerHandler compares the current time against it.
     */
    private long lastCheckTime;
    /**
     * Consecutive failed checks. It is reset to 0 by a successful check in mediaappCheckHandler.
     */
    private int envCheckErrorCount = 0;
    private AskUpdateHelper askUpdateHelper;

    public TitleController(MainActivity activity, AskUpdateHelper askUpdateHelper) {
        // The cast requires the application context to be a LauncherApp; any other type fails here
        // with ClassCastException.
        this.launcherApp = (LauncherApp) activity.getApplicationContext();
        this.activity = activity;
        this.askUpdateHelper = askUpdateHelper;
        this.queryParamHelper = this.launcherApp.getQueryParamHelper();
        this.viewSubj = BehaviorSubject.create();
        this.loadingSubj = BehaviorSubject.create();
        this.router = this.launcherApp.getRouter();
        this.envCheck = new EnvCheck(activity.getApplicationContext(), TIME_SERVER + MEDIAAPP_TIMESTAMP_URL);
        this.mediaappUpdater = this.launcherApp.getMediaappUpdater();
        this.settingsUpdater = this.launcherApp.getSettingsUpdater();
        this.launcherUpdater = this.launcherApp.getLauncherUpdater();
        this.firmwareUpdater = this.launcherApp.getFirmwareUpdater();
        this.googleServiceUpdater = this.launcherApp.getGoogleServiceUpdater();
        this.appManagerUpdater = this.launcherApp.getAppManagerUpdater();
        this.preferences = this.launcherApp.getPreferences();
        this.appUpdateReceiver = this.launcherApp.getAppUpdateReceiver();
        // Comes from the same getter as appUpdateReceiver, so package reports feed both the
        // MEDIAAPP_CHANGED subscription and the settings-install subscription.
        this.settingsAppReceiver = this.launcherApp.getAppUpdateReceiver();
        this.lastCheckTime = 0;
        // The transition table must be built before the machine is put into IDLE, so that the
        // START posted by start() finds its transition.
        initStateMachineWithServer();
        setCurrentState(State.IDLE);
    }

    private final IEventHandler<Event> readyStateWithoutServerHandler = (e) -> {
        viewSubj.onNext(ViewState.READY);
    };

    /**
     * Used for START from IDLE, for a subtitle press in LOADING_ERROR and for TO_CHECK_ENV_STATE
     * from READY. Each of these shows the start screen again and schedules a fresh check 5 s
     * later.
     */
    private final IEventHandler<Event> startControllerHandler = (e) -> {
        viewSubj.onNext(ViewState.LAUNCHER_START);
        postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
    };

    private final IEventHandler<Event> envCheckHandler = (e) -> {
        // true restarts the watchdog timestamp as the check begins.
        checkEnvironment(true);
    };

    /**
     * Runs on ENV_CHECK_OK. It stores the check's timestamp as the first launch time, then picks
     * one of three device branches. Each branch either runs the startup behavior when the required
     * apps are present, or starts the install or download path.
     */
    private final IEventHandler<Event> mediaappCheckHandler = (e) -> {
        // A success clears the failure run, so a later outage again gets three silent retries.
        envCheckErrorCount = 0;
        long firstLaunchTime = (long) envCheck.timestamp();
        queryParamHelper.updateFirstLaunchTime(preferences, firstLaunchTime);
        // When the configuration flag is set and no media app is found, the default launcher
        // package is reset and a configuration update is requested. The device branches below
        // still run afterwards.
        if (ApplicationConfig.isSmotreshka() && InstalledApplicationsList.mediaapp(launcherApp) == null) {
            this.activity.getDefaultAppUpdater().ResetToNativeLauncherPackageId();
            launcherApp.getConfiguration().checkUpdate();
        }
        StartupBehavior behavior = this.launcherApp.getStartupBehavior();
        // These boxes need both the settings app and a media app at or above the minimum version
        // code.
        if (KnownDevices.isMegafonVideostrongBox()) {
            if (isSettingsAppInstalled() && isMegafonAppInstalled()) {
                behavior.process(this.activity);
            } else {
                tryToInstallMegafonVideostrongApps();
            }
        } else if (KnownDevices.isMegafonQ5Box()) {
            if (isMegafonAppInstalled()) {
                behavior.process(this.activity);
            } else {
                tryToInstallApp();
            }
        } else {
            if (InstalledApplicationsList.isMediaAppInstalled(launcherApp)) {
                behavior.process(this.activity);
            } else {
                tryToInstallApp();
            }
        }
    };

    private final IEventHandler<Event> installSettingsAppHandler = (e) -> {
        // Subscribe before issuing INSTALL_SETTINGS so that the package-change report from that
        // install is not missed. take(1) means only the first report counts. If it is for another
        // package, the subscription ends with SETTINGS_INSTALLER_UNCHECKED, and the next subtitle
        // press subscribes again, in place of the earlier subscription.
        unsubscribe(settingsAppDisp);
        settingsAppDisp = settingsAppReceiver.getChanges().take(1).map(report -> {
            if (!report.packageId.equals("tv.mitevik.hophop.stb_settings")) {
                return Event.SETTINGS_INSTALLER_UNCHECKED;
            }
            installSettingsAppHandlerHelper();
            return Event.SETTINGS_INSTALLER_OK;
        }).subscribe(this::postEvent, e2 -> {
        }, () -> unsubscribe(settingsAppDisp));
        // The install command is sent only when a downloaded settings package exists. Otherwise
        // the subscription opened above simply waits for a package report.
        if (settingsUpdater.hasCurrentVersion()) {
            router.putCommand(Command.INSTALL_SETTINGS);
        }
    };

    private final IEventHandler<Event> showMediaappHandler = (e) -> {
        router.putCommand(Command.MEDIAAPP);
    };

    /**
     * Registered in every non-idle state, so the application list stays reachable during checks,
     * downloads and errors.
     */
    private final IEventHandler<Event> allApplicationsHandler = (e) -> {
        router.putCommand(Command.ALL_APPLICATIONS);
    };

    /**
     * The retry is scheduled before the counter is tested, so every failure leads to another
     * check. Trace with 3 attempts: failures 1 to 3 raise the count from 0 to 3 with no screen
     * change; failure 4 finds 3, not below 3, and shows the error screen for the current result.
     */
    private final IEventHandler<Event> errorHandler = (e) -> {
        postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
        if (envCheckErrorCount < CHECK_ENV_ATTEMPTS) {
            envCheckErrorCount++;
            return;
        }
        // A result other than 2, 3 or 4 leaves the view as it is; only the retry was scheduled.
        switch (envCheck.result()) {
            case 2: // wrong time
                viewSubj.onNext(ViewState.WRONG_TIME);
                break;
            case 3: // no internet
                viewSubj.onNext(ViewState.NO_INTERNET);
                break;
            case 4: // server unavailable
                viewSubj.onNext(ViewState.NO_SERVICE);
                break;
        }
    };

    /**
     * Handles a subtitle press on an error screen during CHECK_ENV. For clock and network errors
     * it opens the matching screen of the settings app, falling back to the system settings intent
     * when that call returns false.
     */
    private final IEventHandler<Event> fixErrorHandler = (e) -> {
        switch (envCheck.result()) {
            case 2: // wrong time
                if (!ActivityUtils.openSettingsAppWithSubScreen(activity, "TimeScreen")) {
                    ActivityUtils.startActivity(activity, Settings.ACTION_DATE_SETTINGS);
                }
                break;
            case 3: // no internet
                if (!ActivityUtils.openSettingsAppWithSubScreen(activity, "NetworkScreen")) {
                    ActivityUtils.startActivity(activity, Settings.ACTION_WIFI_SETTINGS);
                }
                break;
            case 4: // server unavailable
                viewSubj.onNext(ViewState.LAUNCHER_START);
                // errorHandler has already queued a START_CHECK_ENV. Clearing queued ones first
                // keeps a single check pending after the press, run 5 s later.
                removeEvents(Event.START_CHECK_ENV);
                postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
                break;
        }
    };

    /**
     * Like the launcher and firmware handlers, it refreshes the query parameters and asks the
     * router to prompt only when AskUpdateHelper reports that an update is needed.
     */
    private final IEventHandler<Event> mediaappUpdaterHandler = (e) -> {
        if (askUpdateHelper.needUpdateMediaapp()) {
            this.queryParamHelper.updateMediaappParameters(this.launcherApp);
            router.putCommand(Command.ASK_UPDATE_MEDIAAPP);
        }
    };

    private final IEventHandler<Event> settingsUpdaterHandler = (e) -> {
        settingsUpdaterHandlerHelper();
    };

    private final IEventHandler<Event> launcherUpdaterHandler = (e) -> {
        if (askUpdateHelper.needUpdateLauncher()) {
            this.queryParamHelper.updateLauncherParameters(this.launcherApp);
            router.putCommand(Command.ASK_UPDATE_LAUNCHER);
        }
    };

    private final IEventHandler<Event> firmwareUpdaterHandler = (e) -> {
        if (askUpdateHelper.needUpdateFirmware()) {
            this.queryParamHelper.updateFirmwareParameters(this.launcherApp);
            router.putCommand(Command.ASK_UPDATE_FIRMWARE);
        }
    };

    private final IEventHandler<Event> googleServiceUpdaterHandler = (e) -> {
        // The blocking readiness query runs on the handler's thread. A not-ready answer ends the
        // handler before the prompt check.
        if (!googleServiceUpdater.isReadyToUpdateBlocking()) {
            return;
        }

        if (askUpdateHelper.needUpdateGoogleServices()) {
            router.putCommand(Command.ASK_UPDATE_GOOGLE_SERVICES);
        }
    };

    private final IEventHandler<Event> appManagerUpdaterHandler = (e) -> {
        if (!appManagerUpdater.isReadyToUpdateBlocking()) {
            return;
        }

        router.putCommand(Command.UPDATE_APP_MANAGER);
    };

    /**
     * Re-runs the check only when the current time is not past lastCheckTime, for example
     * lastCheckTime 10,000 and now 9,000 gives delta -1,000. The check is started with false, so
     * the timestamp is not moved before the result arrives.
     */
    private final IEventHandler<Event> wdTimerHandler = (e) -> {
        long delta = System.currentTimeMillis() - lastCheckTime;
        if (delta > 0) {
            lastCheckTime = System.currentTimeMillis();
        } else {
            checkEnvironment(false);
        }
    };

    /**
     * Enters LOADING. It sets the subtitle, clears the updater's previous result, subscribes to
     * result and progress, and only then calls checkUpdate(), so that emissions from this download
     * reach the new subscriptions.
     */
    private final IEventHandler<Event> startLoadingHandler = (e) -> {
        activity.setIsNeedUpdateCurrentTitleState(true);
        activity.setSubtitleLoadingId(R.string.subtitle_loading);
        viewSubj.onNext(ViewState.LOADING);
        mediaappUpdater.resetResult();
        unsubscribe(appLoadingDisp);
        // NEW_VERSION only reports a downloaded package. loadingProgressHandler then moves on to
        // INSTALL only if hasCurrentVersion() holds. INTERNET_FAILURE and SIGNATURE_FAILURE both
        // count as failure and lead to LOADING_ERROR. Any other value maps to UNCHECKED.
        appLoadingDisp = mediaappUpdater.getResult().map(result -> {
            switch (result) {
                case Updater.UpdateResult.NEW_VERSION:
                    return Event.MEDIAAPP_UPDATER_OK;
                case Updater.UpdateResult.INTERNET_FAILURE:
                case Updater.UpdateResult.SIGNATURE_FAILURE:
                    activity.setIsNeedUpdateCurrentTitleState(true);
                    activity.setSubtitleInternetErrorId(R.string.subtitle_internet_error);
                    return Event.MEDIAAPP_UPDATER_ERROR;
                default:
                    return Event.MEDIAAPP_UPDATER_UNCHECKED;
            }
        }).subscribe(this::postEvent, e2 -> {
        }, () -> {
        });
        unsubscribe(loadingProgressDisp);
        // sample passes on at most the latest value per 500 ms window; progress 10, 20 and 35
        // inside one window yields only 35. observeOn then delivers it on the Android main thread.
        loadingProgressDisp = mediaappUpdater.getProgress()
                .sample(500, MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> loadingSubj.onNext(progress));
        mediaappUpdater.checkUpdate();
    };

    /**
     * Same sequence as startLoadingHandler for the settings app. Its subtitle strings are looked
     * up by resource name instead of through R.
     */
    private final IEventHandler<Event> startLoadingSettingsAppHandler = (e) -> {
        activity.setIsNeedUpdateCurrentTitleState(true);
        activity.setSubtitleLoadingId(ResourceUtils.getStringResourceIdByName(activity, "subtitle_loading_settings_app"));
        viewSubj.onNext(ViewState.LOADING);
        settingsUpdater.resetResult();
        unsubscribe(settingsAppLoadingDisp);
        settingsAppLoadingDisp = settingsUpdater.getResult().map(result -> {
            switch (result) {
                case Updater.UpdateResult.NEW_VERSION:
                    return Event.SETTINGS_UPDATER_OK;
                case Updater.UpdateResult.INTERNET_FAILURE:
                case Updater.UpdateResult.SIGNATURE_FAILURE:
                    activity.setIsNeedUpdateCurrentTitleState(true);
                    activity.setSubtitleInternetErrorId(ResourceUtils.getStringResourceIdByName(activity, "subtitle_settings_app_internet_error"));
                    return Event.SETTINGS_UPDATER_ERROR;
                default:
                    return Event.SETTINGS_UPDATER_UNCHECKED;
            }
        }).subscribe(this::postEvent, e2 -> {
        }, () -> {
        });
        unsubscribe(loadingSettingsAppProgressDisp);
        loadingSettingsAppProgressDisp = settingsUpdater.getProgress()
                .sample(500, MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> {
                    loadingSubj.onNext(progress);
                });
        settingsUpdater.checkUpdate();
    };

    /**
     * Runs on LOADING to INSTALL. The posted PRESS_SUBTITLE lands in INSTALL, where
     * startInstallingHandler issues the install command without a user press. A transition from
     * CHECK_ENV to INSTALL has no handler and waits for the user.
     */
    private final IEventHandler<Event> finishLoadingHandler = (e) -> {
        unsubscribe(appLoadingDisp);
        unsubscribe(loadingProgressDisp);
        // Completing the subject ends the progress stream for every observer of
        // getLoadingProgress().
        loadingSubj.onComplete();
        pressSubTitle();
    };

    private final IEventHandler<Event> finishLoadingSettingsAppHandler = (e) -> {
        unsubscribe(settingsAppLoadingDisp);
        unsubscribe(loadingSettingsAppProgressDisp);
        // The posted PRESS_SUBTITLE lands in INSTALL_SETTINGS_APP and runs
        // installSettingsAppHandler. The settings progress subject is not completed here.
        pressSubTitle();
    };

    /**
     * A NEW_VERSION result moves on to INSTALL only when the downloaded package is present;
     * otherwise the machine stays in LOADING.
     */
    private final IEventHandler<Event> loadingProgressHandler = (e) -> {
        if (mediaappUpdater.hasCurrentVersion()) {
            postEvent(Event.TO_INSTALL_STATE);
        }
    };

    private final IEventHandler<Event> loadingSettingsAppProgressHandler = (e) -> {
        if (settingsUpdater.hasCurrentVersion()) {
            postEvent(Event.TO_INSTALL_SETTINGS_APP_STATE);
        }
    };

    private final IEventHandler<Event> loadingErrorHandler = (e) -> {
        viewSubj.onNext(ViewState.LOADING_ERROR);
    };

    private final IEventHandler<Event> startInstallingHandler = (e) -> {
        // Without a downloaded package the press does nothing and the state stays INSTALL.
        if (mediaappUpdater.hasCurrentVersion()) {
            router.putCommand(Command.INSTALL_MEDIAAPP);
        }
    };

    /**
     * Package changes and the 3-second watchdog both poll in INSTALL. Whichever first finds the
     * required app installed moves the machine to READY.
     */
    private final IEventHandler<Event> checkMediaappHandler = (e) -> {
        attemptToGoToReadyState();
    };

    private final IEventHandler<Event> loadingTimerHandler = (e) -> {
    };

    private final IEventHandler<Event> installTimerHandler = (e) -> {
        attemptToGoToReadyState();
    };

    private final IEventHandler<Event> recheckMediaappHandler = (e) -> {
        // Only a removal matters here. When the media app is gone, the machine returns to
        // CHECK_ENV through startControllerHandler; any other package change is ignored.
        if (!InstalledApplicationsList.isMediaAppInstalled(launcherApp)) {
            postEvent(Event.TO_CHECK_ENV_STATE);
        }
    };

    /**
     * Runs the five update prompts in a fixed order with the same event, each applying its own
     * readiness and need checks. The settings updater is not among them.
     */
    private final IEventHandler<Event> viewDidShowHandler = (e) -> {
        mediaappUpdaterHandler.handleEvent(e);
        launcherUpdaterHandler.handleEvent(e);
        firmwareUpdaterHandler.handleEvent(e);
        googleServiceUpdaterHandler.handleEvent(e);
        appManagerUpdaterHandler.handleEvent(e);
    };

    /**
     * The view switches to READY before the event is posted. The table accepts TO_READY_STATE from
     * CHECK_ENV, INSTALL_SETTINGS_APP and INSTALL.
     */
    public void setReadyState() {
        viewSubj.onNext(ViewState.READY);
        postEvent(Event.TO_READY_STATE);
    }

    private boolean isMegafonAppInstalled() {
        InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(launcherApp);
        // An absent media app, or one below the minimum version code, both count as not installed.
        return (mediaapp != null && mediaapp.versionCode() >= MEDIAAPP_VERSION_CODE_MEGAFON_VIDEOSTRONG);
    }

    private boolean isSettingsAppInstalled() {
        return (InstalledApplicationsList.settings(launcherApp) != null);
    }

    /**
     * With a downloaded package, it shows the install screen and goes to INSTALL, where a subtitle
     * press installs. Otherwise it goes to LOADING to download first.
     */
    private void tryToInstallApp() {
        if (mediaappUpdater.hasCurrentVersion()) {
            activity.setIsNeedUpdateCurrentTitleState(true);
            activity.setSubtitleInstallId(R.string.subtitle_install);
            viewSubj.onNext(ViewState.INSTALL);
            postEvent(Event.TO_INSTALL_STATE);
        } else {
            postEvent(Event.TO_LOADING_STATE);
        }
    }

    /**
     * The settings app comes first. If it is present, only the media app path is tried. If it is
     * missing, a downloaded settings package leads to INSTALL_SETTINGS_APP, otherwise to
     * LOADING_SETTINGS_APP.
     */
    private void tryToInstallMegafonVideostrongApps() {
        if (isSettingsAppInstalled()) {
            if (!isMegafonAppInstalled()) {
                tryToInstallApp();
            }
        } else {
            if (settingsUpdater.hasCurrentVersion()) {
                activity.setIsNeedUpdateCurrentTitleState(true);
                activity.setSubtitleInstallId(ResourceUtils.getStringResourceIdByName(activity, "subtitle_install_settings_app"));
                viewSubj.onNext(ViewState.INSTALL);
                postEvent(Event.TO_INSTALL_SETTINGS_APP_STATE);
            } else {
                postEvent(Event.TO_LOADING_SETTINGS_APP_STATE);
            }
        }
    }

    /**
     * Called from inside the settings-package subscription once that package is reported. The
     * startup behavior runs only if the version-checked media app is already there.
     */
    private void installSettingsAppHandlerHelper() {
        if (isMegafonAppInstalled()) {
            launcherApp.getStartupBehavior().process(activity);
        } else {
            tryToInstallApp();
        }
    }

    /**
     * Reached from SETTINGS_UPDATER_TIMER ticks and from NEW_VERSION results of the settings
     * updater while READY.
     */
    private void settingsUpdaterHandlerHelper() {
        launcherApp.getSettingsAppInstaller().update();
    }

    /**
     * The device check here covers the known box family as a whole and requires the minimum media
     * app version. Other devices need only an installed media app.
     */
    private void attemptToGoToReadyState() {
        if (KnownDevices.isMegafonBox()) {
            if (isMegafonAppInstalled()) {
                setReadyState();
            }
        } else {
            if (InstalledApplicationsList.isMediaAppInstalled(launcherApp)) {
                setReadyState();
            }
        }
    }

    @Override
    public void start() {
        // START is posted before the subscriptions open. Its handler schedules the first check 5 s
        // later, so the result subscription is in place before any result can arrive.
        super.start();
        postEvent(Event.START);
        // Check results go to handleEvent directly rather than through postEvent. Every result
        // also refreshes lastCheckTime.
        envCheckDisp = envCheck.getResult().map(r -> {
            lastCheckTime = System.currentTimeMillis();
            // 1 means the environment check passed
            return r == 1 ? Event.ENV_CHECK_OK : Event.ENV_CHECK_ERROR;
        }).subscribe(this::handleEvent, e -> {
        }, () -> {
        });
        // The first tick comes 3 s after start() and then every 3 s, on RxJava's default
        // computation scheduler for interval.
        timerDisp = Observable.interval(WD_TIMER_PERIOD_MS, MILLISECONDS)
                .map(tick -> Event.WD_TIMER)
                .subscribe(this::postEvent, e -> {
                }, () -> {
                });
        // Every report becomes MEDIAAPP_CHANGED, whatever package it names. The handlers then test
        // the installed apps themselves.
        mediaappDisp = appUpdateReceiver.getChanges().subscribe(report -> {
            postEvent(Event.MEDIAAPP_CHANGED);
        }, e -> {
        }, () -> {
        });
    }

    @Override
    public void stop() {
        super.stop();
        // Besides the four subscriptions disposed here, the loading and updater subscriptions are
        // disposed only through their own handlers or stateChanged.
        postEvent(Event.STOP);
        unsubscribe(envCheckDisp);
        unsubscribe(timerDisp);
        unsubscribe(mediaappDisp);
        unsubscribe(settingsUpdaterTimerDisp);
    }

    /**
     * Entering READY opens the update-checker subscriptions and entering any other state disposes
     * them.
     */
    @Override
    public void stateChanged(State oldState, State newState) {
        if (newState == State.READY) {
            subscribeToUpdaters();
        } else {
            unsubscribeFromUpdaters();
        }
    }

    /**
     * The settings timer subscription is not among these; stop() disposes it.
     */
    private void unsubscribeFromUpdaters() {
        unsubscribe(mediaappUpdaterDisp);
        unsubscribe(launcherUpdaterDisp);
        unsubscribe(firmwareUpdaterDisp);
        unsubscribe(googleServiceUpdaterDisp);
        unsubscribe(appManagerUpdaterDisp);
        unsubscribe(settingsUpdaterDisp);
    }


    /**
     * Each update source is mapped to its own event and handled only by READY transitions. For the
     * two readiness streams, every emission posts the event whatever its value, and the handlers
     * re-check readiness with a blocking call.
     */
    private void subscribeToUpdaters() {
        mediaappUpdaterDisp = mediaappUpdater.getResult()
                .subscribe(result -> {
                    postEvent(Event.MEDIAAPP_UPDATER);
                }, e -> {
                }, () -> {
                });
        launcherUpdaterDisp = launcherUpdater.getResult()
                .subscribe(result -> {
                    postEvent(Event.LAUNCHER_UPDATER);
                }, e -> {
                }, () -> {
                });
        firmwareUpdaterDisp = firmwareUpdater.getResult()
                .subscribe(result -> {
                    postEvent(Event.FIRMWARE_UPDATER);
                }, e -> {
                }, () -> {
                });
        googleServiceUpdaterDisp = googleServiceUpdater.isReadyToUpdate()
                .subscribe(result -> {
                    postEvent(Event.GOOGLE_SERVICE_UPDATER);
                }, e -> {
                }, () -> {
                });
        appManagerUpdaterDisp = appManagerUpdater.isReadyToUpdate()
                .subscribe(result -> {
                    postEvent(Event.APP_MANAGER_UPDATER);
                }, e -> {
                }, () -> {
                });
        // A settings result of NEW_VERSION triggers the installer update at once. Every result is then
        // reported as SETTINGS_UPDATER_UNCHECKED, whatever its value.
        settingsUpdaterDisp = settingsUpdater.getResult().map(r -> {
            if (r == Updater.UpdateResult.NEW_VERSION) {
                settingsUpdaterHandlerHelper();
            }
            return Event.SETTINGS_UPDATER_UNCHECKED;
        }).subscribe(this::postEvent, e -> {
        }, () -> {
        });
        // Starts a tick every 5 s for settingsUpdaterHandler while READY.
        settingsUpdaterTimerDisp = Observable.interval(SETTINGS_UPDATER_TIMER_COMMON_MS, MILLISECONDS)
                .map(tick -> Event.SETTINGS_UPDATER_TIMER)
                .subscribe(this::postEvent, e -> {
                }, () -> {
                });
    }

    /**
     * Being a BehaviorSubject, it replays the latest ViewState to a view that subscribes later.
     */
    public Observable<ViewState> getViewState() {
        return viewSubj;
    }

    public Observable<Integer> getLoadingProgress() {
        return loadingSubj;
    }

    /**
     * The same subtitle press means different actions by state: fix an error in CHECK_ENV, install
     * in INSTALL or INSTALL_SETTINGS_APP, retry in LOADING_ERROR, open the media app in READY.
     */
    public void pressSubTitle() {
        postEvent(Event.PRESS_SUBTITLE);
    }

    public void pressAllApplications() {
        postEvent(Event.PRESS_ALL_APPLICATIONS);
    }

    /**
     * The table handles VIEW_DID_SHOW only in READY, where it runs every update prompt.
     */
    public void viewDidShow() {
        postEvent(Event.VIEW_DID_SHOW);
    }

    private void initStateMachineWithoutServer() {
        addState(State.IDLE, Event.START, State.READY, readyStateWithoutServerHandler);
        addState(State.READY, Event.PRESS_SUBTITLE, State.READY, showMediaappHandler);
        addState(State.READY, Event.PRESS_ALL_APPLICATIONS, State.READY, allApplicationsHandler);
        addState(State.READY, Event.STOP, State.IDLE, null);
    }

    /**
     * Main path: IDLE, CHECK_ENV, then LOADING or INSTALL as needed, then READY. Settings-app
     * boxes may pass through LOADING_SETTINGS_APP and INSTALL_SETTINGS_APP first. LOADING_ERROR
     * leads back to CHECK_ENV on a subtitle press, and READY falls back to CHECK_ENV on a failed
     * check or when the media app is removed.
     */
    private void initStateMachineWithServer() {
        addState(State.IDLE, Event.START, State.CHECK_ENV, startControllerHandler);
        addState(State.CHECK_ENV, Event.START_CHECK_ENV, State.CHECK_ENV, envCheckHandler);
        addState(State.CHECK_ENV, Event.ENV_CHECK_OK, State.CHECK_ENV, mediaappCheckHandler);
        addState(State.CHECK_ENV, Event.ENV_CHECK_ERROR, State.CHECK_ENV, errorHandler);
        addState(State.CHECK_ENV, Event.WD_TIMER, State.CHECK_ENV, wdTimerHandler);
        addState(State.CHECK_ENV, Event.PRESS_SUBTITLE, State.CHECK_ENV, fixErrorHandler);
        addState(State.CHECK_ENV, Event.PRESS_ALL_APPLICATIONS, State.CHECK_ENV, allApplicationsHandler);
        addState(State.CHECK_ENV, Event.TO_READY_STATE, State.READY, null);
        addState(State.CHECK_ENV, Event.TO_INSTALL_STATE, State.INSTALL, null);
        addState(State.CHECK_ENV, Event.TO_LOADING_STATE, State.LOADING, startLoadingHandler);
        addState(State.CHECK_ENV, Event.TO_INSTALL_SETTINGS_APP_STATE, State.INSTALL_SETTINGS_APP, null);
        addState(State.INSTALL_SETTINGS_APP, Event.PRESS_SUBTITLE, State.INSTALL_SETTINGS_APP, installSettingsAppHandler);
        addState(State.INSTALL_SETTINGS_APP, Event.TO_READY_STATE, State.READY, null);
        addState(State.INSTALL_SETTINGS_APP, Event.TO_INSTALL_STATE, State.INSTALL, null);
        addState(State.INSTALL_SETTINGS_APP, Event.TO_LOADING_STATE, State.LOADING, startLoadingHandler);
        addState(State.INSTALL_SETTINGS_APP, Event.PRESS_ALL_APPLICATIONS, State.INSTALL_SETTINGS_APP, allApplicationsHandler);
        addState(State.CHECK_ENV, Event.TO_LOADING_SETTINGS_APP_STATE, State.LOADING_SETTINGS_APP, startLoadingSettingsAppHandler);
        addState(State.LOADING_SETTINGS_APP, Event.SETTINGS_UPDATER_OK, State.LOADING_SETTINGS_APP, loadingSettingsAppProgressHandler);
        addState(State.LOADING_SETTINGS_APP, Event.SETTINGS_UPDATER_ERROR, State.LOADING_ERROR, loadingErrorHandler);
        addState(State.LOADING_SETTINGS_APP, Event.TO_INSTALL_SETTINGS_APP_STATE, State.INSTALL_SETTINGS_APP, finishLoadingSettingsAppHandler);
        addState(State.LOADING, Event.WD_TIMER, State.LOADING, loadingTimerHandler);
        addState(State.LOADING, Event.MEDIAAPP_UPDATER_OK, State.LOADING, loadingProgressHandler);
        addState(State.LOADING, Event.MEDIAAPP_UPDATER_ERROR, State.LOADING_ERROR, loadingErrorHandler);
        addState(State.LOADING, Event.TO_INSTALL_STATE, State.INSTALL, finishLoadingHandler);
        addState(State.LOADING_ERROR, Event.PRESS_SUBTITLE, State.CHECK_ENV, startControllerHandler);
        addState(State.LOADING_ERROR, Event.PRESS_ALL_APPLICATIONS, State.LOADING_ERROR, allApplicationsHandler);
        addState(State.INSTALL, Event.PRESS_SUBTITLE, State.INSTALL, startInstallingHandler);
        addState(State.INSTALL, Event.PRESS_ALL_APPLICATIONS, State.INSTALL, allApplicationsHandler);
        addState(State.INSTALL, Event.WD_TIMER, State.INSTALL, installTimerHandler);
        addState(State.INSTALL, Event.MEDIAAPP_CHANGED, State.INSTALL, checkMediaappHandler);
        addState(State.INSTALL, Event.TO_READY_STATE, State.READY, null);
        addState(State.READY, Event.PRESS_SUBTITLE, State.READY, showMediaappHandler);
        addState(State.READY, Event.PRESS_ALL_APPLICATIONS, State.READY, allApplicationsHandler);
        addState(State.READY, Event.WD_TIMER, State.READY, wdTimerHandler);
        addState(State.READY, Event.MEDIAAPP_UPDATER, State.READY, mediaappUpdaterHandler);
        addState(State.READY, Event.SETTINGS_UPDATER_TIMER, State.READY, settingsUpdaterHandler);
        addState(State.READY, Event.LAUNCHER_UPDATER, State.READY, launcherUpdaterHandler);
        addState(State.READY, Event.FIRMWARE_UPDATER, State.READY, firmwareUpdaterHandler);
        addState(State.READY, Event.GOOGLE_SERVICE_UPDATER, State.READY, googleServiceUpdaterHandler);
        addState(State.READY, Event.APP_MANAGER_UPDATER, State.READY, appManagerUpdaterHandler);
        addState(State.READY, Event.ENV_CHECK_ERROR, State.CHECK_ENV, errorHandler);
        addState(State.READY, Event.MEDIAAPP_CHANGED, State.READY, recheckMediaappHandler);
        addState(State.READY, Event.TO_CHECK_ENV_STATE, State.CHECK_ENV, startControllerHandler);
        addState(State.READY, Event.VIEW_DID_SHOW, State.READY, viewDidShowHandler);
    }

    private void unsubscribe(Disposable disposable) {
        Utils.dispose(disposable);
    }

    /**
     * true is used for scheduled checks; the watchdog passes false so its comparison keeps the
     * earlier timestamp.
     */
    private void checkEnvironment(boolean restartWatchdogsTimer) {
        if (restartWatchdogsTimer) {
            lastCheckTime = System.currentTimeMillis();
        }
        envCheck.check();
    }

    /**
     * Screens the view shows, pushed through getViewState().
     */
    public enum ViewState {LAUNCHER_START, NO_INTERNET, NO_SERVICE, WRONG_TIME, LOADING, LOADING_ERROR, INSTALL, READY}

    public enum State {IDLE, CHECK_ENV, LOADING, LOADING_ERROR, INSTALL, READY, LOADING_SETTINGS_APP, INSTALL_SETTINGS_APP}

    /**
     * START and STOP come from the lifecycle, WD_TIMER from the watchdog, PRESS_* and
     * VIEW_DID_SHOW from the view, TO_* from the handlers, and the updater events from the Rx
     * subscriptions.
     */
    public enum Event {
        START, STOP,
        WD_TIMER,
        START_CHECK_ENV, ENV_CHECK_OK, ENV_CHECK_ERROR,
        PRESS_SUBTITLE, PRESS_ALL_APPLICATIONS,
        TO_READY_STATE, TO_INSTALL_STATE, TO_LOADING_STATE, TO_LOADING_SETTINGS_APP_STATE, TO_INSTALL_SETTINGS_APP_STATE, TO_CHECK_ENV_STATE,
        MEDIAAPP_UPDATER, SETTINGS_INSTALLER_UNCHECKED, SETTINGS_INSTALLER_OK, SETTINGS_UPDATER_UNCHECKED, SETTINGS_UPDATER_OK, SETTINGS_UPDATER_ERROR, SETTINGS_UPDATER_TIMER, LAUNCHER_UPDATER, FIRMWARE_UPDATER, GOOGLE_SERVICE_UPDATER, APP_MANAGER_UPDATER, MEDIAAPP_UPDATER_UNCHECKED, MEDIAAPP_UPDATER_OK, MEDIAAPP_UPDATER_ERROR,
        MEDIAAPP_CHANGED,
        VIEW_DID_SHOW
    }

}
