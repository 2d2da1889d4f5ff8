/*
 * Fills the shared parameter map in UrlQueryParameters with device identity, persisted launch
 * state and installed and offered versions, all from the constructor. The constructor first calls
 * UrlQueryParameters.init(), which starts a new empty map, so only what this run finds is present
 * afterwards. It then adds build properties and MAC addresses, reads and writes three
 * SharedPreferences keys, and asks the launcher, media-app and firmware updaters from LauncherApp
 * for versions. The public update methods can be called again later to overwrite single entries;
 * each one that takes a Context needs its application context to be a LauncherApp, or the cast
 * throws.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;

public class UrlQueryParamHelper {
    private final static String DEV_ID_KEY = "devId";
    private final static String FIRST_LAUNCH_KEY = "firstLaunch";
    private final static String FIRST_LAUNCH_TIME_KEY = "firstLaunchTime";

    public UrlQueryParamHelper(Context context, SharedPreferences sharedPreferences){
        UrlQueryParameters.init();
        UrlQueryParameters.setMacAddresses(getMacAddresses());
        UrlQueryParameters.setOSVersion(android.os.Build.VERSION.RELEASE);
        UrlQueryParameters.setFirwareVersion(android.os.Build.getRadioVersion());
        UrlQueryParameters.setKernelVersion(System.getProperty("os.version"));
        UrlQueryParameters.setModelName(android.os.Build.MODEL);
        UrlQueryParameters.setManufacturerName(android.os.Build.MANUFACTURER);
        UrlQueryParameters.setBuildId(android.os.Build.ID);
        UrlQueryParameters.setVersionIncremental(android.os.Build.VERSION.INCREMENTAL);
        UrlQueryParameters.setBuildDisplay(android.os.Build.DISPLAY);

        generateDevId(sharedPreferences);
        // With 0 passed, the stored value stays 0, so each construction writes 0 again and
        // publishes firstLaunchTime as "0", unless another caller stored a non-zero time first.
        updateFirstLaunchTime(sharedPreferences, 0);
        updateFirstLaunch(sharedPreferences);

        updateLauncherParameters(context);
        updateMediaappParameters(context);
        updateFirmwareParameters(context);
    }

    public void generateDevId(SharedPreferences sharedPreferences){
        // An empty default marks a missing id; a random UUID is then stored with commit(), which
        // writes synchronously, so later constructions and restarts reuse the same id.
        String devId = sharedPreferences.getString(DEV_ID_KEY,"");
        if (devId.isEmpty()){
            devId = java.util.UUID.randomUUID().toString();
            sharedPreferences.edit().putString(DEV_ID_KEY,devId).commit();
        }
        UrlQueryParameters.setDevId(devId);
    }

    public void updateFirstLaunchTime(SharedPreferences sharedPreferences, long firstLaunchTime){
        long oldFirstLaunchTime = sharedPreferences.getLong(FIRST_LAUNCH_TIME_KEY, 0);
        // Only the first stored time counts: a non-zero stored value is never overwritten here,
        // and then nothing is published for firstLaunchTime in this run.
        if (oldFirstLaunchTime == 0){
            sharedPreferences.edit().putLong(FIRST_LAUNCH_TIME_KEY,firstLaunchTime).commit();
            UrlQueryParameters.setFirstLaunchTime(String.format(Locale.getDefault(), "%d", firstLaunchTime));
        }
    }

    public void updateFirstLaunch(SharedPreferences sharedPreferences){
        // The stored flag records that a first launch was seen. Fresh data reads false, stores
        // true and publishes firstLaunch=True; each later run reads true and sets nothing, so
        // isFirstLaunch() returns false because init() cleared the map.
        boolean isFirstLaunch = sharedPreferences.getBoolean(FIRST_LAUNCH_KEY,false);
        if (!isFirstLaunch){
            sharedPreferences.edit().putBoolean(FIRST_LAUNCH_KEY, true).commit();
            UrlQueryParameters.setFirstLaunch(true);
        }
    }

    public boolean isFirstLaunch(){
        return UrlQueryParameters.isFirstLaunch();
    }

    public void updateLauncherParameters(Context context){
        final InstalledApplication launcherApp = InstalledApplicationsList.app(context, context.getPackageName());
        final String launcherVersion = String.format(Locale.getDefault(), "%d", launcherApp.versionCode());
        final String launcherVersionName = launcherApp.versionName();
        UrlQueryParameters.setLauncherVersion(launcherVersion);
        UrlQueryParameters.setLauncherVersionName(launcherVersionName);

        final Updater updater = ((LauncherApp)context.getApplicationContext()).getLauncherUpdater();
        // Update fields are published only for a strictly newer offer: installed 41 with updater
        // 42 gives launcherUpdateVersion "42"; 42 against 42 publishes nothing.
        if (updater.hasCurrentVersion() && launcherApp.versionCode() < updater.currentVersionCode()){
            final String launcherUpdateVersion = String.format(Locale.getDefault(), "%d", updater.currentVersionCode());
            final String launcherUpdateVersionName = updater.currentVersionName();
            UrlQueryParameters.setLauncherUpdateVersion(launcherUpdateVersion);
            UrlQueryParameters.setLauncherUpdateVersionName(launcherUpdateVersionName);
        }
    }

    public void updateMediaappParameters(Context context){
        // -1 stands for no media app found, so in that case any offered version code of 0 or more
        // is reported as an update.
        int appVersionCode = -1;

        InstalledApplication mediaapp = null;
        // Chooses which installed package counts as the media app: the package id from
        // DefaultAppUpdater when ApplicationConfig.isSmotreshka() is true, otherwise
        // InstalledApplicationsList.mediaapp().
        if(ApplicationConfig.isSmotreshka()){
            mediaapp = InstalledApplicationsList.app(
                    context,
                    DefaultAppUpdater.GetNativeDefaultAppPackageId()
            );
        }else{
            mediaapp = InstalledApplicationsList.mediaapp(context);
        }
        if (mediaapp != null){
            appVersionCode = mediaapp.versionCode();
            final String appVersionCodeStr = String.format(Locale.getDefault(), "%d", appVersionCode);
            final String appVersionName = mediaapp.versionName();
            UrlQueryParameters.setAppVersion(appVersionCodeStr);
            UrlQueryParameters.setAppVersionName(appVersionName);
        }

        final Updater updater = ((LauncherApp)context.getApplicationContext()).getMediaappUpdater();
        if (updater.hasCurrentVersion() && appVersionCode < updater.currentVersionCode()){
            final String appUpdateVersion = String.format(Locale.getDefault(), "%d", updater.currentVersionCode());
            final String appUpdateVersionName = updater.currentVersionName();
            UrlQueryParameters.setAppUpdateVersion(appUpdateVersion);
            UrlQueryParameters.setAppUpdateVersionName(appUpdateVersionName);
        }
    }

    public void updateFirmwareParameters(Context context){
        final FirmwareUpdater updater = ((LauncherApp)context.getApplicationContext()).getFirmwareUpdater();
        // The firmware update version is published only once the firmware updater reports it is
        // ready to update.
        if (updater.isReadyToUpdate()){
            UrlQueryParameters.setFirwareUpdateVersion(String.format(Locale.getDefault(), "%d", updater.getFirmwareVersion()));
        }
    }

    /**
     * Returns Ethernet then Wi-Fi, so macAddress.0 is the Ethernet address when one exists. An
     * exception ends the lookup but keeps what was gathered, so a failing Ethernet lookup also
     * skips Wi-Fi.
     */
    private List<String> getMacAddresses() {
        List<String> macAddrs = new ArrayList<String>();
        try{
            String eth = tv.sybedor.mediaapp_launcher.common.MacInfo.getEthMacAddress();
            addMacAddress(eth, macAddrs);
            String wifi = tv.sybedor.mediaapp_launcher.common.MacInfo.getWifiMacAddress();
            addMacAddress(wifi, macAddrs);
        } catch (Exception ex){}
        return macAddrs;
    }

    private void addMacAddress(String source, List<String> macAddrs){
        if (source == null){
            return;
        }

        // Normalises separators: " 00:11:22:33:44:55 " becomes "00-11-22-33-44-55"; a null or
        // blank source adds nothing.
        String macAddr = source.trim().replace(":", "-");
        if (macAddr.isEmpty()){
            return;
        }

        macAddrs.add(macAddr);
    }
}
