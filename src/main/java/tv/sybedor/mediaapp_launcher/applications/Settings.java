/*
 * Holds the remote addresses and local file locations for an app filter file, its signature file
 * and an enabled-apps file, along with a public key and fixed retry and timeout values. Everything
 * is set once in the constructor or by constants, so the getters only read.
 */
package tv.sybedor.mediaapp_launcher.applications;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class Settings {
    /**
     * 30 seconds, so getTimeoutMs returns 30000.
     */
    private final static long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);
    private static final int ATTEMPTS_TO_UPDATE = 3;
    private static final String APP_FILTER_FILE_NAME = "app_filter.json";
    private static final String ENABLED_APPS_FILE_NAME = "enabled_apps.json";
    private static final String SIGNATURE_FILE_NAME = APP_FILTER_FILE_NAME + ".sig";

    private final String appFilterUrl;
    private final String signatureUrl;
    private final File rootFolder;
    private final String publicKey;

    public Settings(final String urlBase, final File rootFolder, final String publicKey) {
        // For a base "base", the filter URL is "base/app_filter/app_filter.json" and the signature
        // URL adds ".sig". The local signature name uses the same suffix.
        appFilterUrl = urlBase + "/app_filter/" + APP_FILTER_FILE_NAME;
        signatureUrl = appFilterUrl + ".sig";
        this.rootFolder = rootFolder;
        this.publicKey = publicKey;
    }

    /**
     * Builds a new path object on each call without touching the disk, so the file may not exist.
     */
    public File getAppFilterFile() {
        return new File(rootFolder, APP_FILTER_FILE_NAME);
    }

    public File getSignatureFile() {
        return new File(rootFolder, SIGNATURE_FILE_NAME);
    }

    public File getEnabledAppsFile() {
        return new File(rootFolder, ENABLED_APPS_FILE_NAME);
    }

    public String getAppFilterUrl() {
        return appFilterUrl;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public long getTimeoutMs() {
        return TIMEOUT_MS;
    }

    public String getAppFilterFileName() {
        return APP_FILTER_FILE_NAME;
    }

    public int getAttemptsToUpdate() {
        return ATTEMPTS_TO_UPDATE;
    }
}
