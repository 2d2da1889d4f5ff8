/*
 * Acts as the process-wide holder of the launcher's shared services: onCreate builds them once, in
 * dependency order, and activities reach them through the getters. A single OkHttpClient,
 * BaseLoader, SignatureChecker and AssetLoader are created first and handed to the updaters, the
 * app filter and the ADB checker, so they all share one HTTP stack. Startup also registers a
 * package-change receiver, loads icons, decides the startup behaviour from a stored version code
 * and activates YandexMetrica. When the launcher process check fails, onCreate returns early and
 * every field stays null.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UpdateEngine;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTester;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsCache;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsLoader;
import tv.sybedor.mediaapp_launcher.adb_checker.ADBChecker;
import tv.sybedor.mediaapp_launcher.adb_checker.ADBCheckerSettings;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdaterSettings;
import tv.sybedor.mediaapp_launcher.app_settings.SettingsAppInstaller;
import tv.sybedor.mediaapp_launcher.app_updater.AppConfiguration;
import tv.sybedor.mediaapp_launcher.app_updater.LauncherUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.MediaAppUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.SettingsUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.ApplicationIconStore;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.applications.Settings;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.common.utils.ActivityUtils;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUserFractionChecker;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdaterSettings;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.scheduler.IScheduler;
import tv.sybedor.mediaapp_launcher.scheduler.Scheduler;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderClient;
import tv.sybedor.signature_tool.SignatureChecker;

/**
 * Приложение хранит в себе глобальные зависимости и хранилища
 */
public class LauncherApp extends MultiDexApplication
{
    /**
     * SharedPreferences key for the highest launcher versionCode seen so far; isLauncherWasUpdated
     * reads and raises it.
     */
    private static final String LAST_KNOWN_VERSION_CODE = "lastKnownVersionCode";
    /**
     * Name of the private SharedPreferences file that getPreferences opens; UrlQueryParamHelper
     * also receives this file.
     */
    private static final String LAUNCHER_APP_PREF = "tv.mitevik.hophop_launcher_global_pref";

    private FirmwareUserFractionChecker firmwareUserFractionChecker;
    private ApplicationIconStore iconStore;
    private FontsProvider fontsProvider;
    private OkHttpClient httpClient;
    private ADBChecker adbChecker;
    private AssetLoader assetLoader;
    private NetworkStateObserver networkStateObserver;
    private AppManagerUpdater appManagerUpdater;
    private GSUpdater googleServiceUpdater;
    private FirmwareUpdater firmwareUpdater;
    private Updater launcherUpdater;
    private Updater mediaAppUpdater;
    private Router router;
    private AppFilterController appFilterController;
    private IScheduler scheduler;
    private Updater settingsUpdater;
    private SettingsAppInstaller settingsAppInstaller;
    private SpeedTestController speedTestController;
    private UpdatesProviderClient updatesProviderClient;
    private AppConfiguration configuration;

    /**
     * Set in onCreate; its flag is only changed there when ApplicationConfig.isSmotreshka() is
     * true.
     */
    private StartupBehavior startupBehavior;
    private AppUpdateReceiver appUpdateReceiver;

    private UrlQueryParamHelper queryParamHelper;

    /**
     * Stays null below API 24, so callers of getUpdateEngine must expect null.
     */
    private UpdateEngine updateEngine;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex.install runs after super.attachBaseContext because it needs the attached base
        // context. It runs before onCreate so that classes from secondary dex files load on older
        // platforms.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // If ActivityUtils.isProcessRunning reports false for the launcher package name, onCreate
        // stops here. Every field is then left null.
        if (!ActivityUtils.isProcessRunning(this, "tv.mitevik.hophop_launcher"))
        {
            return;
        }

