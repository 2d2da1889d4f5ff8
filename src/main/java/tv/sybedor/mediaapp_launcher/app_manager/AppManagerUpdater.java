package tv.sybedor.mediaapp_launcher.app_manager;

import android.content.Context;

import java.io.File;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.SignedApkUpdater;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.SignatureCheckerHelper;
import tv.sybedor.mediaapp_launcher.common.interfaces.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.utils.PackageManagerUtils;

/**
 * Installs and removes packages as the signed update list on the server asks. The inspector picks
 * the item for this box; its APK is downloaded and md5-checked, and the updater reports that it is
 * ready so the launcher installs it without asking. Packages the list marks for deletion are
 * uninstalled during the check.
 */
public class AppManagerUpdater extends SignedApkUpdater {
    private final AppManagerUpdaterSettings settings;
    private final MacFilterLoader macFilterLoader;

    public AppManagerUpdater(Context context, IAssetLoader assetLoader, IBaseLoader baseLoader,
                             AppManagerUpdaterSettings settings, OkHttpClient okHttpClient) {
        super("AppManagerUpdater", context, assetLoader, baseLoader);
        this.settings = settings;
        this.macFilterLoader = new MacFilterLoader(okHttpClient, "vendor:android_stb_launcher");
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

    @Override
    protected boolean update() {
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
        if (!loadApk(apk, settings.getBaseUrl() + "/" + item.getPathToApk(), item.getMd5())) {
            return false;
        }
        log("ready to install " + item.getPackageId() + " " + item.getVersionCode());
        return true;
    }
}
