/*
 * Holds a process-wide map of named string values and appends them to URLs as a query string.
 * init() must run before any setter or addQuery, because until then the static map is null; each
 * call to init() starts an empty map. Setters ignore null or empty input, so an earlier value for
 * that key survives. addQuery reads the map at call time, so a URL built before a setter runs
 * lacks that value.
 */
package tv.sybedor.mediaapp_launcher;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlQueryParameters {
    /**
     * ConcurrentHashMap lets setters and addQuery run on different threads; it throws on null keys
     * or values.
     */
    private static Map<String, String> mParameters;

    static void init() {
        mParameters = new ConcurrentHashMap<>();
    }

    static void setMacAddresses(List<String> macAddrs){
        if (macAddrs == null){
            return;
        }

        for (int i = 0; i < macAddrs.size(); ++i){
            // Keys follow list position: two addresses give macAddress.0 and macAddress.1. Entries
            // left from a longer earlier list are not removed.
            mParameters.put("macAddress." + String.format("%d", i), macAddrs.get(i));
        }
    }

    public static void setDevId(String devId){
        if (!TextUtils.isEmpty(devId)) {
            mParameters.put("devId", devId);
        }
    }

    public static void setFirstLaunchTime(String firstLaunchTime){
        if (!TextUtils.isEmpty(firstLaunchTime)) {
            mParameters.put("firstLaunchTime", firstLaunchTime);
        }
    }

    public static void setFirstLaunch(boolean isFirstLaunch){
        // Stores the text "True" or "False", and isFirstLaunch() compares against "True" exactly,
        // so both must change together.
        mParameters.put("firstLaunch", isFirstLaunch ? "True" : "False");
    }

    public static boolean isFirstLaunch(){
        String firstLaunchStr = mParameters.get("firstLaunch");
        // An absent key, as after init() with no first launch recorded, reads as false.
        return firstLaunchStr != null && firstLaunchStr.equals("True");
    }

    public static void setAppVersion(String appVersion){
        if (!TextUtils.isEmpty(appVersion)) {
            mParameters.put("appVersion", appVersion);
        }
    }

    public static void setAppVersionName(String appVersionName){
        if (!TextUtils.isEmpty(appVersionName)) {
            mParameters.put("appVersionName", appVersionName);
        }
    }

    public static void setAppUpdateVersion(String appUpdateVersion){
        if (!TextUtils.isEmpty(appUpdateVersion)) {
            mParameters.put("appUpdateVersion", appUpdateVersion);
        }
    }

    public static void setAppUpdateVersionName(String appUpdateVersionName){
        if (!TextUtils.isEmpty(appUpdateVersionName)) {
            mParameters.put("appUpdateVersionName", appUpdateVersionName);
        }
    }

    public static void setStorageFreeSpace(String storageFreeSpace){
        if (!TextUtils.isEmpty(storageFreeSpace)) {
            mParameters.put("storageFreeSpace", storageFreeSpace);
        }
    }

    public static void setLauncherVersion(String launcherVersion){
        if (!TextUtils.isEmpty(launcherVersion)) {
            mParameters.put("launcherVersion", launcherVersion);
        }
    }

    public static void setLauncherVersionName(String launcherVersionName){
        if (!TextUtils.isEmpty(launcherVersionName)) {
            mParameters.put("launcherVersionName", launcherVersionName);
        }
    }

    public static void setLauncherUpdateVersion(String launcherUpdateVersion){
        if (!TextUtils.isEmpty(launcherUpdateVersion)) {
            mParameters.put("launcherUpdateVersion", launcherUpdateVersion);
        }
    }

    public static void setLauncherUpdateVersionName(String launcherUpdateVersionName){
        if (!TextUtils.isEmpty(launcherUpdateVersionName)) {
            mParameters.put("launcherUpdateVersionName", launcherUpdateVersionName);
        }
    }

    public static void setOSVersion(String osVersion){
        if (!TextUtils.isEmpty(osVersion)) {
            mParameters.put("osVersion", osVersion);
        }
    }

    public static void setFirwareVersion(String firwareVersion){
        if (!TextUtils.isEmpty(firwareVersion)) {
            mParameters.put("firwareVersion", firwareVersion);
        }
    }

    public static void setFirwareUpdateVersion(String firwareUpdateVersion){
        if (!TextUtils.isEmpty(firwareUpdateVersion)) {
            mParameters.put("firwareUpdateVersion", firwareUpdateVersion);
        }
    }

    public static void setKernelVersion(String kernelVersion){
        if (!TextUtils.isEmpty(kernelVersion)) {
            mParameters.put("kernelVersion", kernelVersion);
        }
    }

    public static void setModelName(String modelName){
        if (!TextUtils.isEmpty(modelName)) {
            mParameters.put("modelName", modelName);
        }
    }

    public static void setManufacturerName(String manufacturerName){
        if (!TextUtils.isEmpty(manufacturerName)) {
            mParameters.put("manufacturerName", manufacturerName);
        }
    }

    public static void setBuildId(String buildId){
        if (!TextUtils.isEmpty(buildId)) {
            mParameters.put("buildId", buildId);
        }
    }

    public static void setVersionIncremental(String versionIncremental){
        if (!TextUtils.isEmpty(versionIncremental)) {
            mParameters.put("versionIncremental", versionIncremental);
        }
    }

    public static void setBuildDisplay(String buildDisplay){
        if (!TextUtils.isEmpty(buildDisplay)) {
            mParameters.put("buildDisplay", buildDisplay);
        }
    }

    public static String addQuery(String url){
        String query = "";

        for (String key: mParameters.keySet())
        {
            String value = mParameters.get(key);
            if (key.isEmpty() || value.isEmpty()){
                continue;
            }

            if (!query.isEmpty()){
                query += "&";
            }

            query += key + "=" + URLEncoder.encode(value);
        }

        // Nothing to add leaves the URL unchanged, with no stray '?'.
        if (query.isEmpty()){
            return url;
        }

        // Any '?' already in the URL means a query exists, so the new pairs are joined to it with
        // '&'.
        if (url.indexOf('?') >= 0){
            return url + "&" + query;
        }

        return url + "?" + query;
    }
}