        // The client is created first because the firmware updater, loaders, ADB checker,
        // configuration and speed tests all take this one instance.
        this.httpClient = new OkHttpClient();
        // The fraction checker must exist before FirmwareUpdater, which receives it.
        // generateFractionOfUsers also forwards to it.
        this.firmwareUserFractionChecker = new FirmwareUserFractionChecker(this);
        this.launcherUpdater = LauncherUpdaterHelper.create(this);
        this.mediaAppUpdater = MediaAppUpdaterHelper.create(this);
        this.firmwareUpdater = new FirmwareUpdater(this, httpClient, firmwareUserFractionChecker);
        this.settingsUpdater = SettingsUpdaterHelper.create(this);
        // getPreferences is a plain lookup, so it is already usable at this point.
        this.queryParamHelper = new UrlQueryParamHelper(this, getPreferences());

        // The receiver is kept in a field so getAppUpdateReceiver returns the same registered
        // instance.
        this.registerAppReceiver(this.appUpdateReceiver = new AppUpdateReceiver());

        this.router = new Router();

        this.fontsProvider = new FontsProvider(this);
        this.scheduler = new Scheduler(this);
        this.iconStore = new ApplicationIconStore(this);
        // Icons are loaded straight away, so the store is filled before any activity asks for it.
        this.iconStore.loadIcons();

        this.assetLoader = new AssetLoader(this.getAssets());
        this.networkStateObserver = new NetworkStateObserver(this);

        // One BaseLoader and one SignatureChecker are shared by the app filter, GSUpdater,
        // AppManagerUpdater and ADBChecker.
        BaseLoader baseLoader = new BaseLoader(this.httpClient, null);
        SignatureChecker signatureChecker = new SignatureChecker(null);
        Settings settings = new Settings("http://app-updates.example/launcher", this.getFilesDir(), "hophop_public.der");
        this.appFilterController = new AppFilterController(settings, this.assetLoader, baseLoader, signatureChecker);

        GSUpdaterSettings gsUpdaterSettings = new GSUpdaterSettings("http://fw-updates.example/firmware", this.getFilesDir(), "hophop_public.der");
        this.googleServiceUpdater = new GSUpdater(this, this.assetLoader, baseLoader, gsUpdaterSettings);
        this.updatesProviderClient = new UpdatesProviderClient(this);

        AppManagerUpdaterSettings appManagerUpdaterSettings = new AppManagerUpdaterSettings("http://app-updates.example/launcher", this.getFilesDir(), "hophop_public.der");
        this.appManagerUpdater = new AppManagerUpdater(this, this.assetLoader, baseLoader, appManagerUpdaterSettings, this.httpClient);

        ADBCheckerSettings adbCheckerSettings = new ADBCheckerSettings("http://fw-updates.example/firmware", "hophop_public.der");
        this.adbChecker = new ADBChecker(this, this.assetLoader, baseLoader, adbCheckerSettings, this.httpClient);

        this.configuration = new AppConfiguration(this.httpClient);

        // Startup processing is requested only when the launcher was not just updated. Example: a
        // stored code of 0 (the default on first run) and an installed versionCode of 42 give true
        // here, so the flag is set false. On the next start both values are 42, so the flag
        // becomes true.
        this.startupBehavior = new StartupBehavior();
        if (ApplicationConfig.isSmotreshka()) {
            this.getStartupBehavior().setIsNeedProcessStartupBehavior(!isLauncherWasUpdated());
        }

