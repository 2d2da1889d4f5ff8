/*
 * Configures an Updater for the launcher's own package, using the launcher server, URLs and target
 * files from MediaAppUpdateSettings.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;

/**
 * Builds the Updater of the launcher itself from MediaAppUpdateSettings.
 */
public class LauncherUpdaterHelper {
    private LauncherUpdaterHelper() {
    }

    /**
     * The package is this app's own, so the installed version code read by the shared create() is
     * the running launcher's.
     */
    public static Updater create(Context context) {
        return MediaAppUpdaterHelper.create(context, "Launcher", context.getPackageName(),
                MediaAppUpdateSettings.LAUNCHER_UPDATE_SERVER,
                MediaAppUpdateSettings.LAUNCHER_VERSION_CODE_URL,
                MediaAppUpdateSettings.LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL,
                MediaAppUpdateSettings.LAUNCHER_VERSION_CODE_TARGET_FILE,
                MediaAppUpdateSettings.LAUNCHER_APK_TARGET_FILE);
    }
}
