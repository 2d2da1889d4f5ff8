package tv.sybedor.mediaapp_launcher;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;

import tv.sybedor.mediaapp_launcher.common.interfaces.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;

/**
 * What GSUpdater and AppManagerUpdater share: a check runs off the calling thread, reads a signed
 * description, may download an APK and check its md5, and emits whether the APK is ready.
 */
public abstract class SignedApkUpdater {
    private final String tag;
    protected final Context context;
    protected final IAssetLoader assetLoader;
    protected final IBaseLoader baseLoader;
    // Starts at false so a blocking read never waits for the first check.
    protected final BehaviorSubject<Boolean> readySubj = BehaviorSubject.createDefault(false);
    private boolean isChecking;

    protected SignedApkUpdater(String tag, Context context, IAssetLoader assetLoader, IBaseLoader baseLoader) {
        this.tag = tag;
        this.context = context;
        this.assetLoader = assetLoader;
        this.baseLoader = baseLoader;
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

    /**
     * One check.
     *
     * @return whether the APK is downloaded and md5-checked
     */
    protected abstract boolean update();

    /**
     * Keeps apk when it already has md5; otherwise downloads url into it and checks again, a
     * wrong download being deleted.
     *
     * @return whether apk holds the file with md5
     */
    protected boolean loadApk(File apk, String url, String md5) {
        if (isMd5Valid(apk, md5)) {
            return true;
        }
        byte[] data = baseLoader.loadData(url);
        if (Utils.isEmpty(data)) {
            log("can't download " + url);
            return false;
        }
        FileUtilities.saveFile(apk, data);
        if (!isMd5Valid(apk, md5)) {
            log("wrong md5 of " + url);
            FileUtilities.deleteFile(apk);
            return false;
        }
        return true;
    }

    private boolean isMd5Valid(File file, String md5) {
        return file.exists() && md5.equalsIgnoreCase(FileUtilities.calculateMd5Hex(context, file.getName(), file.getParentFile()));
    }

    protected void log(String message) {
        ScreenLog.message(tag, message);
    }
}
