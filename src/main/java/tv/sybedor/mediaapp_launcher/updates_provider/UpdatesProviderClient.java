/*
 * Keeps the update provider's four records, which hold the settings app, the launcher, the media
 * app and the firmware, in step with the installed versions and the updaters' findings. The
 * constructor seeds each record with its current version, an empty new version and no pending
 * update. observeChanges then subscribes to updater results and to package-change reports, and
 * each event triggers a refresh. A refresh rereads the installed version, takes the new version
 * from the updater, decides whether an update applies and writes all three values through the
 * record's name URI. stopObserveChanges drops those subscriptions.
 */
package tv.sybedor.mediaapp_launcher.updates_provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.UpdatesEntry;

public class UpdatesProviderClient {
    private final String TAG = UpdatesProviderClient.class.getName();

    private final AppUpdateReceiver updateReceiver;
    private final ContentResolver contentResolver;
    private final PackageManager packageManager;
    private final Updater settingsUpdater;
    private final Updater launcherUpdater;
    private final Updater mediaAppUpdater;
    private final FirmwareUpdater firmwareUpdater;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Every source is mapped to this constant only so that streams of different types can be
     * merged, and subscribers ignore the value.
     */
    private final int UPDATE_EVENT = 0;

    private final ILogCallback logger = str -> Log.d(TAG, str);

    public UpdatesProviderClient(LauncherApp app) {
        this.settingsUpdater = app.getSettingsUpdater();
        this.launcherUpdater = app.getLauncherUpdater();
        this.mediaAppUpdater = app.getMediaappUpdater();
        this.firmwareUpdater = app.getFirmwareUpdater();
        this.updateReceiver = app.getAppUpdateReceiver();
        this.contentResolver = app.getContentResolver();
        this.packageManager = app.getPackageManager();

        // Seeds through the table URI, because it is the only URI the provider accepts for insert.
        // Refreshes later update these records by name, which writes nothing unless the record
        // exists.
        insertLauncherCurVersion();
        insertMediaAppCurVersion();
        insertFirmwareCurVersion();
        insertSettingsCurVersion();
    }

