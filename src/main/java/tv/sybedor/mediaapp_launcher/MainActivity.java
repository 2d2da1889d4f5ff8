/*
 * Home-screen activity of the launcher. onCreate takes shared services from the LauncherApp
 * object, shows the background, starts scheduled tasks and attaches itself to the shared Router.
 * The Router then calls handleCommand, which turns each Command into a view pushed on or popped
 * off the shared FragmentViewManager stack, an app launch, or an updater action. addView and
 * removeView post their stack changes to the UI thread, while isViewInTop reads the stack at once.
 * onDestroy releases the receivers, observers and tasks that onCreate set up.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import tv.sybedor.mediaapp_launcher.about.ui.About;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.AppConfiguration;
import tv.sybedor.mediaapp_launcher.app_updater.AppInstallerProgressView;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppView;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateHelper;
import tv.sybedor.mediaapp_launcher.backgrounds.Background;
import tv.sybedor.mediaapp_launcher.bluetooth.BluetoothUtils;
import tv.sybedor.mediaapp_launcher.bluetooth.DfuManager;
import tv.sybedor.mediaapp_launcher.bluetooth.RCUPairingManager;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.interfaces.INavigator;
import tv.sybedor.mediaapp_launcher.common.utils.ActivityUtils;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.remote.ui.RemoteControlConnectionMegafon;
import tv.sybedor.mediaapp_launcher.scheduler.TaskManager;
import tv.sybedor.mediaapp_launcher.title.Title;
import tv.sybedor.mediaapp_launcher.title.TitleController;
import tv.mitevik.hophop_launcher.R;

public class MainActivity extends Activity implements INavigator {
    /**
     * Intent action checked in onNewIntent; it opens the remote control screen after a one-second
     * delay.
     */
    private static final String RUN_REMOTE_CONNECTION = "runRemoteConnection";

    private ViewGroup root;
    private Router router;
    private Background background;

    private TitleController titleController;
    private Title title;

    private FragmentViewManager viewManager;
    /**
     * Starts as an empty disposable, so onDestroy always has an object to dispose even if the
     * subscription in onCreate was never made.
     */
    private Disposable appReceiverDisposable = Disposables.empty();
    private About about;
    private AskUpdateHelper askUpdateHelper;
    /**
     * Holds the last update dialog created by an askUpdate method; onNewIntent reads its delay
     * mode, and it stays null until the first dialog is shown.
     */
    private AskUpdate askUpdate;
    private DefaultAppResourcesCreator defaultAppResourcesCreator;
    private DefaultAppUpdater defaultAppUpdater;
    private DefaultAppView defaultAppView;
    private TaskManager taskManager;
    private AppInstallerProgressView appInstallerProgressView;
    /**
     * Created only on Dune boxes; it stays null on every other device, which is why onDestroy
     * checks it.
     */
    private DfuManager dfuManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_sybedor_mediaapp_launcher_main);

        // Runs before any shared service is touched or any view is built.
        Migration.applyFixes(this);

        // The cast assumes the application class is LauncherApp; any other application class would
        // throw ClassCastException here.
        final LauncherApp app = (LauncherApp) getApplicationContext();

        app.getIconStore().registerReceiver(this);

        NetworkStateObserver networkStateObserver = app.getNetworkStateObserver();
        networkStateObserver.register(this);

        root = findViewById(R.id.Root);
        showScreenLog();
        ScreenLog.message("MainActivity", "Starting log...");

        background = new Background(this);
        background.show(root);

        taskManager = new TaskManager(this, background);
        askUpdateHelper = new AskUpdateHelper(app);

        viewManager = FragmentViewManager.getInstance();
        // The manager comes from getInstance rather than from this activity, so it is cleared to
        // drop views left by an earlier instance of the activity.
        viewManager.clear();

        taskManager.addTasksAndStartAll();

        app.getAppFilterController().updateAtFirstTime(this, networkStateObserver);

        router = app.getRouter();
        router.attach(this);
        // The TITLE command is posted 200 ms later on the UI thread, after the title field is
        // assigned further down in this method; sent straight away, addView would get null and
        // skip it.
        root.postDelayed( () -> router.putCommand(Command.TITLE), 200L);

        app.getUpdatesProviderClient().observeChanges();

        // Every change reported by the app update receiver triggers a blacklist uninstall pass;
        // errors and completion are ignored.
        appReceiverDisposable = app.getAppUpdateReceiver().getChanges()
                .subscribe(appUpdatedData -> uninstallBlacklistApps(),
                        throwable -> {}, () -> {});

        defaultAppResourcesCreator = new DefaultAppResourcesCreator();
        defaultAppResourcesCreator.SetActivity(this);

        defaultAppUpdater = new DefaultAppUpdater();
        defaultAppUpdater.SetActivity( this );

        titleController = new TitleController(this, askUpdateHelper);
        title = new Title(this, root, titleController);

        if (ApplicationConfig.isSmotreshka()) {
            AppConfiguration configuration = app.getConfiguration();
            configuration.SetActivity(this);
            configuration.RegisterReceiver();

            // The native package id must be set before SetDefaultApp runs, because that call comes
            // right after it.
            DefaultAppUpdater.SetNativeDefaultAppPackageId(MediaAppPackage.GetPackageName());
            defaultAppUpdater.SetDefaultApp();
        }
        app.getFirmwareUpdater().setActivity(this);

        YandexAppMetrica.sendAppMetricaEvents(this);

        app.generateFractionOfUsers();
        KeyboardManager.changeKeyboard(this);

        if (KnownDevices.isDuneBox()) {
            dfuManager = new DfuManager(this);
            dfuManager.updateFirmware();
        }

        // Show the remote control screen when no remote is paired after the pairing attempt
        RCUPairingManager pairingManager = new RCUPairingManager(this);
        // Runs after the pairing attempt; isPaired reports its result through a callback.
        pairingManager.setCallback(() -> {
            BluetoothUtils.Companion.isPaired(this, result -> {
                if (!result) {
                    // If no remote is paired, REMOTE_CONTROL is sent one second later on the main
                    // looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        runOnUiThread(() -> {
                            router.putCommand(Command.REMOTE_CONTROL);
                        });
                    }, TimeUnit.SECONDS.toMillis(1));
                }
                // The callback is a Kotlin function that returns Unit, so Java has to return
                // Unit.INSTANCE.
                return Unit.INSTANCE;
            });
        });
        pairingManager.startPairing();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 1 mark the title as ready; every other result is ignored.
        if (requestCode == 1) {
            setReadyState();
        }
    }

    @Override
    public Resources getResources() {
        // The framework can call getResources before onCreate assigns defaultAppResourcesCreator
        // (for example during super.onCreate and setContentView), hence the null checks.
        // Otherwise, and outside Smotreshka builds, the normal resources are returned.
        if (ApplicationConfig.isSmotreshka())
            if( defaultAppResourcesCreator != null
                    && defaultAppResourcesCreator.GetResources() != null)
        {
            return defaultAppResourcesCreator.GetResources();
        }
        return super.getResources();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // A null intent is ignored.
        if (intent == null) return;

        // A repeated MAIN intent pops one view only when About, the remote screen or the app list
        // is on top. An update dialog is popped only in delay mode, and the title itself is never
        // popped.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (isViewInTop(About.class) ||
                isViewInTop(RemoteControlConnectionMegafon.class) ||
                isViewInTop(AllApplications.class)) {
                removeView();

            } else if (isViewInTop(AskUpdate.class)) {
                if ((askUpdate != null) && askUpdate.isDelayMode()) {
                    removeView();
                }
            }

        } else if (RUN_REMOTE_CONNECTION.equals(intent.getAction())) {
            // Handler() binds to the looper of the calling thread; onNewIntent runs on the main
            // thread, so the posted runnable runs there too.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                runOnUiThread(() -> {
                    router.putCommand(Command.REMOTE_CONTROL);
                });
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final LauncherApp app = (LauncherApp) getApplicationContext();
        app.getAppFilterController().releaseResources();

        app.getIconStore().unregisterReceiver(this);

        app.getNetworkStateObserver().unregister(this);

        // Unbinding is wrapped because NoSuchMethodError is an Error, not an Exception, and needs
        // its own catch. Both failures are only printed, so the rest of the teardown still runs.
        try {
            if (app.getUpdateEngine() != null) {
                app.getUpdateEngine().unbind();
            }
        }
        catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if ( ApplicationConfig.isSmotreshka() )
            app.getConfiguration().UnregisterReceiver();
        app.getUpdatesProviderClient().stopObserveChanges();

        viewManager.clear();

        taskManager.release();
        // Ends the app update subscription, so blacklist uninstalls stop once the activity is
        // gone.
        appReceiverDisposable.dispose();

        if (dfuManager != null) {
            dfuManager.unregisterReceiver();
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // On this box, a Home key press returns to the root view and the event is consumed.
        if (KnownDevices.isMegafonVideostrongBox()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME) {
                router.putCommand(Command.TO_ROOT);
                return true;
            }
        }

        // Any key event while the title is not in its launcher-start state turns off
        // startup-behavior processing.
        if (title != null && !title.isCurrentStateLauncherStart()) {
            ((LauncherApp) getApplicationContext()).getStartupBehavior()
                    .setIsNeedProcessStartupBehavior(false);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Every key release goes to the view manager, and returning true keeps the default
        // handling from seeing it.
        FragmentViewManager.getInstance().onKeyUp(keyCode);
        return true;
    }

    @Override
    public void handleCommand(final Command command) {
        final LauncherApp app = (LauncherApp) getApplicationContext();
        FragmentViewManager manager = FragmentViewManager.getInstance();

        switch (command) {
            case TITLE:
                addView(title);
                break;

            case MEDIAAPP:
                // The launch is only counted in metrics when ActivityUtils reports success.
                if (ActivityUtils.launch(this, MediaAppPackage.GetPackageName())) {
                    YandexAppMetrica.sendEventAppSession(this, InstalledApplicationsList.mediaapp(this));
                }
                break;

            case ALL_APPLICATIONS:
                addView(new AllApplications(this, MediaAppPackage.GetPackageName(), root));
                break;

            case ABOUT:
                // About is kept in a field so RELOAD_UPDATING_FRAGMENT can reach it later. The top
                // view is removed and About is added over the hidden rest, then the one-time tasks
                // run.
                about = new About(this, root);
                removeView();
                manager.hideAndAdd(about);
                YandexAppMetrica.sendEventOpenAboutScreen();
                taskManager.startOneTimeAll();
                break;

            case REMOTE_CONTROL: {
                // Does nothing if the remote screen is already on top, so repeated commands cannot
                // stack copies of it.
                if (!isViewInTop(RemoteControlConnectionMegafon.class)) {
                    RemoteControlConnectionMegafon remoteControlConnection = new RemoteControlConnectionMegafon(this, root);
                    removeView();
                    manager.hideAndAdd(remoteControlConnection);
                    YandexAppMetrica.sendEventRemoteControlScreen();
                }
                break;
            }

            case RELOAD_UPDATING_FRAGMENT: {
                // Reloads only if About has been created at least once.
                runOnUiThread(() -> {
                    if (about != null) {
                        about.reloadUpdatingFragment();
                    }
                });
                taskManager.startOneTimeAll();
                break;
            }

            // Both commands fall through to the same install view for the media app APK.
            case UPDATE_MEDIAAPP:
            case INSTALL_MEDIAAPP: {
                File apk = app.getMediaappUpdater().getPathToApkTargetFile();
                addView(new InstallView(this, apk, root));
                break;
            }
            case INSTALL_SETTINGS: {
                File apk = app.getSettingsUpdater().getPathToApkTargetFile();
                addView(new InstallView(this, apk, root));
                break;
            }

            case ASK_UPDATE_MEDIAAPP:
                askUpdateMediaApp();
                break;
            case ASK_UPDATE_LAUNCHER:
                askUpdateLauncher();
                break;
            case ASK_UPDATE_FIRMWARE:
                askUpdateFirmware();
                break;
            case ASK_UPDATE_GOOGLE_SERVICES:
                askUpdateGoogleServices();
                break;

            case UPDATE_LAUNCHER: {
                File apk = app.getLauncherUpdater().getPathToApkTargetFile();
                addView(new InstallView(this, apk, root));
                break;
            }
            case UPDATE_FIRMWARE:
                app.getFirmwareUpdater().startUpdate();
                break;
            case UPDATE_FIRMWARE_FROM_ASK_UPDATE_VIEW:
                app.getFirmwareUpdater().startUpdateFromAskUpdate();
                break;
            case UPDATE_GOOGLE_SERVICES: {
                    File apk = app.getGoogleServiceUpdater().getGoogleServiceFile();
                    addView(new InstallView(this, apk, root));
                    break;
            }
            case UPDATE_APP_MANAGER: {
                AppManagerUpdater appManagerUpdater = app.getAppManagerUpdater();
                File apk = appManagerUpdater.getUpdateFile();
                // No view is added; installation starts at once, and resetUpdateState is passed in
                // as the callback.
                InstallView installView = new InstallView(this, apk, root,
                        appManagerUpdater::resetUpdateState);
                installView.installApp();
                break;
            }

            case BACK:
                removeView();
                break;
            case CLOSE_ASK_UPDATE:
                if (isViewInTop(AskUpdate.class)) {
                    // Goes back through the Router as BACK, so a view is popped only while an
                    // update dialog is on top.
                    router.putCommand(Command.BACK);
                }
                break;
            case TO_ROOT:
                manager.toRoot();
                break;

            case APP_INSTALLER:
                showAppInstaller();
                break;

            // Commands with no case here are ignored.
            default:
                break;
        }
    }

    public void setReadyState() {
        // Posted to the UI thread; it does nothing before onCreate has created the controller.
        runOnUiThread( () -> {
                if ( titleController != null )
                    titleController.setReadyState();
        });
    }

    public DefaultAppUpdater getDefaultAppUpdater() {
        return defaultAppUpdater;
    }

    public void SetResources() {
        if (defaultAppResourcesCreator != null) {
            defaultAppResourcesCreator.SetResources();
        }
    }

    public void ResetResources() {
        if (defaultAppResourcesCreator != null) {
            defaultAppResourcesCreator.ResetResources();
        }
    }

    public Title getTitleView() {
        return title;
    }

    public void setSubTitle(final String text) {
        if (title != null) {
            title.setSubTitle(text);
        }
    }

    public void openDefaultAppChoice() {
        if (ApplicationConfig.isSmotreshka()) {
            InstalledApplication app = InstalledApplicationsList.mediaapp(this);
            if (app == null) return;
            if (defaultAppView == null) {
                defaultAppView = new DefaultAppView();
                defaultAppView.SetActivity(this);
            }
            if (!isViewInTop(DefaultAppView.class)) {
                ArrayList<AppConfiguration.PackageDefaultAppData> list = ((LauncherApp) getApplicationContext()).getConfiguration().GetDefaultAppsList();
                if (!list.isEmpty()) {
                    defaultAppView.SetDefaultAppsList(list);
                    addView(defaultAppView);
                }
            }
        }
    }

    public void closeDefaultAppChoice() {
        if (ApplicationConfig.isSmotreshka()) {
            if (isViewInTop(DefaultAppView.class)) {
                removeView();
            }
        }
    }

    public void setIsNeedUpdateCurrentTitleState( boolean isNeed ) {
        if ( title != null )
            title.setIsNeedUpdateCurrentState( isNeed );
    }

    public void setTitle(final String text) {
        if (title != null) {
            title.setTitle(text);
        }
    }

    public void setSubtitleInstallId(final int subtitleId) {
        if (title != null) {
            title.setSubtitleInstallId(subtitleId);
        }
    }

    public void setSubtitleLoadingId(final int subtitleId) {
        if (title != null) {
            title.setSubtitleLoadingId(subtitleId);
        }
    }

    public void setSubtitleInternetErrorId(final int subtitleId) {
        if (title != null) {
            title.setSubtitleInternetErrorId(subtitleId);
        }
    }

    public void addView( IFragmentView view ) {
        runOnUiThread( () -> {
            // A null view is skipped; the add is posted to the UI thread.
            if ( viewManager != null
                    && view != null )
                viewManager.add( view );
        });
    }

    public void removeView() {
        runOnUiThread( () -> {
            if ( viewManager != null )
                viewManager.remove();
        });
    }

    public <T> boolean isViewInTop(Class<T> aClass) {
        // Runs on the calling thread, not the UI thread, so an add or remove that is still posted
        // is not yet seen.
        return viewManager != null && viewManager.isItTop( aClass );
    }

    /**
     * Smotreshka only. It saves the current title texts, clears them, shows the shared progress
     * view, and after 8 seconds removes that view if it is on top and restores the saved texts.
     */
    private void showAppInstaller() {
        runOnUiThread( () -> {
            if (ApplicationConfig.isSmotreshka()) {
                if (title == null) return;
                String text = title.getTitle();
                String subText = title.getSubTitle();
                setTitle("");
                setSubTitle("");
                // A single progress view is created once and reused on later calls.
                if (appInstallerProgressView == null) {
                    appInstallerProgressView = new AppInstallerProgressView(this, root);
                    appInstallerProgressView.SetTextResourceId(R.string.subtitle_update_app);
                }
                addView(appInstallerProgressView);
                // Created inside runOnUiThread, so this handler uses the main looper.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    if (appInstallerProgressView != null
                        && isViewInTop(AppInstallerProgressView.class)) {
                        removeView();
                    }
                    setTitle(text);
                    setSubTitle(subText);
                }, TimeUnit.SECONDS.toMillis(8));
            }
        });
    }

    private void askUpdateGoogleServices() {
        // Every ask-update method returns early unless the title is the top view, so dialogs never
        // cover other screens.
        if (!isViewInTop(Title.class)) return;

        final LauncherApp app = (LauncherApp) getApplication();
        // A forced update picks type 8 and an optional one picks 7, matching the odd/even pairs
        // 1/2, 3/4 and 5/6 used for the other dialogs.
        int type = app.getGoogleServiceUpdater().isForcedUpdate()
                ? 8
                : 7;

        askUpdate = new AskUpdate(this, type, root, askUpdateHelper);
        viewManager.hideAndAdd(askUpdate);
    }

    private void askUpdateMediaApp() {
        if (!isViewInTop(Title.class)) return;

        // In Smotreshka builds, no media app dialog is shown while another package is the default
        // app.
        if (ApplicationConfig.isSmotreshka()
                && !DefaultAppUpdater.IsNativePackageDefaultApp()) return;

        final LauncherApp app = (LauncherApp) getApplication();
        final Updater updater = app.getMediaappUpdater();

        // Both the minimum supported version and the current server version must be known; if
        // either is missing, nothing is shown.
        if (!updater.hasMinSupportedVersionCode() || !updater.hasCurrentVersion()) return;

        final InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(this);
        if (mediaapp == null) return;

        // A dialog appears only when the installed version is lower. For example, installed 120
        // against server 125 shows it, while 125 against 125 does not.
        if (mediaapp.versionCode() < updater.currentVersionCode()) {
            final int type = updater.isForcedUpdate() ? 2 : 1;
            askUpdate = new AskUpdate(this, type, root, askUpdateHelper);
            viewManager.hideAndAdd(askUpdate);
        }
    }

    private void askUpdateLauncher() {
        if (!isViewInTop(Title.class)) return;

        final LauncherApp app = (LauncherApp) getApplication();
        final Updater updater = app.getLauncherUpdater();

        if (!updater.hasMinSupportedVersionCode() || !updater.hasCurrentVersion()) return;

        // Looks up the launcher's own package; if it cannot be found, nothing is shown.
        final InstalledApplication self = InstalledApplicationsList.app(this, getPackageName());
        if (self == null) return;

        if (self.versionCode() < updater.currentVersionCode()) {
            final int type = updater.isForcedUpdate() ? 4 : 3;
            askUpdate = new AskUpdate(this, type, root, askUpdateHelper);
            viewManager.hideAndAdd(askUpdate);
        }
    }

    private void askUpdateFirmware() {
        if (!isViewInTop(Title.class)) return;

        final LauncherApp app = (LauncherApp) getApplication();
        final FirmwareUpdater firmwareUpdater = app.getFirmwareUpdater();

        // The firmware updater decides readiness itself; the dialog type only depends on whether
        // the update is forced.
        if (!firmwareUpdater.isReadyToUpdateWithUserDialog()) return;

        final int type = firmwareUpdater.isForcedUpdate()
                ? 6
                : 5;

        askUpdate = new AskUpdate(this, type, root, askUpdateHelper);
        viewManager.hideAndAdd(askUpdate);
    }

    private void uninstallBlacklistApps() {
        final LauncherApp app = (LauncherApp) getApplicationContext();
        app.getAppFilterController().uninstallAppsFromBlacklist(app);
    }

    private void showScreenLog() {
        ViewGroup screenLog = findViewById(R.id.ScreenLogPlace);
    }
}
