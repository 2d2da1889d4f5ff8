package tv.sybedor.mediaapp_launcher.app_manager;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.SignatureCheckerHelper;
import tv.sybedor.mediaapp_launcher.common.interfaces.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.utils.PackageManagerUtils;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;

/**
 * Installs and removes packages as the signed update list on the server asks. The inspector picks
 * the item for this box; its APK is downloaded and md5-checked, and the updater reports that it is
 * ready so the launcher installs it without asking. Packages the list marks for deletion are
 * uninstalled during the check.
 */
public class AppManagerUpdater {
    private static final String TAG = "AppManagerUpdater";

    private final Context context;
    private final IAssetLoader assetLoader;
    private final IBaseLoader baseLoader;
    private final AppManagerUpdaterSettings settings;
    private final MacFilterLoader macFilterLoader;
    // Starts at false so a blocking read never waits for the first check.
    private final BehaviorSubject<Boolean> readySubj = BehaviorSubject.createDefault(false);
    private boolean isChecking;

    public AppManagerUpdater(Context context, IAssetLoader assetLoader, IBaseLoader baseLoader,
                             AppManagerUpdaterSettings settings, OkHttpClient okHttpClient) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.baseLoader = baseLoader;
        this.settings = settings;
        this.macFilterLoader = new MacFilterLoader(okHttpClient, "vendor:android_stb_launcher");
    }

    /**
     * Runs one check off the calling thread; a check already running is not restarted. Readiness
     * is emitted on isReadyToUpdate.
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

    public File getUpdateFile() {
        return settings.getUpdateFile();
    }

    /**
     * Called once the APK has been handed to the installer: the APK is dropped and the updater is
     * no longer ready. The next check decides again from the installed version.
     */
    public void resetUpdateState() {
        FileUtilities.deleteFile(settings.getUpdateFile());
        readySubj.onNext(false);
    }

    /**
     * @return whether the chosen APK is downloaded and md5-checked
     */
    private boolean update() {
        SignatureCheckerHelper helper = new SignatureCheckerHelper(assetLoader, baseLoader, settings, this::log);
        if (!helper.isSignatureValid()) {
            return false;
        }

        List<AppManagerUpdateItem> items = AppManagerUpdateFileParser.createFromJson(helper.getDownloadedData());
        AppManagerUpdateInspector inspector = new AppManagerUpdateInspector(
                new AppManagerLocalInfo(context), items, settings, macFilterLoader);
        Result result = inspector.check();
        log("update list: " + result);

        List<String> toDelete = inspector.getApplicationsToDelete();
        if (!toDelete.isEmpty()) {
            log("uninstalling " + toDelete);
            PackageManagerUtils.uninstallApps(context, toDelete);
        }

        if (result != Result.TRY_DOWNLOAD_APK && result != Result.DOWNLOAD_AGAIN) {
            return false;
        }

        AppManagerUpdateItem item = inspector.getSuitableItem();
        File apk = settings.getUpdateFile();
        // A changed request makes any earlier download useless; otherwise a complete one is kept.
        if (result == Result.DOWNLOAD_AGAIN) {
            FileUtilities.deleteFile(apk);
        }
        if (!isMd5Valid(apk, item.getMd5())) {
            byte[] data = baseLoader.loadData(settings.getBaseUrl() + "/" + item.getPathToApk());
            if (Utils.isEmpty(data)) {
                log("can't download " + item.getPathToApk());
                return false;
            }
            FileUtilities.saveFile(apk, data);
            if (!isMd5Valid(apk, item.getMd5())) {
                log("wrong md5 of " + item.getPathToApk());
                FileUtilities.deleteFile(apk);
                return false;
            }
        }
        log("ready to install " + item.getPackageId() + " " + item.getVersionCode());
        return true;
    }

    private boolean isMd5Valid(File file, String md5) {
        return file.exists() && md5.equalsIgnoreCase(FileUtilities.calculateMd5Hex(context, file.getName(), file.getParentFile()));
    }

    private void log(String message) {
        ScreenLog.message(TAG, message);
    }
}
