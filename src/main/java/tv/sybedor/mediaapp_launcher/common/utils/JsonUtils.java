package tv.sybedor.mediaapp_launcher.common.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient JSON reading: a missing or mistyped value gives the default instead of an exception.
 */
public class JsonUtils {

    /** @return the parsed array, or null when the text is not a JSON array */
    public static JSONArray convertStringToJsonArray(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isEmptyArray(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /** @return the string value, or "" when absent */
    public static String getStringFromJsonObject(JSONObject object, String key) {
        return object.optString(key, "");
    }

    public static int getIntFromJsonObject(JSONObject object, String key, int defaultValue) {
        return object.optInt(key, defaultValue);
    }

    public static boolean getBooleanFromJsonObject(JSONObject object, String key, boolean defaultValue) {
        return object.optBoolean(key, defaultValue);
    }

    /** @return the array's numbers, or an empty array when absent; non-numbers count as 0 */
    public static int[] getIntArrayFromJsonObject(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            return new int[0];
        }
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optInt(i);
        }
        return result;
    }
}
