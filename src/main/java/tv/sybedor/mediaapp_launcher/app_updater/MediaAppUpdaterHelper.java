package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

/**
 * Builds the media app's Updater from MediaAppUpdateSettings. create() here also serves the
 * launcher and settings helpers, which differ only in their settings.
 */
public class MediaAppUpdaterHelper {
    private static final String UPDATER_NAME = "MediaApp";

    private MediaAppUpdaterHelper() {
    }

    public static String getUpdaterName() {
        return UPDATER_NAME;
    }

    public static Updater create(Context context) {
        return create(context, UPDATER_NAME, MediaAppPackage.GetPackageName(),
                MediaAppUpdateSettings.MEDIAAPP_UPDATE_SERVER,
                MediaAppUpdateSettings.MEDIAAPP_VERSION_CODE_URL,
                MediaAppUpdateSettings.MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL,
                MediaAppUpdateSettings.MEDIAAPP_VERSION_CODE_TARGET_FILE,
                MediaAppUpdateSettings.MEDIAAPP_APK_TARGET_FILE);
    }

    /**
     * The APK is published beside the version file, under the name the version file gives. The
     * installed version code is -1 when the package is not installed.
     */
    static Updater create(Context context, String name, String pkg, String server, String versionCodeUrl,
                          String minSupportedVersionCodeUrl, String versionCodeTargetFile, String apkTargetFile) {
        Updater updater = new Updater(context);
        updater.setName(name);
        updater.setUpdatedPackage(pkg);
        updater.setVersionCodeUrl(server + versionCodeUrl);
        updater.setMinSupportedVersionCodeUrl(server + minSupportedVersionCodeUrl);
        updater.setApkUrl(server + "/" + Updater.APK_FILE_NAME_PARAMETER);
        updater.setVersionCodeTargetFile(versionCodeTargetFile);
        updater.setApkTargetFile(apkTargetFile);
        InstalledApplication installed = InstalledApplicationsList.app(context, pkg);
        updater.setInstalledVersionCode(installed == null ? -1 : installed.versionCode());
        updater.prepare();
        return updater;
    }
}
