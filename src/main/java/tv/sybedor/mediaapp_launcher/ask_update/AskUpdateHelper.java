package tv.sybedor.mediaapp_launcher.ask_update;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.File;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;

/**
 * Says whether an update prompt is due: a downloaded update newer than what is installed, not put
 * off by the user for that version unless forced. A version put off ("later") is kept per kind of
 * update in the app preferences. AskUpdate types: 1/2 media app, 3/4 launcher, 5/6 firmware, 7/8
 * Google services.
 */
public class AskUpdateHelper {
    private static final int MEDIAAPP = 1;
    private static final int LAUNCHER = 2;
    private static final int FIRMWARE = 3;
    private static final int GOOGLE_SERVICES = 4;
    private static final String PUT_OFF_VERSION = "askUpdatePutOffVersion";
    // No version key takes this value, so nothing counts as put off before "later"
    private static final long NONE = Long.MIN_VALUE;

    private final LauncherApp app;

    public AskUpdateHelper(LauncherApp app) {
        this.app = app;
    }

    public boolean needUpdateMediaapp() {
        return isAppUpdateDue(app.getMediaappUpdater(), InstalledApplicationsList.mediaapp(app), MEDIAAPP);
    }

    public boolean needUpdateLauncher() {
        return isAppUpdateDue(app.getLauncherUpdater(),
                InstalledApplicationsList.app(app, app.getPackageName()), LAUNCHER);
    }

    /**
     * The firmware updater only reaches ready-to-update for a firmware newer than the installed one.
     */
    public boolean needUpdateFirmware() {
        FirmwareUpdater updater = app.getFirmwareUpdater();
        return updater.isReadyToUpdateWithUserDialog()
                && (updater.isForcedUpdate() || !isPutOff(FIRMWARE));
    }

    /**
     * The Google services updater stays ready after an install, so the installed version is
     * compared with the one it made ready.
     */
    public boolean needUpdateGoogleServices() {
        GSUpdater updater = app.getGoogleServiceUpdater();
        InstalledApplication installed = InstalledApplicationsList.app(app, GSUpdater.PACKAGE);
        return updater.isReadyToUpdateBlocking()
                && (installed == null || installed.versionCode() < updater.getReadyVersionCode())
                && (updater.isForcedUpdate() || !isPutOff(GOOGLE_SERVICES));
    }

    /**
     * "Later" on a prompt of this AskUpdate type: it is not asked again for the version now
     * downloaded.
     */
    public void putOff(int type) {
        int kind = kindOf(type);
        app.getPreferences().edit().putLong(PUT_OFF_VERSION + kind, versionKey(kind)).apply();
    }

    /**
     * Version name of the downloaded update of this AskUpdate type, or "" when unknown.
     */
    public String getVersionName(int type) {
        switch (kindOf(type)) {
            case MEDIAAPP:
                return app.getMediaappUpdater().currentVersionName();
            case LAUNCHER:
                return app.getLauncherUpdater().currentVersionName();
            case FIRMWARE:
                return String.valueOf(app.getFirmwareUpdater().getFirmwareVersion());
            default:
                PackageInfo info = googleServicesPackage();
                return info == null || info.versionName == null ? "" : info.versionName;
        }
    }

    private boolean isAppUpdateDue(Updater updater, InstalledApplication installed, int kind) {
        if (!updater.hasCurrentVersion() || installed == null
                || installed.versionCode() >= updater.currentVersionCode()) {
            return false;
        }
        return updater.isForcedUpdate() || !isPutOff(kind);
    }

    private boolean isPutOff(int kind) {
        SharedPreferences preferences = app.getPreferences();
        return preferences.getLong(PUT_OFF_VERSION + kind, NONE) == versionKey(kind);
    }

    /**
     * Identifies the downloaded version of one kind of update.
     */
    private long versionKey(int kind) {
        switch (kind) {
            case MEDIAAPP:
                return app.getMediaappUpdater().currentVersionCode();
            case LAUNCHER:
                return app.getLauncherUpdater().currentVersionCode();
            case FIRMWARE:
                return app.getFirmwareUpdater().getFirmwareVersion();
            default:
                PackageInfo info = googleServicesPackage();
                return info == null ? -1 : info.versionCode;
        }
    }

    /**
     * Package info read from the downloaded Google services APK, or null.
     */
    private PackageInfo googleServicesPackage() {
        File apk = app.getGoogleServiceUpdater().getGoogleServiceFile();
        return app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
    }

    private static int kindOf(int type) {
        return (type + 1) / 2;
    }
}
