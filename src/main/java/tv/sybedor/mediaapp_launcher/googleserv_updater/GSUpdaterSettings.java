package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.io.File;

import tv.sybedor.mediaapp_launcher.IUpdaterSettings;

/**
 * Locations of the Google services update: the signed description and the APKs sit in the
 * "google_services" folder under the base URL; the APK is saved into the files folder.
 */
public class GSUpdaterSettings implements IUpdaterSettings {
    private static final String FOLDER = "/google_services";
    private static final String VERSION_FILE_NAME = "google_services.json";
    private static final String APK_FILE_NAME = "google_services.apk";

    private final String baseUrl;
    private final File filesDir;
    private final String publicKeyName;

    public GSUpdaterSettings(String baseUrl, File filesDir, String publicKeyName) {
        this.baseUrl = baseUrl + FOLDER;
        this.filesDir = filesDir;
        this.publicKeyName = publicKeyName;
    }

    /** @return the folder URL that the description's file name is relative to */
    public String getBaseUrl() {
        return baseUrl;
    }

    public File getGoogleServiceFile() {
        return new File(filesDir, APK_FILE_NAME);
    }

    @Override
    public String getPublicKeyName() {
        return publicKeyName;
    }

    @Override
    public String getVersionFileUrl() {
        return baseUrl + "/" + VERSION_FILE_NAME;
    }
}