        // UpdateEngine only exists from API level 24 (N), so older devices skip it and keep the
        // field null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            this.updateEngine = new UpdateEngine();
        }

        this.settingsAppInstaller = new SettingsAppInstaller(this);

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        // Metrics are activated last, after every service is built. Activity auto tracking starts
        // from then on.
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
    }

    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    public Updater getSettingsUpdater() {
        return settingsUpdater;
    }

    public SettingsAppInstaller getSettingsAppInstaller() {
        return settingsAppInstaller;
    }

    public ApplicationIconStore getIconStore() {
        return iconStore;
    }

    /**
     * Built lazily on the first call, then the same controller is returned. It reuses the
     * httpClient that onCreate set.
     */
    public SpeedTestController getSpeedTestController()
    {
        if (this.speedTestController == null) {
            TestsLoader testsLoader = new TestsLoader(this.httpClient);
            TestsCache testsCache = TestsCache.create(this);
            SpeedTester speedTester = new SpeedTester();
            this.speedTestController = new SpeedTestController(testsLoader, testsCache, speedTester);
        }
        return this.speedTestController;
    }

    public AppFilterController getAppFilterController()
    {
        return this.appFilterController;
    }

    public OkHttpClient getHttpClient()
    {
        return this.httpClient;
    }

    public Router getRouter()
    {
        return this.router;
    }

    public IScheduler getScheduler() {
        return scheduler;
    }

    public Updater getLauncherUpdater()
    {
        return this.launcherUpdater;
    }

    public Updater getMediaappUpdater()
    {
        return this.mediaAppUpdater;
    }

    public GSUpdater getGoogleServiceUpdater() {
        return googleServiceUpdater;
    }

    public AppManagerUpdater getAppManagerUpdater() {
        return appManagerUpdater;
    }

    public FirmwareUpdater getFirmwareUpdater() {
        return firmwareUpdater;
    }

    public ADBChecker getAdbChecker() {
        return adbChecker;
    }

    /**
     * Each call looks the file up again by name in private mode, so callers always get the
     * launcher's global preferences.
     */
    public SharedPreferences getPreferences()
    {
        return this.getSharedPreferences(
                LAUNCHER_APP_PREF,
                Context.MODE_PRIVATE
        );
    }

    public AppUpdateReceiver getAppUpdateReceiver()
    {
        return this.appUpdateReceiver;
    }

    public UrlQueryParamHelper getQueryParamHelper()
    {
        return this.queryParamHelper;
    }

    /***
     * Регистрация приемника обновления приложений
     * @param receiver - приемник сообщений обновления/удаления приложений
     */
    public void registerAppReceiver(BroadcastReceiver receiver)
    {
        // A filter for added, removed, changed and replaced packages. Any receiver passed in gets
        // all four broadcasts.
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);

        // Package broadcasts carry a data URI with the "package" scheme. Without this scheme the
        // filter would not match them.
        filter.addDataScheme("package");

        // The receiver is registered on the application context, so it lasts as long as the
        // process unless it is unregistered.
        this.registerReceiver(receiver, filter);
    }

    public AssetLoader getAssetLoader()
    {
        return assetLoader;
    }

    public NetworkStateObserver getNetworkStateObserver()
    {
        return networkStateObserver;
    }

    public AppConfiguration getConfiguration() {
        return configuration;
    }

    public StartupBehavior getStartupBehavior() {
        return startupBehavior;
    }

    public UpdatesProviderClient getUpdatesProviderClient() {
        return updatesProviderClient;
    }

    public UpdateEngine getUpdateEngine() {
        return updateEngine;
    }

    /**
     * The null check covers the case where onCreate returned early and never created the checker.
     */
    public void generateFractionOfUsers() {
        if (firmwareUserFractionChecker != null) {
            firmwareUserFractionChecker.generateFractionOfUsers();
        }
    }

    /**
     * The stored code is read and rewritten in one step. A true result is therefore reported only
     * once per version rise.
     */
    private boolean isLauncherWasUpdated() {
        SharedPreferences sharedPreferences = getPreferences();
        // A missing key reads as 0, so any installed versionCode above 0 counts as an update on
        // the first run.
        int lastKnownVersionCode = sharedPreferences.getInt(LAST_KNOWN_VERSION_CODE, 0);
        InstalledApplication app = InstalledApplicationsList.app(this, "tv.mitevik.hophop_launcher");
        // A null app, or a versionCode equal to or below the stored one, returns false and leaves
        // the stored value unchanged.
        if (app != null && lastKnownVersionCode < app.versionCode()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(LAST_KNOWN_VERSION_CODE, app.versionCode());
            // apply writes asynchronously. The new value is already visible to readers of this
            // same preferences object.
            editor.apply();
            return true;
        } else {
            return false;
        }
    }
}
