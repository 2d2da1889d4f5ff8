/*
 * Decides what the update manager does next by matching a list of update items against the
 * device's local state. check runs each item through isSuitableItem, which applies firmware,
 * installed-version and MAC-filter tests. The first matching install item becomes the chosen
 * update, and each matching delete item adds its package to a removal list. The chosen item is
 * then compared with the update info saved on disk, and callers read the choice and the removal
 * list through the getters after check returns.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;

public class AppManagerUpdateInspector {

    private final AppManagerLocalInfo appManagerLocalInfo;
    private final List<AppManagerUpdateItem> itemList;
    private final AppManagerUpdaterSettings settings;
    /**
     * Set by check; it is null before the first call and when no install item matched.
     */
    private AppManagerUpdateItem suitableItem;
    private final MacFilterLoader macFilterLoader;
    /**
     * Created once in the constructor and appended to by check, which does not clear it.
     */
    private final List<String> suitableItemsToDelete;

    public AppManagerUpdateInspector(AppManagerLocalInfo localInfo, List<AppManagerUpdateItem> updateItems,
                              AppManagerUpdaterSettings managerUpdaterSettings,
                              MacFilterLoader macFileLoader) {
        this.appManagerLocalInfo = localInfo;
        this.itemList = updateItems;
        this.settings = managerUpdaterSettings;
        this.macFilterLoader = macFileLoader;
        suitableItemsToDelete = new ArrayList<>();
    }

    /**
     * Returns UNKNOWN_ERROR for invalid local info and UPDATES_NOT_FOUND_IN_LIST for an empty
     * list; in both cases no item is examined and no deletions are gathered.
     */
    public Result check() {
        if (!appManagerLocalInfo.isValid()) {
            return Result.UNKNOWN_ERROR;
        }
        if (itemList.isEmpty()) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }
        // This local shadows the field and is copied into it after the loop, so getSuitableItem
        // reflects only the latest call.
        AppManagerUpdateItem suitableItem = null;
        // The loop runs to the end even after a match so that every suitable delete item is
        // gathered; later suitable install items are ignored.
        for (AppManagerUpdateItem item : itemList) {
            if (isSuitableItem(item, appManagerLocalInfo)) {
                if (item.isDeleteFromDevice()) {
                    suitableItemsToDelete.add(item.getPackageId());
                    continue;
                }
                if (suitableItem == null) {
                    suitableItem = item;
                }
            }
        }
        this.suitableItem = suitableItem;
        // The deletions gathered above remain available even when this returns
        // UPDATES_NOT_FOUND_IN_LIST.
        if (suitableItem == null) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }
        AppManagerUpdateInfo reqUpdateInfo = new AppManagerUpdateInfo.Builder()
                .packageId(suitableItem.getPackageId())
                .versionCode(suitableItem.getVersionCode())
                .pathToApk(suitableItem.getPathToApk())
                .md5(suitableItem.getMd5())
                .build();
        // createFromFile gives null here only when the saved record cannot be read, for example
        // when no record exists yet.
        AppManagerUpdateInfo downloadedInfo =
                AppManagerUpdateInfo.createFromFile(settings.getUpdateInfoFile().getPath());
        String savedFileName = settings.getUpdateInfoFile().getPath();
        // With no saved record, the request is written and the download is attempted.
        if (downloadedInfo == null) {
            reqUpdateInfo.saveToFile(savedFileName);
            return Result.TRY_DOWNLOAD_APK;
        }
        // Same path, version code and md5 as the saved record, so the record is kept as it is and
        // the result matches the no-record case.
        if (reqUpdateInfo.equals(downloadedInfo)) {
            return Result.TRY_DOWNLOAD_APK;
        }
        // The saved record describes a different APK, so it is replaced, and DOWNLOAD_AGAIN
        // reports that the request has changed.
        reqUpdateInfo.saveToFile(savedFileName);
        return Result.DOWNLOAD_AGAIN;
    }

    public AppManagerUpdateItem getSuitableItem() {
        return suitableItem;
    }

    public List<String> getApplicationsToDelete() {
        return suitableItemsToDelete;
    }

    /**
     * Applies its tests in order and returns false at the first one that fails. Note that the
     * firmware test reads the field appManagerLocalInfo, while the installed-app lookup reads the
     * localInfo parameter; check passes the same object for both.
     */
    private boolean isSuitableItem(AppManagerUpdateItem item, AppManagerLocalInfo localInfo) {
        boolean res = true;
        String requiredPackageId = item.getPackageId();
        if (TextUtils.isEmpty(requiredPackageId)) {
            return false;
        }
        int[] firmwareVersions = item.getFirmwareVersions();
        // When the item lists firmware versions, the device's firmware version must be one of
        // them.
        if (Utils.isNotEmpty(firmwareVersions)) {
            res = false;
            for (int firmware : firmwareVersions) {
                if (firmware == appManagerLocalInfo.getFirmwareVersion()) {
                    res = true;
                    break;
                }
            }
        }
        if (!res) {
            return false;
        }
        // -1 marks an app that is not installed; the first entry with a matching package name
        // supplies the version.
        int installedAppVersionCode = -1;
        List<InstalledApplication> installedApplications = localInfo.getInstalledApplications();
        if (installedApplications != null) {
            for (InstalledApplication installedApplication : installedApplications) {
                if (installedApplication.packageName().equals(requiredPackageId)) {
                    installedAppVersionCode = installedApplication.versionCode();
                    break;
                }
            }
        }
        //if this item must delete
        if (item.isDeleteFromDevice() && installedAppVersionCode == -1) {
            return false;
        }
        int[] fromVersions = item.getFromVersions();
        // The installed version must be listed exactly. For example, from_versions [3,4] with
        // version 4 installed passes, and version 5 fails; an app that is not installed passes
        // only if -1 is listed.
        if (Utils.isNotEmpty(fromVersions)) {
            res = false;
            for (int version : fromVersions) {
                if (installedAppVersionCode == version) {
                    res = true;
                    break;
                }
            }

        } else {
            // A delete item with no from_versions is accepted here and skips the MAC test.
            if (item.isDeleteFromDevice()) {
                return true;
            }
            // An install item needs an older installed version: installed 5 against item 7 passes,
            // and 7 against 7 fails. An app that is not installed (-1) passes for any version code
            // of 0 or more, including the parser's default of 0.
            res = installedAppVersionCode < item.getVersionCode();
        }
        if (!res) {
            return false;
        }
        // Last test: the item's eth and wifi filter files are passed, with the base URL from
        // settings, to MacChecker together with the device's MAC addresses, and its answer becomes
        // the result.
        MacChecker macChecker = new MacChecker.Builder()
                .loader(macFilterLoader)
                .baseUrl(settings.getBaseUrl())
                .ethMacFilterFile(item.getEthMacFilterFile())
                .wifiMacFilterFile(item.getWifiMacFilterFile())
                .ethMac(MacInfo.getEthMacAddress())
                .wifiMac(MacInfo.getWifiMacAddress())
                .logger(txt -> ScreenLog.message("AppManagerUpdater", txt))
                .build();
        return macChecker.check();
    }
}
