package tv.sybedor.mediaapp_launcher.applications;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

/**
 * The package names that were installed when the application filter was last applied. File form:
 * a JSON array of package names, as toString gives it.
 */
public class EnabledApps {
    private final List<String> packages = new ArrayList<>();

    public EnabledApps() {
    }

    public EnabledApps(List<InstalledApplication> apps) {
        for (InstalledApplication app : apps) {
            packages.add(app.packageName());
        }
    }

    /**
     * A missing or malformed file gives an empty list.
     */
    public static EnabledApps createFromFile(File file) {
        EnabledApps enabledApps = new EnabledApps();
        byte[] data = FileUtilities.readFile(file);
        if (data == null) {
            return enabledApps;
        }
        try {
            JSONArray array = new JSONArray(new String(data));
            for (int i = 0; i < array.length(); i++) {
                enabledApps.packages.add(array.getString(i));
            }
        } catch (JSONException e) {
            enabledApps.packages.clear();
        }
        return enabledApps;
    }

    @Override
    public String toString() {
        return new JSONArray(packages).toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnabledApps && packages.equals(((EnabledApps) o).packages);
    }

    @Override
    public int hashCode() {
        return packages.hashCode();
    }
}
