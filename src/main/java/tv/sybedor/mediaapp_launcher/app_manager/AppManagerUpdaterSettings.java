package tv.sybedor.mediaapp_launcher.app_manager;

import java.io.File;

import tv.sybedor.mediaapp_launcher.IUpdaterSettings;

/**
 * Locations of the app manager: the signed update list, the APKs and the MAC filter files sit in
 * the "app_manager" folder under the base URL; the request record and the APK are kept in the
 * files folder.
 */
public class AppManagerUpdaterSettings implements IUpdaterSettings {
    private static final String FOLDER = "/app_manager";
    private static final String UPDATE_LIST_FILE_NAME = "app_manager.json";
    private static final String UPDATE_INFO_FILE_NAME = "app_manager_info.json";
    private static final String UPDATE_FILE_NAME = "app_manager.apk";

    private final String baseUrl;
    private final File filesDir;
    private final String publicKeyName;

    public AppManagerUpdaterSettings(String baseUrl, File filesDir, String publicKeyName) {
        this.baseUrl = baseUrl + FOLDER;
        this.filesDir = filesDir;
        this.publicKeyName = publicKeyName;
    }

    /** @return the folder URL that APK paths and MAC filter files are relative to */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** @return the record of the requested update (AppManagerUpdateInfo) */
    public File getUpdateInfoFile() {
        return new File(filesDir, UPDATE_INFO_FILE_NAME);
    }

    /** @return the downloaded APK */
    public File getUpdateFile() {
        return new File(filesDir, UPDATE_FILE_NAME);
    }

    @Override
    public String getPublicKeyName() {
        return publicKeyName;
    }

    @Override
    public String getVersionFileUrl() {
        return baseUrl + "/" + UPDATE_LIST_FILE_NAME;
    }
}
