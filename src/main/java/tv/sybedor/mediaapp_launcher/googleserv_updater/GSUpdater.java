package tv.sybedor.mediaapp_launcher.googleserv_updater;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.SignatureCheckerHelper;
import tv.sybedor.mediaapp_launcher.common.interfaces.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;

/**
 * Keeps the Google services package up to date. The signed description on the server names the
 * version code, the APK file, its md5 and whether the update is forced. When that version is newer
 * than the installed one, the APK is downloaded into the files folder and md5-checked, and the
 * updater reports that it is ready.
 */
public class GSUpdater {
    private static final String TAG = "GSUpdater";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String JSON_VERSION_CODE = "version_code";
    private static final String JSON_FILE = "file";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_FORCED = "forced";

    private final Context context;
    private final IAssetLoader assetLoader;
    private final IBaseLoader baseLoader;
    private final GSUpdaterSettings settings;
    // Starts at false so a blocking read never waits for the first check.
    private final BehaviorSubject<Boolean> readySubj = BehaviorSubject.createDefault(false);
    private volatile boolean isForced;
    private boolean isChecking;

    public GSUpdater(Context context, IAssetLoader assetLoader, IBaseLoader baseLoader, GSUpdaterSettings settings) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.baseLoader = baseLoader;
        this.settings = settings;
    }

    /**
     * Runs one check off the calling thread; a check already running is not restarted. Its
     * outcome is emitted on isReadyToUpdate.
     */
    public void check() {
        synchronized (this) {
            if (isChecking) {
                return;
            }
            isChecking = true;
        }
        Schedulers.io().scheduleDirect(() -> {
            boolean isReady = false;
            try {
                isReady = update();
            } finally {
                synchronized (this) {
                    isChecking = false;
                }
                readySubj.onNext(isReady);
            }
        });
    }

    /** Emits the current readiness at once, then the outcome of every check. */
    public Observable<Boolean> isReadyToUpdate() {
        return readySubj;
    }

    public boolean isReadyToUpdateBlocking() {
        return readySubj.blockingFirst();
    }

    public boolean isForcedUpdate() {
        return isForced;
    }

    public File getGoogleServiceFile() {
        return settings.getGoogleServiceFile();
    }

    private boolean update() {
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

        // An APK already downloaded with the right md5 is kept.
        if (!isMd5Valid(apk, md5)) {
            byte[] data = baseLoader.loadData(settings.getBaseUrl() + "/" + fileName);
            if (Utils.isEmpty(data)) {
                log("can't download " + fileName);
                return false;
            }
            FileUtilities.saveFile(apk, data);
            if (!isMd5Valid(apk, md5)) {
                log("wrong md5 of " + fileName);
                FileUtilities.deleteFile(apk);
                return false;
            }
        }

        isForced = forced;
        log("ready to update to version " + versionCode + (forced ? " (forced)" : ""));
        return true;
    }

    private boolean isMd5Valid(File file, String md5) {
        return file.exists() && md5.equalsIgnoreCase(FileUtilities.calculateMd5Hex(context, file.getName(), file.getParentFile()));
    }

    private void log(String message) {
        ScreenLog.message(TAG, message);
    }
}
