package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the speed-test parameters JSON in shared preferences, so it outlives restarts, and parses
 * it on every read. Format (units as on TestParameters, check fields as on Check):
 * <pre>
 * {"groups": [{"id": "dns", "title": "speed_test_dns_speed", "order": 1, "tests": [
 *     {"type": "DNS_RESOLVE", "resource": "speed-test.example", "time_limit": 1000, "attempts": 3,
 *      "checks": [{"type": "AVG_MS", "level": "ERROR", "priority": 1, "title": "dns", "threshold": 200}]}]}]}
 * </pre>
 * A DOWNLOAD_SPEED test also has "chunk_size" and "num_chunks". Nothing stored, or a text that
 * does not parse, gives no groups and no tests.
 */
public class TestsCache implements ITestsCache {

    private static final String PREFERENCES_NAME = "speed_tests";
    private static final String KEY_PARAMETERS = "parameters";

    private final SharedPreferences preferences;

    private TestsCache(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static TestsCache create(Context context) {
        return new TestsCache(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    @Override
    public void put(String json) {
        preferences.edit().putString(KEY_PARAMETERS, json).apply();
    }

    @Override
    public List<TestGroup> getAllGroups() {
        List<TestGroup> groups = new ArrayList<>();
        try {
            JSONArray array = readGroups();
            for (int i = 0; i < array.length(); i++) {
                JSONObject group = array.getJSONObject(i);
                groups.add(new TestGroup(group.getString("id"), group.getString("title"), group.getInt("order")));
            }
        } catch (JSONException e) {
            groups.clear();
        }
        return groups;
    }

    @Override
    public List<TestParameters> getTestsByGroup(String groupId) {
        List<TestParameters> tests = new ArrayList<>();
        try {
            JSONArray array = readGroups();
            for (int i = 0; i < array.length(); i++) {
                JSONObject group = array.getJSONObject(i);
                if (!groupId.equals(group.getString("id"))) {
                    continue;
                }
                JSONArray testArray = group.getJSONArray("tests");
                for (int j = 0; j < testArray.length(); j++) {
                    tests.add(parseTest(testArray.getJSONObject(j)));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: an unknown type or level name
            tests.clear();
        }
        return tests;
    }

    private JSONArray readGroups() throws JSONException {
        String json = preferences.getString(KEY_PARAMETERS, null);
        if (json == null) {
            return new JSONArray();
        }
        return new JSONObject(json).getJSONArray("groups");
    }

    private static TestParameters parseTest(JSONObject test) throws JSONException {
        List<Check> checks = new ArrayList<>();
        JSONArray checkArray = test.getJSONArray("checks");
        for (int i = 0; i < checkArray.length(); i++) {
            JSONObject check = checkArray.getJSONObject(i);
            checks.add(new Check.Builder()
                    .type(Check.Type.valueOf(check.getString("type")))
                    .level(Check.SeverityLevel.valueOf(check.getString("level")))
                    .priority(check.getInt("priority"))
                    .title(check.getString("title"))
                    .threshold(check.getLong("threshold"))
                    .build());
        }
        return new TestParameters(TestParameters.Type.valueOf(test.getString("type")),
                test.getString("resource"), test.getLong("time_limit"), test.getInt("attempts"),
                test.optInt("chunk_size"), test.optInt("num_chunks"), checks);
    }
}
