package tv.sybedor.mediaapp_launcher.applications;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

/**
 * The application filter: the packages the launcher hides and uninstalls. JSON form:
 * {"blacklist": ["<package>", ...]}.
 */
public class ApplicationsFilter {
    private static final String BLACK_LIST_KEY = "blacklist";

    private final List<String> blackList;

    /**
     * A filter that hides nothing.
     */
    public ApplicationsFilter() {
        this(new ArrayList<>());
    }

    private ApplicationsFilter(List<String> blackList) {
        this.blackList = blackList;
    }

    /**
     * Throws when the text is no JSON object or has no blacklist array.
     */
    public static ApplicationsFilter createFromJson(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray(BLACK_LIST_KEY);
        List<String> blackList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            blackList.add(array.getString(i));
        }
        return new ApplicationsFilter(blackList);
    }

    /**
     * A missing or malformed file gives a filter that hides nothing.
     */
    public static ApplicationsFilter createFromFile(File file) {
        byte[] data = FileUtilities.readFile(file);
        if (data == null) {
            return new ApplicationsFilter();
        }
        try {
            return createFromJson(new String(data));
        } catch (JSONException e) {
            return new ApplicationsFilter();
        }
    }

    public List<String> getBlackList() {
        return blackList;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationsFilter && blackList.equals(((ApplicationsFilter) o).blackList);
    }

    @Override
    public int hashCode() {
        return blackList.hashCode();
    }
}
