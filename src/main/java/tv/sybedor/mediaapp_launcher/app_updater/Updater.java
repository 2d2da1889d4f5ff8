/*
 * Checks a server for a newer APK, downloads it into app-private files and reports the outcome
 * through RxJava subjects. Callers set the URLs and file names, call prepare() to read the stored
 * version file, then call checkUpdate(), which starts a CheckUpdate AsyncTask. In the background
 * the task may fetch a minimum supported version code, then fetches a signed version file, checks
 * it against a bundled public key and compares it with the stored and installed versions. It then
 * downloads the APK into a ".tmp" file, resuming with an HTTP Range request when possible, and
 * checks its size and MD5. On NEW_VERSION, onPostExecute renames the temp files onto their targets
 * on the UI thread; state shared between threads is guarded by synchronizing on the Updater
 * instance.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchProviderException;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;
import tv.sybedor.signature_tool.SignatureChecker;

public class Updater {
    /**
     * Result codes emitted on getResult() and stored in mResult. UNCHECKED is only the initial
     * value and the value sent by resetResult(); the others are returned by
     * CheckUpdate.doInBackground. NEWER_VERSION_INSTALLED is also returned when the server version
     * merely equals the installed one.
     */
    public static class UpdateResult {
        public static final int UNCHECKED = 0;
        public static final int SAME_VERSION = 1;
        public static final int NEW_VERSION = 2;
        public static final int INTERNET_FAILURE = 3;
        public static final int NEWER_VERSION_INSTALLED = 4;
        public static final int SIGNATURE_FAILURE = 5;
    }

    private static final String UPDATER = "Updater";
    /**
     * Placeholder inside mApkUrl that is replaced with the APK file name read from the server's
     * version file. For example, ".../%APK_FILE%" with the name "app-5.apk" becomes
     * ".../app-5.apk" before query parameters are added.
     */
    public static final String APK_FILE_NAME_PARAMETER = "%APK_FILE%";

    /**
     * Asset opened through the AssetManager; its bytes are passed as the public key when verifying
     * the version file's signature.
     */
    private static final String PUBLIC_KEY = "hophop_public.der";

    private String mName = "";
    private String mPackage = "";
    /**
     * When true, a check first has to load the minimum supported version code; if that value
     * cannot be loaded or parsed, the check ends with INTERNET_FAILURE.
     */
    private boolean mCheckMinSupportedVersionCode = true;
    private String mMinSupportedVersionCodeUrl;

    private String mApkUrl;
    private String mApkTargetFile;
    private String mApkTmpFile;

    private String mVersionCodeUrl;
    private String mVersionCodeTargetFile;
    private String mVersionCodeTmpFile;

    /**
     * Used to resolve names in the app's private files directory (openFileInput,
     * getFileStreamPath) and to open assets.
     */
    Context mContext;

    /**
     * mState and mIsFinishing are read and written inside synchronized blocks on this Updater,
     * because the UI thread polls them while the task runs.
     */
    private int mState = State.IDLE;
    private boolean mIsFinishing = false;
    /**
     * Progress counters: mTotalBytes is the expected full APK size, mSavedBytes is the part
     * already in the temp file from an earlier run, and mLoadedBytes is the count the listener
     * reports for the current transfer.
     */
    private int mTotalBytes = 0;
    private int mSavedBytes = 0;
    private int mLoadedBytes = 0;

    /**
     * -1 until a load succeeds; a failed parse leaves the previous value in place, because
     * parseInt throws before the assignment.
     */
    private int mMinSupportedVersionCode = -1;

    /**
     * Null until prepare() runs, so prepare() must be called before checkUpdate() or any accessor
     * that reads the current version.
     */
    private VersionFile mCurrentVersionFile = null;
    /**
     * -1 disables the comparison against the installed version during a check.
     */
    private int mInstalledVersionCode = -1;

    /**
     * The BehaviorSubject replays the latest result to late subscribers, while the progress
     * PublishSubject only reaches subscribers that are present when a value is sent.
     */
    private final BehaviorSubject<Integer> mResultSubj;
    private final PublishSubject<Integer> mProgressSubj;

    private int mResult = UpdateResult.UNCHECKED;
    private final SignatureChecker mSignatureChecker;

    public Updater(final Context ctx) {
        mContext = ctx;
        mResultSubj = BehaviorSubject.create();
        mProgressSubj = PublishSubject.create();
        // The message callback given to the checker does nothing with the messages it receives.
        mSignatureChecker = new SignatureChecker(m -> {});
    }

    public void setName(final String name) {
        mName = name;
    }

    public void setUpdatedPackage(final String pack) {
        mPackage = pack;
    }

    public void setCheckMinSupportedVersionCode(final boolean ch) {
        mCheckMinSupportedVersionCode = ch;
    }

    public void setMinSupportedVersionCodeUrl(final String minSupportedVersionCodeUrl) {
        mMinSupportedVersionCodeUrl = minSupportedVersionCodeUrl;

    }

    public void setApkUrl(final String apkUrl) {
        mApkUrl = apkUrl;
    }

    public void setApkTargetFile(final String apkTargetFile) {
        mApkTargetFile = apkTargetFile;
        // The temp name is the target name with ".tmp" appended, for example "app.apk" becomes
        // "app.apk.tmp". Downloads go to the temp file, which is renamed onto the target only
        // after a successful check.
        mApkTmpFile = mApkTargetFile + ".tmp";
    }

    public void setVersionCodeUrl(final String versionCodeUrl) {
        mVersionCodeUrl = versionCodeUrl;
    }

    public void setVersionCodeTargetFile(final String versionCodeTargetFile) {
        mVersionCodeTargetFile = versionCodeTargetFile;
        // Same naming scheme as the APK: the verified server file is written to this temp path
        // first and only replaces the target on NEW_VERSION.
        mVersionCodeTmpFile = mVersionCodeTargetFile + ".tmp";
    }

    /**
     * A missing or unreadable target file gives a VersionFile with versionCode -1, so the first
     * check treats everything on the server as new.
     */
    public void prepare() {
        mCurrentVersionFile = loadVersionFile(mVersionCodeTargetFile);
        mState = State.IDLE;
    }

    public void setInstalledVersionCode(final int versionCode) {
        mInstalledVersionCode = versionCode;
    }

    /**
     * Sends UNCHECKED to subscribers without changing mResult, so result() still returns the last
     * finished check.
     */
    public void resetResult() {
        mResultSubj.onNext(UpdateResult.UNCHECKED);
    }

    public Observable<Integer> getResult() {
        return mResultSubj;
    }

    public Observable<Integer> getProgress() {
        return mProgressSubj;
    }

    public int result() {
        return mResult;
    }

    /**
     * Returns false without starting anything when the configuration condition below matches or a
     * check is already running; true means a task was launched. The counters are reset first so
     * getLoadedPercent() starts at zero.
     */
    public boolean checkUpdate() {
        // Skipped when the application config flag is set, the native package is not the default
        // app, and this updater's name equals the name returned by MediaAppUpdaterHelper.
        if (ApplicationConfig.isSmotreshka() && !DefaultAppUpdater.IsNativePackageDefaultApp() && mName.equals(MediaAppUpdaterHelper.getUpdaterName())) {
            return false;
        }

        synchronized (this) {
            if (mState == State.CHECKING) {
                return false;
            }
        }

        mTotalBytes = 0;
        mSavedBytes = 0;
        mLoadedBytes = 0;
        mState = State.CHECKING;

        // doInBackground runs off the UI thread; onPostExecute runs on the UI thread and is the
        // only place that sets mState back to IDLE.
        new CheckUpdate(this).execute();

        return true;
    }

    public boolean isChecking() {
        synchronized (this) {
            return mState == State.CHECKING;
        }
    }

    public boolean isFinishing() {
        synchronized (this) {
            return mIsFinishing;
        }
    }

    /**
     * Example: 400 bytes were kept from an earlier run and the server sends 600 more, so the total
     * is 1000; after 300 new bytes the result is 100 * (300 + 400) / 1000 = 70.
     */
    public float getLoadedPercent() {
        synchronized (this) {
            if (mTotalBytes == 0) {
                return 0f;
            }

            return 100.0f * ((float) (mLoadedBytes + mSavedBytes) / (float) mTotalBytes);
        }
    }

    public boolean hasCurrentVersion() {
        synchronized (this) {
            return mCurrentVersionFile.versionCode() != -1;
        }
    }

    public int currentVersionCode() {
        synchronized (this) {
            return mCurrentVersionFile.versionCode();
        }
    }

    public String currentVersionName() {
        synchronized (this) {
            return mCurrentVersionFile.versionName();
        }
    }

    public boolean hasMinSupportedVersionCode() {
        return mMinSupportedVersionCode != -1;
    }

    public int minSupportedVersionCode() {
        return mMinSupportedVersionCode;
    }

    /**
     * Compares against the loaded version file. For example, a minimum of 12 with a current code
     * of 12 counts as forced, and a current code of 13 does not.
     */
    public boolean isForcedUpdate() {
        return minSupportedVersionCode() >= currentVersionCode();
    }

    /**
     * Parsed form of a version file: version code, APK file name, version name and APK MD5. A new
     * instance holds -1 and empty strings, the same values loadVersionFile returns for a missing
     * file.
     */
    private static class VersionFile {
        private int mVersionCode = -1;
        private String mApkFileName = "";
        private String mVersionName = "";
        private String mApkFileMd5 = "";

        public VersionFile() {
        }

        public void setVersionCode(final int versionCode) {
            mVersionCode = versionCode;
        }

        public int versionCode() {
            return mVersionCode;
        }

        public void setApkFileName(final String apkFileName) {
            mApkFileName = apkFileName;
        }

        public String apkFileName() {
            return mApkFileName;
        }

        public void setVersionName(final String versionName) {
            mVersionName = versionName;
        }

        public String versionName() {
            return mVersionName;
        }

        public String apkFileMd5() {
            return mApkFileMd5;
        }

        public void setApkFileMd5(final String apkFileMd5) {
            mApkFileMd5 = apkFileMd5;
        }

        /**
         * True only when all four fields match exactly, using case-sensitive string equality.
         */
        public boolean cmp(final int versionCode, final String apkFileName, final String versionName, final String apkFileMd5) {
            if (mVersionCode != versionCode) {
                return false;
            }
            if (!mApkFileName.equals(apkFileName)) {
                return false;
            }
            if (!mVersionName.equals(versionName)) {
                return false;
            }
            if (!mApkFileMd5.equals(apkFileMd5)) {
                return false;
            }

            return true;
        }

        /**
         * The file names must match. The MD5 values are compared only when both are non-empty, so
         * a missing MD5 on either side still counts as the same file.
         */
        public boolean sameApkFile(final VersionFile vf) {
            if (!mApkFileName.equals(vf.apkFileName())) {
                return false;
            }

            if (!mApkFileMd5.isEmpty() && !vf.apkFileMd5().isEmpty()) {
                if (!mApkFileMd5.equals(vf.apkFileMd5())) {
                    return false;
                }
            }

            return true;
        }

        public boolean cmp(final VersionFile vf) {
            return cmp(vf.versionCode(), vf.apkFileName(), vf.versionName(), vf.apkFileMd5());
        }

        /**
         * Restores the same defaults a new instance starts with.
         */
        public void clear() {
            mVersionCode = -1;
            mApkFileName = "";
            mVersionName = "";
            mApkFileMd5 = "";
        }
    }

    private static class State {
        private static final int IDLE = 1;
        private static final int CHECKING = 2;
    }

    /**
     * Runs one update check. It also serves as the byte listener for the APK write, and mUpdater
     * is the outer Updater, used as the same lock the public accessors take.
     */
    private class CheckUpdate extends AsyncTask<String, String, Integer> implements FileUtilities.BytesLoadedListener {
        private final Updater mUpdater;

        public CheckUpdate(final Updater updater) {
            mUpdater = updater;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(final String... params) {
            final String uln = Utils.getUpdaterLogName(mName);
            ScreenLog.message(UPDATER, uln + String.format("Started update check at %d...", Calendar.getInstance().getTimeInMillis() / 1000L));

            // One client is used for every request in this check, and each return path closes it
            // before returning.
            final AndroidHttpClient client = AndroidHttpClient.newInstance("examplevendor:android_stb_launcher");

            // Starts out true so that, when the minimum version check is disabled, the guard below
            // lets the check continue.
            boolean minSupportedVersionCodeWasLoaded = true;
            if (mCheckMinSupportedVersionCode) {
                minSupportedVersionCodeWasLoaded = false;
                try {
                    final String minSupportedVersionCodeUrl = UrlQueryParameters.addQuery(mMinSupportedVersionCodeUrl);

                    final HttpGet get = new HttpGet(minSupportedVersionCodeUrl);
                    final HttpResponse response = client.execute(get);
                    if (response.getStatusLine().getStatusCode() != 200) {
                        ScreenLog.message(UPDATER, uln + String.format("Failed to download: %s", minSupportedVersionCodeUrl));
                        client.close();
                        return UpdateResult.INTERNET_FAILURE;
                    }

                    final InputStream inputStream = response.getEntity().getContent();
                    final String s = FileUtilities.inputStreamToString(inputStream);
                    // An empty body, or one that does not parse as an integer after trimming,
                    // leaves the flag false, so the guard below returns INTERNET_FAILURE.
                    if (!s.isEmpty()) {
                        try {
                            final int oldMinSupportedVersionCode = mMinSupportedVersionCode;
                            mMinSupportedVersionCode = Integer.parseInt(s.trim());
                            if (oldMinSupportedVersionCode != mMinSupportedVersionCode) {
                                ScreenLog.message(UPDATER, uln + String.format("New min supported versionCode: %d", mMinSupportedVersionCode));
                            }
                            minSupportedVersionCodeWasLoaded = true;
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (final Exception e) {
                    ScreenLog.message(UPDATER, uln + String.format("Something is wrong: %s", e.getMessage()));
                    client.close();
                    return UpdateResult.INTERNET_FAILURE;
                }
            }

            if (!minSupportedVersionCodeWasLoaded) {
                client.close();
                return UpdateResult.INTERNET_FAILURE;
            }

            // Read before the new server file overwrites the temp path, so it still describes the
            // partial APK left by an earlier interrupted run. It is used later to decide whether
            // to resume.
            final VersionFile tmpVersionFile = loadVersionFile(mVersionCodeTmpFile);
            final VersionFile versionFileFromServer;

            try {
                // The signature is fetched from the version URL with ".sig" appended, before the
                // version file itself; a non-200 reply aborts the check.
                final String versionCodeUrlSig = UrlQueryParameters.addQuery(mVersionCodeUrl + ".sig");
                final HttpGet versionGetSig = new HttpGet(versionCodeUrlSig);
                final HttpResponse responseSig = client.execute(versionGetSig);
                if (responseSig.getStatusLine().getStatusCode() != 200) {
                    ScreenLog.message(UPDATER, uln + String.format("Failed to download: %s", versionCodeUrlSig));
                    client.close();
                    return UpdateResult.INTERNET_FAILURE;
                }

                final byte[] responseSigBytes = FileUtilities.inputStreamToBytes(responseSig.getEntity().getContent());

                final String versionCodeUrl = UrlQueryParameters.addQuery(mVersionCodeUrl);
                final HttpGet versionGet = new HttpGet(versionCodeUrl);

                final HttpResponse response = client.execute(versionGet);
                if (response.getStatusLine().getStatusCode() != 200) {
                    ScreenLog.message(UPDATER, String.format(uln + "Failed to download: %s", versionCodeUrl));
                    client.close();
                    return UpdateResult.INTERNET_FAILURE;
                }

                final byte[] responseBytes = FileUtilities.inputStreamToBytes(response.getEntity().getContent());
                final byte[] pubKeyBytes = FileUtilities.inputStreamToBytes(mContext.getAssets().open(PUBLIC_KEY));
                boolean signatureIsValid = false;

                try {
                    // The signature is checked over the exact downloaded bytes. A
                    // NoSuchProviderException leaves the flag false and leads to
                    // SIGNATURE_FAILURE, while any other exception reaches the outer catch and
                    // leads to INTERNET_FAILURE.
                    signatureIsValid = mSignatureChecker.verifySignature(responseBytes, pubKeyBytes, responseSigBytes);
                } catch (final NoSuchProviderException ex) {
                    ScreenLog.message(UPDATER, uln + "Verify error: " + ex);
                }

                if (!signatureIsValid) {
                    ScreenLog.message(UPDATER, uln + "Signature is not valid");
                    client.close();
                    return UpdateResult.SIGNATURE_FAILURE;
                }

                ScreenLog.message(UPDATER, uln + "Signature is valid");
                // Only bytes that passed verification are written to the temp version file, and
                // they are parsed back from that file rather than from memory.
                final InputStream inputStream = new ByteArrayInputStream(responseBytes);
                if (!FileUtilities.inputStreamToFile(mContext, inputStream, mVersionCodeTmpFile, true, null, null)) {
                    ScreenLog.message(UPDATER, String.format(uln + "Failed to download or write: %s", versionCodeUrl));
                    client.close();
                    return UpdateResult.INTERNET_FAILURE;
                }

                versionFileFromServer = loadVersionFile(mVersionCodeTmpFile);
                // -1 means no usable first line, that is, no integer version code, so the server
                // file is rejected.
                if (versionFileFromServer.versionCode() == -1) {
                    client.close();
                    return UpdateResult.INTERNET_FAILURE;
                }
            } catch (final Exception e) {
                ScreenLog.message(UPDATER, uln + String.format("Something is wrong: %s", e.getMessage()));
                client.close();
                return UpdateResult.INTERNET_FAILURE;
            }

            // Example: with 15 installed, a server code of 15 or lower ends the check here before
            // anything else is compared or downloaded.
            if (mInstalledVersionCode != -1) {
                if (versionFileFromServer.versionCode() <= mInstalledVersionCode) {
                    ScreenLog.message(UPDATER, uln + "Version on server is older or the same that installed");
                    client.close();
                    return UpdateResult.NEWER_VERSION_INSTALLED;
                }
            }

            ScreenLog.message(UPDATER, "versionFileFromServer: " + versionFileFromServer);
            ScreenLog.message(UPDATER, "mCurrentVersionFile: " + mCurrentVersionFile);

            // A server file identical to the stored one needs no download. The temp version file
            // written above stays on disk.
            if (versionFileFromServer.cmp(mCurrentVersionFile)) {
                ScreenLog.message(UPDATER, uln + "Same version, nothing to do");
                client.close();
                return UpdateResult.SAME_VERSION;
            }

            // The APK is downloaded when the file name differs or when both MD5 values are known
            // and differ. If only the server gives an MD5, the existing target APK is hashed to
            // decide.
            boolean needDownloadApk = false;
            if (!mCurrentVersionFile.sameApkFile(versionFileFromServer)) {
                needDownloadApk = true;
            } else {
                if (mCurrentVersionFile.apkFileMd5().isEmpty() && !versionFileFromServer.apkFileMd5().isEmpty()) {
                    final String currentApkFileMd5 = FileUtilities.calculateMd5Hex(mContext, mApkTargetFile, null);
                    if (!currentApkFileMd5.equals(versionFileFromServer.apkFileMd5())) {
                        needDownloadApk = true;
                    }
                }
            }

            if (needDownloadApk) {
                final String apkFileName = versionFileFromServer.apkFileName();
                final String apkFileUrl = UrlQueryParameters.addQuery(mApkUrl.replace(APK_FILE_NAME_PARAMETER, apkFileName));

                int desiredSizeBytes = -1;
                int initialResumeSize = -1;

                ScreenLog.message(UPDATER, String.format(uln + "Loading new apk: %s", apkFileUrl));
                // check resume
                if (versionFileFromServer.cmp(tmpVersionFile)) {
                    initialResumeSize = FileUtilities.fileSize(mContext, mApkTmpFile);
                }

                try {
                    final HttpGet get = new HttpGet(apkFileUrl);
                    if (initialResumeSize != -1) {
                        ScreenLog.message(UPDATER, uln + String.format("Continuing download from %d bytes", initialResumeSize));
                        // A request of the form "bytes=N-" asks for everything from offset N, so
                        // 400 bytes on disk give "bytes=400-".
                        get.addHeader("Range", String.format("bytes=%d-", initialResumeSize));
                    }

                    HttpResponse response = client.execute(get);
                    boolean tmpFileAlreadyComplete = false;

                    if (initialResumeSize != -1) {
                        // Any status other than 206 (partial content) or 416 means the range was
                        // not honoured. The whole file is requested again and initialResumeSize is
                        // reset, so the temp file is rewritten and progress counts from zero.
                        if (!(response.getStatusLine().getStatusCode() == 206 || response.getStatusLine().getStatusCode() == 416)) {
                            ScreenLog.message(UPDATER, uln + "Range is not supported, downloading whole file");
                            initialResumeSize = -1;
                            final HttpGet getAll = new HttpGet(apkFileUrl);
                            response = client.execute(getAll);
                            if (response.getStatusLine().getStatusCode() != 200) {
                                ScreenLog.message(UPDATER, String.format(uln + "Failed to download: %s", apkFileUrl));
                                client.close();
                                return UpdateResult.INTERNET_FAILURE;
                            }
                        }

                        // 416: the requested range lies past the end, so the temp file is already complete
                        if (response.getStatusLine().getStatusCode() == 416) {
                            tmpFileAlreadyComplete = true;
                        }
                    } else {
                        if (response.getStatusLine().getStatusCode() != 200) {
                            ScreenLog.message(UPDATER, String.format(uln + "Failed to download: %s", apkFileUrl));
                            client.close();
                            return UpdateResult.INTERNET_FAILURE;
                        }
                    }

                    // When the temp file is already complete nothing is written and
                    // desiredSizeBytes stays -1, so the size check is skipped but the MD5 check
                    // still runs.
                    if (!tmpFileAlreadyComplete) {
                        final HttpEntity body = response.getEntity();

                        final boolean deleteFile;
                        // Set under the lock because getLoadedPercent() reads these fields from
                        // the UI thread.
                        synchronized (mUpdater) {
                            mSavedBytes = 0;
                            if (initialResumeSize != -1) {
                                mSavedBytes = initialResumeSize;
                            }
                            // Example: resuming at 400 with a Content-Length of 600 gives a total
                            // and a desired size of 1000. An unknown length (negative) leaves the
                            // total at the saved bytes and skips the size check.
                            if (body.getContentLength() >= 0) {
                                mTotalBytes = (int) body.getContentLength() + mSavedBytes;
                            } else {
                                mTotalBytes = mSavedBytes;
                            }
                            if (body.getContentLength() >= 0) {
                                desiredSizeBytes = mTotalBytes;
                            }
                            // A fresh download starts the temp file over, while a resumed one
                            // keeps the bytes already saved.
                            deleteFile = (initialResumeSize == -1);
                        }

                        // Passing this as the listener makes OnBytesLoaded update mLoadedBytes and
                        // emit progress while the body is written.
                        if (!FileUtilities.inputStreamToFile(mContext, body.getContent(), mApkTmpFile, deleteFile, null, this)) {
                            ScreenLog.message(UPDATER, String.format(uln + "Failed to download or write: %s", apkFileUrl));
                            client.close();
                            return UpdateResult.INTERNET_FAILURE;
                        }

                        if (initialResumeSize != -1) {
                            final int apkFileSize = FileUtilities.fileSize(mContext, mApkTmpFile);
                            ScreenLog.message(UPDATER, String.format(uln + "Loaded apk file with resumed download and it's size: %d", apkFileSize));
                        }
                    }
                } catch (final Exception e) {
                    ScreenLog.message(UPDATER, uln + String.format("Something is wrong: %s", e.getMessage()));
                    client.close();
                    return UpdateResult.INTERNET_FAILURE;
                }

                // Compares the bytes on disk with the size derived from Content-Length plus the
                // resumed offset; a mismatch fails the check and leaves the temp file on disk.
                if (desiredSizeBytes != -1) {
                    final int tmpFileSize = FileUtilities.fileSize(mContext, mApkTmpFile);
                    if (tmpFileSize != desiredSizeBytes) {
                        ScreenLog.message(UPDATER, String.format(uln + "Wrong file size, desired: %d, actual: %d", desiredSizeBytes, tmpFileSize));
                        client.close();
                        return UpdateResult.INTERNET_FAILURE;
                    }
                }

                // The finished temp APK must hash to the server's MD5. On a mismatch the temp file
                // is deleted, so the next check cannot resume from bad data.
                final String currentApkFileMd5 = FileUtilities.calculateMd5Hex(mContext, mApkTmpFile, null);
                ScreenLog.message(UPDATER, "currentApkFileMd5: " + currentApkFileMd5);
                ScreenLog.message(UPDATER, "versionFileFromServer.apkFileMd5( ): " + versionFileFromServer.apkFileMd5());
                if (!currentApkFileMd5.equals(versionFileFromServer.apkFileMd5())) {
                    FileUtilities.deleteFile(mContext, mApkTmpFile);
                    ScreenLog.message(UPDATER, uln + "Wrong md5 check sum for apk file");
                    client.close();
                    return UpdateResult.INTERNET_FAILURE;
                }
            }

            client.close();
            // Both new files are still under their temp names here; onPostExecute moves them into
            // place.
            return UpdateResult.NEW_VERSION;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Stored before any branch, so result() reflects every outcome, including failures.
            mResult = result;

            final String uln = Utils.getUpdaterLogName(mName);

            ScreenLog.message(UPDATER, uln + "Update check finished");

            // For every outcome except NEW_VERSION, only the state is reset and the result
            // emitted; the temp files stay where they are.
            if (result != UpdateResult.NEW_VERSION) {
                synchronized (mUpdater) {
                    mState = State.IDLE;
                    mIsFinishing = false;
                }
                mResultSubj.onNext(result);
                return;
            }

            synchronized (mUpdater) {
                // Stays true while the files are swapped, so isFinishing() reports the swap to
                // callers polling from elsewhere.
                mIsFinishing = true;
            }
            // The APK is moved before the version file, and the current version is reloaded from
            // the target path so it reflects the files as they now exist.
            renameFile(mApkTmpFile, mApkTargetFile);
            renameFile(mVersionCodeTmpFile, mVersionCodeTargetFile);
            final VersionFile newVersion = loadVersionFile(mVersionCodeTargetFile);
            final int versionCode = newVersion.versionCode();
            final String versionName = newVersion.versionName();
            synchronized (mUpdater) {
                mCurrentVersionFile = newVersion;
                mState = State.IDLE;
                mIsFinishing = false;
            }

            ScreenLog.message(UPDATER, String.format(uln + "Loaded new version, versionCode: %d, versionName: %s", versionCode, versionName));
            mResultSubj.onNext(result);
        }

        @Override
        public void OnBytesLoaded(final int bytes) {
            // bytes is the count for the current transfer. The percentage uses the same formula as
            // getLoadedPercent() and is truncated when cast to int, so 70.9 is sent as 70.
            mLoadedBytes = bytes;
            final float p = mTotalBytes == 0 ? 0.0f : (float) (mLoadedBytes + mSavedBytes) / (float) mTotalBytes * 100.0f;
            mProgressSubj.onNext((int) p);
        }

        /**
         * Both names are resolved inside the app's private files directory, so they are plain file
         * names rather than full paths.
         */
        private void renameFile(final String sourcePath, final String targetPath) {
            final File sF = mContext.getFileStreamPath(sourcePath);
            final File tF = mContext.getFileStreamPath(targetPath);

            sF.renameTo(tF);
        }
    }

    /**
     * Lines that are empty or start with "//" or "#" are skipped. The next four lines are, in
     * order, the version code, APK file name, version name and MD5, and reading stops after the
     * MD5. For example, "12", "app-12.apk", "1.2" and a hex digest give code 12. A missing file or
     * a read error leaves the defaults.
     */
    private VersionFile loadVersionFile(final String filePath) {
        int versionCode = -1;
        String apkFileName = "";
        String versionName = "";
        String apkFileMd5 = "";

        final VersionFile versionFile = new VersionFile();

        FileInputStream fis = null;
        try {
            fis = mContext.openFileInput(filePath);
            final InputStreamReader isr = new InputStreamReader(fis);
            final BufferedReader br = new BufferedReader(isr);

            try {
                String line;
                int entity = 0;

                while ((line = br.readLine()) != null) {
                    if (line.startsWith("//") || line.startsWith("#") || line.isEmpty()) {
                        continue;
                    }

                    if (entity == 0) {
                        try {
                            // The line is not trimmed first, so " 12" fails to parse. The code
                            // then stays -1 while the slot counter still advances to the file
                            // name.
                            versionCode = Integer.parseInt(line);
                        } catch (final Exception ge) {
                            ge.printStackTrace();
                        }
                    } else if (entity == 1) {
                        apkFileName = line.trim();
                    } else if (entity == 2) {
                        versionName = line.trim();
                    } else if (entity == 3) {
                        apkFileMd5 = line.trim();
                        break;
                    }

                    entity += 1;
                }
            } finally {
                br.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        versionFile.setVersionCode(versionCode);
        versionFile.setApkFileName(apkFileName);
        versionFile.setVersionName(versionName);
        versionFile.setApkFileMd5(apkFileMd5);

        return versionFile;
    }

    public String getApkTargetFile() {
        return mApkTargetFile;
    }

    /**
     * Resolved in the same private files directory that renameFile uses for the target.
     */
    public File getPathToApkTargetFile() {
        return mContext.getFileStreamPath(mApkTargetFile);
    }

    @Override
    public String toString() {
        // VersionFile does not override toString, so mCurrentVersionFile here, and in the check's
        // log lines, appears in the default Object form.
        return "Updater{" +
                "mName='" + mName + '\'' +
                ", mPackage='" + mPackage + '\'' +
                ", mCheckMinSupportedVersionCode=" + mCheckMinSupportedVersionCode +
                ", mMinSupportedVersionCodeUrl='" + mMinSupportedVersionCodeUrl + '\'' +
                ", mApkUrl='" + mApkUrl + '\'' +
                ", mApkTargetFile='" + mApkTargetFile + '\'' +
                ", mApkTmpFile='" + mApkTmpFile + '\'' +
                ", mVersionCodeUrl='" + mVersionCodeUrl + '\'' +
                ", mVersionCodeTargetFile='" + mVersionCodeTargetFile + '\'' +
                ", mVersionCodeTmpFile='" + mVersionCodeTmpFile + '\'' +
                ", mState=" + mState +
                ", mIsFinishing=" + mIsFinishing +
                ", mTotalBytes=" + mTotalBytes +
                ", mSavedBytes=" + mSavedBytes +
                ", mLoadedBytes=" + mLoadedBytes +
                ", mMinSupportedVersionCode=" + mMinSupportedVersionCode +
                ", mCurrentVersionFile=" + mCurrentVersionFile +
                ", mInstalledVersionCode=" + mInstalledVersionCode +
                '}';
    }
}
