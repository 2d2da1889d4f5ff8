package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

/**
 * Reads firmware_updates_2.json: an array of objects, one per (model, branded model, source
 * firmware version, launcher key), for example
 * {"model": "BOX905W2", "branded_model": "", "from_firmware_version": 100, "launcher_key":
 * "default", "to_firmware_version": 101, "firmware_file": "box905w2/ota_101.zip",
 * "firmware_file_md5": "...", "method": "box905w2", "forced": false, "fraction_of_users": 0.5,
 * "eth_mac_filter_file": "", "wifi_mac_filter_file": ""}.
 */
public class FirmwareUpdatesParser {
    private static final String JSON_MODEL = "model";
    private static final String JSON_BRANDED_MODEL = "branded_model";
    private static final String JSON_FROM_FIRMWARE_VERSION = "from_firmware_version";
    private static final String JSON_LAUNCHER_KEY = "launcher_key";
    private static final String JSON_TO_FIRMWARE_VERSION = "to_firmware_version";
    private static final String JSON_FIRMWARE_FILE = "firmware_file";
    private static final String JSON_FIRMWARE_FILE_MD5 = "firmware_file_md5";
    private static final String JSON_METHOD = "method";
    private static final String JSON_FORCED = "forced";
    private static final String JSON_FRACTION_OF_USERS = "fraction_of_users";
    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";

    /**
     * An unparsable text gives an empty list, never null; an entry that is no object is skipped.
     * Missing keys give empty strings and 0, except fraction_of_users, which defaults to 1 (all
     * devices).
     */
    public static List<FirmwareUpdateItem> createFromJson(String jsonString) {
        List<FirmwareUpdateItem> items = new ArrayList<>();
        JSONArray array;
        try {
            array = new JSONArray(jsonString);
        } catch (JSONException e) {
            return items;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            items.add(new FirmwareUpdateItem.Builder()
                    .model(o.optString(JSON_MODEL))
                    .brandedModel(o.optString(JSON_BRANDED_MODEL))
                    .fromFirmwareVersion(o.optInt(JSON_FROM_FIRMWARE_VERSION))
                    .launcherKey(o.optString(JSON_LAUNCHER_KEY))
                    .toFirmwareVersion(o.optInt(JSON_TO_FIRMWARE_VERSION))
                    .firmwareFilePath(o.optString(JSON_FIRMWARE_FILE))
                    .firmwareFileMd5(o.optString(JSON_FIRMWARE_FILE_MD5))
                    .updateMethod(o.optString(JSON_METHOD))
                    .forced(o.optBoolean(JSON_FORCED))
                    .fractionOfUsers((float) o.optDouble(JSON_FRACTION_OF_USERS, 1.0))
                    .ethMacFilterFile(o.optString(JSON_ETH_MAC_FILTER_FILE))
                    .wifiMacFilterFile(o.optString(JSON_WIFI_MAC_FILTER_FILE))
                    .build());
        }
        return items;
    }
}