    public void observeChanges() {
        // The three app streams react both to their updater's result and to change reports for
        // their own package, and the settings stream leaves out one action value. Firmware reacts
        // only to updater results. The error consumers are empty, so an error ends that stream
        // silently until observeChanges runs again. A second call without stopObserveChanges adds
        // duplicate subscriptions and repeated refreshes.
        final Disposable settingsDisposable = Observable.merge(
                settingsUpdater.getResult().map(r -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter(report -> "tv.mitevik.hophop.stb_settings".equals(report.packageId)
                            && !report.action.equals("MEGAFON_INSTALLATION_FAILED"))
                        .map(r -> UPDATE_EVENT)
                )
                .subscribe(v -> updateSettingsInfo(),
                        e -> {},
                        () -> {});
        final Disposable launcherDisposable = Observable.merge(
                launcherUpdater.getResult().map(r -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter(report -> "tv.mitevik.hophop_launcher".equals(report.packageId))
                        .map(r -> UPDATE_EVENT)
                )
                .subscribe(v -> updateLauncherInfo(),
                        e -> {},
                        () -> {});
        final Disposable mediaAppDisposable = Observable.merge(
                mediaAppUpdater.getResult().map(r -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter(report -> MediaAppPackage.GetPackageName().equals(report.packageId))
                        .map(r -> UPDATE_EVENT)
                )
                .subscribe(v -> updateMediaAppInfo(),
                        e -> {},
                        () -> {});
        final Disposable firmwareDisposable = firmwareUpdater.getResult()
                .map(r -> UPDATE_EVENT)
                .subscribe(v -> updateFirmwareInfo(),
                        e -> {},
                        () -> {});
        disposables.addAll(launcherDisposable, mediaAppDisposable, firmwareDisposable, settingsDisposable);
    }

    /**
     * Clears rather than disposes, so a later observeChanges (a new MainActivity) observes again.
     */
    public void stopObserveChanges() {
        disposables.clear();
    }

    /**
     * Takes the version from KnownDevices instead of the package manager, so this record is seeded
     * without any package lookup.
     */
    private void insertFirmwareCurVersion() {
        final String curVersion = KnownDevices.getFirmwareVersionStr();

        final ContentValues values = new ContentValues();
        values.put(UpdatesEntry.COL_NAME, UpdatesProviderContract.FIRMWARE_NAME);
        values.put(UpdatesEntry.COL_CUR_VERSION, curVersion);
        values.put(UpdatesEntry.COL_NEW_VERSION, "");
        values.put(UpdatesEntry.COL_HAS_UPDATES, false);

        try {
            logger.onLog("curVersion: " + curVersion);
            contentResolver.insert(UpdatesProviderContract.baseUri(), values);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        }
    }

    private void insertSettingsCurVersion() {
        insertCurVersion(UpdatesProviderContract.SETTINGS_NAME, "tv.mitevik.hophop.stb_settings",
                UpdatesProviderContract.baseUri());
    }

    private void insertLauncherCurVersion() {
        insertCurVersion(UpdatesProviderContract.LAUNCHER_NAME, "tv.mitevik.hophop_launcher",
                UpdatesProviderContract.baseUri());
    }

    private void insertMediaAppCurVersion() {
        insertCurVersion(UpdatesProviderContract.MEDIAAPP_NAME, MediaAppPackage.GetPackageName(),
                UpdatesProviderContract.baseUri());
    }

    /**
     * Returns "" for an empty name or a package that is not installed.
     */
    private String getCurAppVersionName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }

        if (packageInfo == null) {
            return "";
        }

        return packageInfo.versionName;
    }

    /**
     * Returns -1 for an empty name or a package that is not installed, and the canUpdate checks
     * treat -1 as no update.
     */
    private int getCurAppVersionCode(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return -1;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }

        if (packageInfo == null) {
            return -1;
        }

        return packageInfo.versionCode;
    }

    /**
     * The name column is written again with the same value the URI already selects on. Unlike the
     * insert path, any other exception is also caught and logged.
     */
    private void updateProviderInfo(Uri uri, String name, String curVersion, String newVersion,
                                    boolean hasUpdate) {
        if (TextUtils.isEmpty(name)) return;

        final ContentValues values = new ContentValues();
        values.put(UpdatesEntry.COL_NAME, name);
        values.put(UpdatesEntry.COL_CUR_VERSION, curVersion);
        values.put(UpdatesEntry.COL_NEW_VERSION, newVersion);
        values.put(UpdatesEntry.COL_HAS_UPDATES, hasUpdate);
        logger.onLog("HAS_UPDATE" + hasUpdate);

        try {
            contentResolver.update(uri, values, null, null);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        } catch (Exception e) {
            logger.onLog("contentResolver unknown exception: " + e);
        }
    }

    /**
     * The NameNotFoundException is only logged, and the null check below ends the method.
     */
    private void insertCurVersion(String name, String packageName, Uri uri) {
        logger.onLog("update package: " + packageName);

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }

        // A missing package gets no record, so its later refreshes match nothing.
        if (packageInfo == null) {
            return;
        }

        final String curVersion = packageInfo.versionName;
        final ContentValues values = new ContentValues();
        values.put(UpdatesEntry.COL_NAME, name);
        values.put(UpdatesEntry.COL_CUR_VERSION, curVersion);
        values.put(UpdatesEntry.COL_NEW_VERSION, "");
        values.put(UpdatesEntry.COL_HAS_UPDATES, false);

