package tv.sybedor.mediaapp_launcher.adb_checker;

import tv.sybedor.mediaapp_launcher.IUpdaterSettings;

/**
 * Locations of the ADB checker: its signed file and the MAC filter files it names sit in the
 * "adb" folder under the base URL.
 */
public class ADBCheckerSettings implements IUpdaterSettings {
    private static final String FOLDER = "/adb";
    private static final String FILE_NAME = "adb.json";

    private final String baseUrl;
    private final String publicKeyName;

    public ADBCheckerSettings(String baseUrl, String publicKeyName) {
        this.baseUrl = baseUrl + FOLDER;
        this.publicKeyName = publicKeyName;
    }

    /** @return the folder URL that the MAC filter files are relative to */
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getPublicKeyName() {
        return publicKeyName;
    }

    @Override
    public String getVersionFileUrl() {
        return baseUrl + "/" + FILE_NAME;
    }
}
