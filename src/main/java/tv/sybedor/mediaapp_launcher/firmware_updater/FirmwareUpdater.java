/*
 * Checks a signed list of firmware updates against this device, downloads a matching image and
 * hands it to a platform-specific BoxUpdater for installation. checkUpdate starts a CheckUpdate
 * task on the thread pool. Its doInBackground verifies the signature, parses the list, matches the
 * device, applies the user-fraction and MAC filters, then downloads the firmware. Its
 * onPostExecute stores the outcome in mLastState, returns mState to idle and publishes the outcome
 * through the subject returned by getResult. The chosen update is described by a JSON file under
 * the app's files directory, which several methods reread on every call. Until some check has
 * returned READY_TO_UPDATE, mBoxUpdater stays null and startUpdate only logs.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareLoader;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareSignatureChecker;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesInspector;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesParser;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUserFractionChecker;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.Loader;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box213Updater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater.Box905W2Updater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxFromCacheUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxFromDataUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.TTK213L20170605Updater;
import tv.sybedor.signature_tool.SignatureChecker;

public class FirmwareUpdater {
	public static final String COMPONENT = "FirmwareUpdater";
    /**
     * Asset name read by getPublicKey, whose bytes are used to verify the signature of the
     * downloaded updates list.
     */
    private static final String PUBLIC_KEY = "hophop_public.der";
    /**
     * mState only moves between these two values, and only under the instance lock, so at most one
     * CheckUpdate runs at a time.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_CHECKING = 2;
    /**
     * Marks a device that cannot be updated or whose build string could not be parsed;
     * deleteFirmwareFileAfterUpdating treats it specially.
     */
    private static final int INVALID_FIRMWARE_VERSION = -1;
    /**
     * As a BehaviorSubject, it replays the latest check result to each new subscriber of
     * getResult.
     */
    private final BehaviorSubject<Result> resultSubj = BehaviorSubject.create();
    private final Context mContext;
    private String mName = "";
    private String mUpdateUrl = "";
    private String mFirmwareUpdatesUrl = "";
    private String mFirmwareSignatureUrl = "";
    private int mInstalledVersion = INVALID_FIRMWARE_VERSION;
    private int mState = STATE_IDLE;
    /**
     * Last progress value logged by CheckUpdate.OnBytesLoaded, used to log only jumps of more than
     * five points.
     */
    private float mPrevPrintedPercent = 0;
    private Result mLastState;
    /**
     * Volatile because doInBackground assigns it on a pool thread, while startUpdate and
     * startUpdateFromAskUpdate read it from other threads.
     */
    private volatile BoxUpdater mBoxUpdater;
    private final Loader mLoader;
    private final FirmwareUserFractionChecker mFirmwareUserFractionChecker;
    private final MacFilterLoader mMacFilterLoader;

    private MainActivity mActivity = null;

    public String mFirmwareInfoFilePath;

    public FirmwareUpdater(
            Context context,
            OkHttpClient httpClient,
            FirmwareUserFractionChecker firmwareUserFractionChecker) {
        this.mContext = context;
        this.mFirmwareUserFractionChecker = firmwareUserFractionChecker;

        mName = "FIRMWARE UPDATER";
        // Computed before prepare() runs at the end of the constructor, because
        // deleteFirmwareFileAfterUpdating compares it with the stored firmware version.
        mInstalledVersion = getInstalledFirmwareVersion();


        // The updates list URL and its signature URL are built from this base. The base itself is
        // also handed to MacChecker and FirmwareLoader.
        mUpdateUrl = "http://updates.example/firmware";
        mFirmwareUpdatesUrl = mUpdateUrl + "/firmware_updates_2.json";
        mFirmwareSignatureUrl = mFirmwareUpdatesUrl + ".sig";
        mFirmwareInfoFilePath = context.getFilesDir().getPath() + "/firmware_info.json";

        // Firmware list, signature and image downloads all go through this loader.
        mLoader = new Loader(httpClient, "vendor:android_stb_launcher");
        mLoader.setFirmwareLoaderListener(percent ->
                ScreenLog.message(FirmwareUpdater.COMPONENT, String.format("progress: %d", percent)));
        // Every URL the loader requests gets the shared query parameters appended. Free-space
        // reports from the loader are stored in the same UrlQueryParameters state.
        mLoader.setQueryDecorator(new Loader.QueryDecorator() {
            @Override
            public String addParameters(String url) {
                return UrlQueryParameters.addQuery(url);
            }

            @Override
            public void setFreeSpace(String value) {
                UrlQueryParameters.setStorageFreeSpace(value);
            }
        });
        // The MAC filter files are fetched through a second loader that shares the same HTTP
        // client and query decoration.
        mMacFilterLoader = new MacFilterLoader(httpClient, "vendor:android_stb_launcher");
        mMacFilterLoader.setQueryDecorator(new MacFilterLoader.QueryDecorator() {
            @Override
            public String addParameters(String url) {
                return UrlQueryParameters.addQuery(url);
            }

            @Override
            public void setFreeSpace(String value) {
                UrlQueryParameters.setStorageFreeSpace(value);
            }
        });
        // Set to NOT_READY so isReadyToUpdate reports false until the first check completes.
        mLastState = Result.NOT_READY;
        // Runs last because it needs mFirmwareInfoFilePath and mInstalledVersion. mActivity is
        // still null at this point, so any updater built during prepare gets the plain context.
        prepare();
    }

    public void setActivity(MainActivity activity) {
        this.mActivity = activity;
    }

    public Observable<Result> getResult() {
        return resultSubj;
    }

    /**
     * Maps the method string from the firmware info file to an updater. Null or empty strings
     * return null, as do unrecognised ones, which doInBackground reports as
     * UPDATE_METHOD_NOT_SUPPORTED.
     */
    private BoxUpdater createBoxUpdater(
            Context context,
            String method) {
        if (TextUtils.isEmpty(method)) {
            return null;
        }

        switch (method) {
            case UpdateMethods.BOX905W2:
                // Given the activity once setActivity has been called; otherwise the application
                // context is used.
                return mActivity == null ?
                        new Box905W2Updater(context) :
                        new Box905W2Updater(mActivity);
            case UpdateMethods.BOX313MA:
                return new BoxFromCacheUpdater(context);
            case UpdateMethods.BOX213:
                return new Box213Updater(context);
            case UpdateMethods.SHINYWE:
                return new BoxFromDataUpdater(context);
            case UpdateMethods.TTKBOX213L_20170605_HACK:
                return new TTK213L20170605Updater(context);
            case UpdateMethods.MEGAFON_VIDEOSTRONG:
                return new BoxFromCacheUpdater(context);
            case UpdateMethods.MEGAFON_Q5:
                // For this method, the updater is given a callback that removes .zip files from
                // /cache/tms_upgrade.
                BoxFromDataUpdater updater = new BoxFromDataUpdater(context);
                updater.setCallback(() -> {
                    FileUtilities.deleteFilesFromFolderByExtension(
                            "/cache/tms_upgrade",
                            ".zip");
                });
                return updater;
        }
        return null;
    }

    /**
     * Values here must match the method field of the entries in the updates list exactly, because
     * createBoxUpdater compares them with a string switch.
     */
    private static class UpdateMethods {
        private static final String BOX905W2 = "box905w2";
        private static final String BOX313MA = "box313ma";
        private static final String BOX213 = "box213";
        private static final String TTKBOX213L_20170605_HACK = "ttkbox213L-20170605-hack";
        private static final String SHINYWE = "shinywe";

        // Мегафон Видеострим
        private static final String MEGAFON_VIDEOSTRONG = "boxmegafonvideostrong";

        private static final String MEGAFON_Q5 = "boxmegafonq5";
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void prepare() {
        ScreenLog.message(FirmwareUpdater.COMPONENT, "prepare firmware updater");

        // Удаление прошивки после обновления.
        deleteFirmwareFileAfterUpdating();
    }

    /**
     * Check if FW update is available. If it is then download it and prepare for update.
     * @return false if the check is already in progress
     */
    public boolean checkUpdate() {
        // The test and the set share one lock, so two concurrent callers cannot both start a task.
        // The loser gets false.
        synchronized (this) {
            if (mState == STATE_CHECKING) {
                return false;
            }
            mState = STATE_CHECKING;
        }
        // The thread pool executor lets this check run in parallel with other AsyncTasks instead
        // of queueing behind them on the serial executor.
        new CheckUpdate(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    public boolean isChecking() {
        synchronized (this) {
            return mState == STATE_CHECKING;
        }
    }

    /**
     * A Box905W2Updater is additionally told to close the ask-update dialog. Any other updater
     * follows the normal startUpdate path, which writes the same log line.
     */
    public void startUpdateFromAskUpdate() {
        if (mBoxUpdater instanceof Box905W2Updater) {
            showLogBeforeStartUpdate();

            Box905W2Updater updater = (Box905W2Updater) mBoxUpdater;
            updater.setIsNeedCloseAskUpdate(true);
            updater.onUpdate();
        } else {
            startUpdate();
        }
    }

    public void startUpdate() {
        showLogBeforeStartUpdate();

        // Null until a check has reached READY_TO_UPDATE. After a later failed check, the
        // previously prepared updater is still used.
        if (mBoxUpdater != null) {
            mBoxUpdater.onUpdate();
        }
    }

    /**
     * Reads the info file on every call. Only the TTK 2017-06-05 hack method updates without
     * asking the user.
     */
    public boolean hasUserDialog() {
        FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
        String method = info.method();
        return !UpdateMethods.TTKBOX213L_20170605_HACK.equals(method);
    }

    public boolean isReadyToUpdate() {
        // mLastState is written by onPostExecute and by setDownloadAgainState, so this reflects
        // the latest completed check unless it has been overridden since.
        return mLastState == Result.READY_TO_UPDATE;
    }

    public boolean isForcedUpdate() {
        FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
        return info.isForced();
    }

    public boolean isReadyToUpdateWithUserDialog() {
        return isReadyToUpdate() && hasUserDialog();
    }

    public long getFirmwareVersion() {
        FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
        return info.firmwareVersion();
    }

    /**
     * After this call, isReadyToUpdate returns false until the next check finishes and overwrites
     * mLastState.
     */
    public void setDownloadAgainState() {
        mLastState = Result.DOWNLOAD_AGAIN;
    }

    public void deleteFirmwareInfoFile() {
        FileUtilities.deleteFile(mFirmwareInfoFilePath);
    }

    private void showLogBeforeStartUpdate() {
        ScreenLog.message(FirmwareUpdater.COMPONENT, Utils.getUpdaterLogName(mName) + "start update");
    }

    /**
     * With no valid info file, the post-update cleanup of three fixed methods runs, whatever the
     * installed version. With a valid file and a known installed version, the stored method's
     * cleanup runs only if the versions match. For example, stored 42 and installed 42 means the
     * update has been applied, while stored 42 and installed 41 does nothing. With a valid file
     * but an unknown installed version, nothing runs.
     */
    private void deleteFirmwareFileAfterUpdating() {
        FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);

        if (!info.isValid() || mInstalledVersion == INVALID_FIRMWARE_VERSION) {
            if (!info.isValid()) {
                for (String method : new String[] {
                        UpdateMethods.TTKBOX213L_20170605_HACK,
                        UpdateMethods.BOX213,
                        UpdateMethods.BOX313MA}) {
                    BoxUpdater updater = createBoxUpdater(mContext, method);
                    if (updater != null) {
                        updater.onPostUpdate();
                    }
                }
            }
        } else if (info.firmwareVersion() == mInstalledVersion) {
            BoxUpdater updater = createBoxUpdater(mContext, info.method());
            if (updater != null) {
                updater.onPostUpdate();
            }
        }
    }

    private int getInstalledFirmwareVersion() {
        // Only the listed device families get a real version. Every other device is reported as
        // INVALID_FIRMWARE_VERSION, which disables the version-match cleanup in
        // deleteFirmwareFileAfterUpdating.
        boolean isAllowedToUpdate =
                KnownDevices.isSmotreshkaBox()
                        || KnownDevices.isMTSBox()
                        || KnownDevices.isOTVBox()
                        || KnownDevices.isTTKBox()
                        || KnownDevices.isVirginBox()
                        || KnownDevices.isHisenseBox()
                        || KnownDevices.isMegafonVideostrongBox()
                        || KnownDevices.isMegafonQ5Box()
                        || KnownDevices.isAvantaBox();
        if (!isAllowedToUpdate) {
            return INVALID_FIRMWARE_VERSION;
        }

        // Мегафон Видеострим
        if (KnownDevices.isMegafonVideostrongBox()) {
            // This family reports its version as a plain integer in the incremental build field.
            return Integer.parseInt(Build.VERSION.INCREMENTAL);
        }
        // Мегафон Q5
        if (KnownDevices.isMegafonQ5Box()) {
            return KnownDevices.convertVersion(Build.VERSION.INCREMENTAL);
        }

        // The version is the third space-separated token of Build.DISPLAY
        String[] buildIdParts = Build.DISPLAY.split(" ");

        // Example: the display string "stb build 1234 release" splits into four tokens, and the
        // third, "1234", gives 1234. With fewer than three tokens, or a non-numeric third token,
        // the result is INVALID_FIRMWARE_VERSION.
        if (buildIdParts.length >= 3) {
            try {
                return Integer.parseInt(buildIdParts[2].trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return INVALID_FIRMWARE_VERSION;
    }

    /**
     * Returns the whole asset as bytes, or null if it cannot be opened or read. The inner finally
     * closes the stream even when reading fails.
     */
    private byte[] getPublicKey() {
        AssetManager assets = mContext.getAssets();
        InputStream rsaPublicKey = null;
        byte[] publicKey = null;
        try {
            rsaPublicKey = assets.open(PUBLIC_KEY);
            try {
                publicKey = FileUtilities.inputStreamToBytes(rsaPublicKey);
            } finally {
                if (rsaPublicKey != null) {
                    rsaPublicKey.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Runs one update check. Its lock object is the same FirmwareUpdater that checkUpdate
     * synchronizes on, so the state reset in onPostExecute pairs with the test in checkUpdate.
     */
    class CheckUpdate extends AsyncTask<String, String, Result> implements FileUtilities.BytesLoadedListener {

        private FirmwareUpdater mUpdater;

        public CheckUpdate(FirmwareUpdater updater) {
            this.mUpdater = updater;
        }

        @Override
        protected Result doInBackground(String... params) {
            String logPrefix = Utils.getUpdaterLogName(FirmwareUpdater.this.mName);
            // Start time in whole seconds, used only for the log line.
            long start = Calendar.getInstance().getTimeInMillis() / 1000L;

            ScreenLog.message(FirmwareUpdater.COMPONENT, String.format(logPrefix + "Started update check at %d...", start));

            FirmwareSignatureChecker signatureChecker = new FirmwareSignatureChecker
                    .Builder()
                    .loader(mLoader)
                    .signatureChecker(new SignatureChecker((output) -> {}))
                    .versionFileUrl(mFirmwareUpdatesUrl)
                    .signatureFileUrl(mFirmwareSignatureUrl)
                    .publicKey(getPublicKey())
                    .build();

            // Any failure to fetch or verify the list and its signature stops the check before the
            // list is parsed.
            if (!signatureChecker.check(FirmwareUpdater.COMPONENT)) {
                ScreenLog.message(FirmwareUpdater.COMPONENT, logPrefix + "firmware signature is not valid");
                return Result.SIGNATURE_NOT_VALID;
            }

            // The list parsed is exactly the data whose signature was just verified, not a second
            // download.
            final String updatesJson = new String(signatureChecker.getDownloadedData());
            List<FirmwareUpdateItem> updates = FirmwareUpdatesParser.createFromJson(updatesJson);
            if (updates.isEmpty()) {
                ScreenLog.message(FirmwareUpdater.COMPONENT, logPrefix + "firmware update list is empty!");
                return Result.FIRMWARE_UPDATES_EMPTY;
            }


            // Describes this device so the inspector can pick a matching entry from the list. The
            // launcher key is fixed to "default".
            FirmwareUpdateItem currentFirmware = new FirmwareUpdateItem.Builder()
                    .brandedModel(KnownDevices.getBrandedModel())
                    .model(KnownDevices.getModel().toString())
                    .fromFirmwareVersion(KnownDevices.getFirmwareVersion())
                    .launcherKey("default")
                    .build();

            FirmwareUpdatesInspector inspector = new FirmwareUpdatesInspector(updates, currentFirmware, mFirmwareInfoFilePath);
            Result result = inspector.check();
            // Only these two outcomes end the check here. Any other inspector result, including
            // DOWNLOAD_AGAIN, continues and is kept in result until the download replaces it.
            if (result == Result.FIRMWARE_NOT_FOUND_IN_LIST
                    || result == Result.FIRMWARE_INFO_NOT_VALID) {
                ScreenLog.message(FirmwareUpdater.COMPONENT, logPrefix + "Suitable update not found in firmware_updates_2.json");
                return result;
            }

            // Without a fraction checker, every matched device proceeds. With one, devices outside
            // the rollout fraction stop here.
            if (mFirmwareUserFractionChecker != null
                    && !mFirmwareUserFractionChecker.isUpdateAvailable(updates, currentFirmware)) {
                return Result.FIRMWARE_UPDATE_UNAVAILABLE_FOR_DEVICE;
            }

            // Read back from the path the inspector was given; the method and MAC filter file
            // names come from here.
            FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);

            // Made on the background thread and handed to startUpdate and startUpdateFromAskUpdate
            // only once it is prepared. The previous one stays until then.
            BoxUpdater boxUpdater = createBoxUpdater(mContext, info.method());
            if (boxUpdater == null) {
                ScreenLog.message(FirmwareUpdater.COMPONENT, logPrefix + "Suitable update method not found in firmware_updates_2.json");
                return Result.UPDATE_METHOD_NOT_SUPPORTED;
            }

            MacChecker checker = new MacChecker.Builder()
                    .loader(mMacFilterLoader)
                    .baseUrl(mUpdateUrl)
                    .ethMacFilterFile(info.getEthMacFilterFile())
                    .wifiMacFilterFile(info.getWifiMacFilterFile())
                    .ethMac(MacInfo.getEthMacAddress())
                    .wifiMac(MacInfo.getWifiMacAddress())
                    .logger((String message) -> {ScreenLog.message(FirmwareUpdater.COMPONENT, message);})
                    .build();
            // Rejects the update when either MAC address fails the filter files named in the
            // firmware info.
            if (!checker.check()) {
                ScreenLog.message(FirmwareUpdater.COMPONENT, logPrefix + "Update discarded by mac-filter.");
                return Result.HAS_OTHER_MAC;
            }

            // The platform updater decides where in the files directory the firmware is stored.
            // That choice comes before any download.
            Firmware firmware = boxUpdater.onPreLoad(mContext.getFilesDir());
            ScreenLog.message(FirmwareUpdater.COMPONENT, firmware.toString());

            // Deleting the files for DOWNLOAD_AGAIN forces the loader to fetch the image from
            // scratch instead of reusing a partial or earlier copy.
            if (result == Result.DOWNLOAD_AGAIN) {
                firmware.deleteAll();
            }

            FirmwareLoader loader = new FirmwareLoader(
                    mContext,
                    mLoader,
                    mUpdateUrl,
                    mFirmwareInfoFilePath,
                    firmware,
                    message -> {ScreenLog.message(FirmwareUpdater.COMPONENT, message);});
            result = loader.start();

            // Both the info file and the downloaded files are removed, so the next check rebuilds
            // both rather than reusing corrupt data.
            if (result == Result.FIRMWARE_MD5_ERROR) {
                ScreenLog.message(FirmwareUpdater.COMPONENT, logPrefix + "FIRMWARE_MD5_ERROR received while downloading");
                FileUtilities.deleteFile(mFirmwareInfoFilePath);
                firmware.deleteAll();
                return result;
            }

            if (result == Result.READY_TO_UPDATE) {
                ScreenLog.message(FirmwareUpdater.COMPONENT, "prepare box updater");
                // The updater is prepared first and published afterwards, so a reader of
                // mBoxUpdater never sees one whose onPreUpdate has not run.
                boxUpdater.onPreUpdate();
                mBoxUpdater = boxUpdater;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            ScreenLog.message(
                    FirmwareUpdater.COMPONENT,
                    Utils.getUpdaterLogName(mName) + String.format("Update check finished with the result: %s", result.toString()));
            // Runs on the main thread. mLastState is updated before mState returns to idle and
            // before subscribers are notified, so a subscriber that calls isReadyToUpdate sees
            // this result.
            mLastState = result;
            synchronized (mUpdater) {
                mState = STATE_IDLE;
            }
            resultSubj.onNext(result);
        }

        @Override
        public void OnBytesLoaded(int percentLoaded) {
            // With a last logged value of 0, reports of 3 and 5 are skipped, and 6 is logged and
            // becomes the new baseline, so the next line needs more than 11.
            if(percentLoaded > mPrevPrintedPercent + 5) {
                ScreenLog.message(FirmwareUpdater.COMPONENT, String.format(Utils.getUpdaterLogName(mName) + "Loading firmware: %d%%", percentLoaded));
                mPrevPrintedPercent = percentLoaded;
            }
        }

    }

}
