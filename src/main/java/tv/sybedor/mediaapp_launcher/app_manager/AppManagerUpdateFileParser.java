/*
 * Turns a JSON array of update descriptions into a list of AppManagerUpdateItem objects.
 * createFromJson walks the array one element at a time and hands each object to parseItem, which
 * reads the fields through JsonUtils and builds an item with its Builder. Elements that parseItem
 * rejects, or that throw while being read, are dropped, so one bad element does not stop the rest
 * of the list.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.common.utils.JsonUtils;

public class AppManagerUpdateFileParser {
    private static final String JSON_PACKAGE_ID = "package_id";
    private static final String JSON_FROM_VERSION_CODES = "from_versions";
    private static final String JSON_PATH_TO_APK = "path_to_apk";
    private static final String JSON_VERSION_CODE = "version_code";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";
    private static final String JSON_FIRMWARE_VERSIONS = "firmware_versions";
    private static final String JSON_DELETE_FROM_DEVICE = "delete_from_device";

    public static List<AppManagerUpdateItem> createFromJson(byte[] jsonBytes) {
        // The bytes are decoded with the platform default charset before parsing.
        return createFromJson(new String(jsonBytes));
    }

    public static List<AppManagerUpdateItem> createFromJson(String jsonString) {
        List<AppManagerUpdateItem> updateItems = new ArrayList<>();
        JSONArray jsonArray = JsonUtils.convertStringToJsonArray(jsonString);
        // An empty list, never null, is returned when the text does not yield a non-empty array.
        if (JsonUtils.isEmptyArray(jsonArray)) {
            return updateItems;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            // A JSONException (for example when the element is not an object) or a
            // NullPointerException raised while reading it skips only this index, and the loop
            // goes on with the next one.
            try {
                JSONObject currentObj = jsonArray.getJSONObject(i);
                //CHECKSTYLE IGNORE check FOR 1 LINE
                AppManagerUpdateItem updateItem = parseItem(currentObj);
                if (updateItem != null) {
                    updateItems.add(updateItem);
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return updateItems;
    }

    /**
     * Returns null for an element that must be skipped; the exceptions it declares are caught by
     * createFromJson.
     */
    private static AppManagerUpdateItem parseItem(JSONObject jsonObject)
            throws JSONException, NullPointerException {
        if (jsonObject == null) {
            return null;
        }
        String packageId = JsonUtils.getStringFromJsonObject(jsonObject, JSON_PACKAGE_ID);
        String pathToApk = JsonUtils.getStringFromJsonObject(jsonObject, JSON_PATH_TO_APK);
        // The version code and the delete flag are read with defaults of 0 and false passed to the
        // helper.
        int versionCode = JsonUtils.getIntFromJsonObject(jsonObject, JSON_VERSION_CODE, 0);
        String md5 = JsonUtils.getStringFromJsonObject(jsonObject, JSON_MD5);
        String ethMacFilterFile = JsonUtils.getStringFromJsonObject(jsonObject,
                JSON_ETH_MAC_FILTER_FILE);
        String wifiMacFilterFile = JsonUtils.getStringFromJsonObject(jsonObject,
                JSON_WIFI_MAC_FILTER_FILE);
        boolean deleteFromDevice = JsonUtils.getBooleanFromJsonObject(jsonObject,
                JSON_DELETE_FROM_DEVICE, false);
        // An install item needs both an APK path and an md5, while a delete item is kept without
        // them. For example, {"package_id":"a","delete_from_device":true} passes this test, but
        // the same object without the flag is dropped. If either string came back null, the
        // NullPointerException here also drops the element.
        if (!deleteFromDevice && (pathToApk.isEmpty() || md5.isEmpty())) {
            return null;
        }
        // The version lists are read only after the item has passed the check above;
        // AppManagerUpdateInspector uses them as filters.
        int[] fromVersions =
                JsonUtils.getIntArrayFromJsonObject(jsonObject, JSON_FROM_VERSION_CODES);
        int[] firmwareVersions =
                JsonUtils.getIntArrayFromJsonObject(jsonObject, JSON_FIRMWARE_VERSIONS);
        return new AppManagerUpdateItem.Builder()
                .fromVersions(fromVersions)
                .firmwareVersions(firmwareVersions)
                .packageId(packageId)
                .pathToApk(pathToApk)
                .versionCode(versionCode)
                .md5(md5)
                .ethMacFilterFile(ethMacFilterFile)
                .wifiMacFilterFile(wifiMacFilterFile)
                .deleteFromDevice(deleteFromDevice)
                .build();
    }

}
