/*
 * Configures an Updater for the settings package, with the settings server, URLs and target files
 * from MediaAppUpdateSettings, through the shared create() of the media app helper.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;

/**
 * Builds the Updater of the settings app (tv.mitevik.hophop.stb_settings) from
 * MediaAppUpdateSettings.
 */
public class SettingsUpdaterHelper {
    /**
     * The same package name that SettingsAppInstaller installs into.
     */
    private static final String SETTINGS_PACKAGE = "tv.mitevik.hophop.stb_settings";

    private SettingsUpdaterHelper() {
    }

    public static Updater create(Context context) {
        return MediaAppUpdaterHelper.create(context, "Settings", SETTINGS_PACKAGE,
                MediaAppUpdateSettings.SETTINGS_UPDATE_SERVER,
                MediaAppUpdateSettings.SETTINGS_VERSION_CODE_URL,
                MediaAppUpdateSettings.SETTINGS_MIN_SUPPORTED_VERSION_CODE_URL,
                MediaAppUpdateSettings.SETTINGS_VERSION_CODE_TARGET_FILE,
                MediaAppUpdateSettings.SETTINGS_APK_TARGET_FILE);
    }
}