        try {
            logger.onLog("curVersion: " + curVersion);
            contentResolver.insert(uri, values);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        }
    }

    /**
     * Both updater flags must be present before the versions are compared, and the update counts
     * only when the installed code is strictly lower.
     */
    private boolean canUpdateSettings() {
        if (!settingsUpdater.hasMinSupportedVersionCode() || !settingsUpdater.hasCurrentVersion()) {
            logger.onLog("not has min supported version code");
            return false;
        }

        int appVersionCode = getCurAppVersionCode("tv.mitevik.hophop.stb_settings");
        // With an installed code of 41 and an updater code of 42, the result is true. Equal codes,
        // such as 42 and 42, give false, as does a missing package, which returns -1.
        boolean result = appVersionCode != -1 && appVersionCode < settingsUpdater.currentVersionCode();

        if (!result) {
            logger.onLog("appVersionCode is not valid: " + appVersionCode);
        }

        return result;
    }

    private boolean canUpdateLauncher() {
        if (!launcherUpdater.hasMinSupportedVersionCode() || !launcherUpdater.hasCurrentVersion()) {
            return false;
        }

        int appVersionCode = getCurAppVersionCode("tv.mitevik.hophop_launcher");
        return appVersionCode != -1 && appVersionCode < launcherUpdater.currentVersionCode();
    }

    private boolean canUpdateMediaApp() {
        if (!mediaAppUpdater.hasMinSupportedVersionCode() || !mediaAppUpdater.hasCurrentVersion()) {
            return false;
        }

        int appVersionCode = getCurAppVersionCode(MediaAppPackage.GetPackageName());
        return appVersionCode != -1 && appVersionCode < mediaAppUpdater.currentVersionCode();
    }

    /**
     * Reports an update only while the updater is ready and not in the middle of a check.
     */
    private boolean canUpdateFirmware() {
        return firmwareUpdater.isReadyToUpdateWithUserDialog() && !firmwareUpdater.isChecking();
    }

    /**
     * Each refresh for an app works in the same way, differing only in the package, the updater
     * and the record name.
     */
    private void updateSettingsInfo() {
        logger.onLog("update settings info");

        String curVersion = getCurAppVersionName("tv.mitevik.hophop.stb_settings");
        String newVersion = settingsUpdater.currentVersionName();
        boolean hasUpdates = canUpdateSettings();
        updateProviderInfo(UpdatesProviderContract.settingsUri(), UpdatesProviderContract.SETTINGS_NAME,
                curVersion, newVersion, hasUpdates);
    }

    private void updateLauncherInfo() {
        logger.onLog("update launcher info");

        String curVersion = getCurAppVersionName("tv.mitevik.hophop_launcher");
        String newVersion = launcherUpdater.currentVersionName();
        boolean hasUpdates = canUpdateLauncher();
        updateProviderInfo(UpdatesProviderContract.launcherUri(), UpdatesProviderContract.LAUNCHER_NAME,
                curVersion, newVersion, hasUpdates);
    }

    private void updateMediaAppInfo() {
        logger.onLog("update mediaapp info");

        String curVersion = getCurAppVersionName(MediaAppPackage.GetPackageName());
        String newVersion = mediaAppUpdater.currentVersionName();
        boolean hasUpdates = canUpdateMediaApp();
        updateProviderInfo(UpdatesProviderContract.mediaAppUri(), UpdatesProviderContract.MEDIAAPP_NAME,
                curVersion, newVersion, hasUpdates);
    }

    private void updateFirmwareInfo() {
        logger.onLog("update firmware info");

        String curVersion = KnownDevices.getFirmwareVersionStr();
        long verCode = firmwareUpdater.getFirmwareVersion();
        // A code of -1 leaves new_version empty, and any other code, such as 57, is stored as the
        // text "57".
        String newVersion = verCode == -1 ? "" : Long.toString(verCode);
        boolean hasUpdates = canUpdateFirmware();
        updateProviderInfo(UpdatesProviderContract.firmwareUri(), UpdatesProviderContract.FIRMWARE_NAME,
                curVersion, newVersion, hasUpdates);
    }
}
