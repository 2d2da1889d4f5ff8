/*
 * Build settings: server base addresses, local names for downloaded APK and version files, remote
 * version and minimum-version paths, and a signature key file name. Every member is a compile-time
 * constant, so it is inlined into the classes that read it.
 */
package tv.sybedor.mediaapp_launcher;

public class MediaAppUpdateSettings {
    public static final String BUILD_TYPE = "DISTR";

    public static final boolean HAS_SERVER = true;

    public static final String LAUNCHER_KEY = "default";

    public static final String CONFIG_SERVER = "";
    public static final String FRONTEND_SERVER = "https://server-api.example";
    public static final String TIME_SERVER = "http://app-updates.example";
    public static final String LAUNCHER_UPDATE_SERVER = "http://launcher-updates.example/launcher";
    public static final String SETTINGS_UPDATE_SERVER = "http://launcher-updates.example/launcher/AppSettings";
    public static final String BACKGROUNDS_URL = "http://launcher-updates.example/launcher/backgrounds";
    public static final String MEDIAAPP_UPDATE_SERVER = "http://app-updates.example/stb-app";
    public static final String FIRMWARE_UPDATE_SERVER = "http://fw-updates.example/firmware";

    /**
     * Bare file names for local copies; each of the launcher, media app and settings APKs has a
     * matching version file.
     */
    public static final String LAUNCHER_VERSION_CODE_TARGET_FILE = "HOPHOPLauncher.apk.version";
    public static final String LAUNCHER_APK_TARGET_FILE = "HOPHOPLauncher.apk";
    public static final String MEDIAAPP_APK_TARGET_FILE = "HOPHOP_stb.apk";
    public static final String MEDIAAPP_VERSION_CODE_TARGET_FILE = "HOPHOP_std.apk.version";
    public static final String SETTINGS_APK_TARGET_FILE = "HOPHOPSettings.apk";
    public static final String SETTINGS_VERSION_CODE_TARGET_FILE = "HOPHOPSettings.apk.version";

    /**
     * Remote paths start with a slash, unlike the local target file names above.
     */
    public static final String LAUNCHER_VERSION_CODE_URL = "/HOPHOPLauncher.apk.version";
    public static final String SETTINGS_VERSION_CODE_URL = "/HOPHOPSettings.apk.version";
    public static final String MEDIAAPP_VERSION_CODE_URL = "/HOPHOP_stb.apk.version";

    /**
     * One minimum-supported-version path per app, each naming a plain-text file.
     */
    public static final String LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL = "/HOPHOPLauncher_min_supported_version_code.txt";
    public static final String MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL = "/HOPHOP_stb_min_supported_version_code.txt";
    public static final String SETTINGS_MIN_SUPPORTED_VERSION_CODE_URL = "/HOPHOPSettings_min_supported_version_code.txt";

    /**
     * Holds the name of a DER-format key file, not the key bytes themselves.
     */
    public static final String SIGNATURE_PUBLIC_KEY = "hophop_public.der";
}
