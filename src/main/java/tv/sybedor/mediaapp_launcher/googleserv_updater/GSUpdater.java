package tv.sybedor.mediaapp_launcher.googleserv_updater;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.SignedApkUpdater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.SignatureCheckerHelper;
import tv.sybedor.mediaapp_launcher.common.interfaces.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

/**
 * Keeps the Google services package up to date. The signed description on the server names the
 * version code, the APK file, its md5 and whether the update is forced. When that version is newer
 * than the installed one, the APK is downloaded into the files folder and md5-checked, and the
 * updater reports that it is ready.
 */
public class GSUpdater extends SignedApkUpdater {
    public static final String PACKAGE = "com.google.android.gms";
    private static final String JSON_VERSION_CODE = "version_code";
    private static final String JSON_FILE = "file";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_FORCED = "forced";

    private final GSUpdaterSettings settings;
    private volatile boolean isForced;
    private volatile int readyVersionCode;

    public GSUpdater(Context context, IAssetLoader assetLoader, IBaseLoader baseLoader, GSUpdaterSettings settings) {
        super("GSUpdater", context, assetLoader, baseLoader);
        this.settings = settings;
    }

    public boolean isForcedUpdate() {
        return isForced;
    }

    /** Version code of the APK made ready by the last check. */
    public int getReadyVersionCode() {
        return readyVersionCode;
    }

    public File getGoogleServiceFile() {
        return settings.getGoogleServiceFile();
    }

    @Override
    protected boolean update() {
        SignatureCheckerHelper helper = new SignatureCheckerHelper(assetLoader, baseLoader, settings, this::log);
        if (!helper.isSignatureValid()) {
            log("description signature is not valid");
            return false;
        }

        int versionCode;
        String fileName;
        String md5;
        boolean forced;
        try {
            JSONObject json = new JSONObject(new String(helper.getDownloadedData()));
            versionCode = json.getInt(JSON_VERSION_CODE);
            fileName = json.getString(JSON_FILE);
            md5 = json.getString(JSON_MD5);
            forced = json.optBoolean(JSON_FORCED, false);
        } catch (JSONException e) {
            log("can't parse description: " + e);
            return false;
        }

        File apk = settings.getGoogleServiceFile();
        InstalledApplication installed = InstalledApplicationsList.app(context, PACKAGE);
        int installedVersion = installed != null ? installed.versionCode() : -1;
        if (versionCode <= installedVersion) {
            log("installed version " + installedVersion + " is up to date");
            // A downloaded APK is no longer needed once its version is installed.
            FileUtilities.deleteFile(apk);
            return false;
        }

        if (!loadApk(apk, settings.getBaseUrl() + "/" + fileName, md5)) {
            return false;
        }

        isForced = forced;
        readyVersionCode = versionCode;
        log("ready to update to version " + versionCode + (forced ? " (forced)" : ""));
        return true;
    }
}
