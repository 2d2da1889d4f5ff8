/*
 * Holds the package, APK path, version code and md5 of one requested update, and keeps them in a
 * small JSON file so a later run can compare a new request with the saved one. Instances are
 * immutable and are built through the nested Builder. createFromFile reads the file's lines, joins
 * them and passes the text to createFromJson, while saveToFile writes the output of toJsonString
 * through FileUtilities. equals and hashCode compare only the path, the version code and the md5.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

public class AppManagerUpdateInfo {

    private static final String JSON_PACKAGE_ID = "package_id";
    private static final String JSON_PATH_TO_APK = "path_to_apk";
    private static final String JSON_VERSION_CODE = "version_code";
    private static final String JSON_MD5 = "md5";
    private final String packageId;
    private final String pathToApk;
    private final int versionCode;
    private final String md5;

    /**
     * Returns null for a null or empty name, without touching the file system.
     */
    public static AppManagerUpdateInfo createFromFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        return createFromFile(new File(fileName));
    }

    /**
     * Returns null when the file is null or cannot be opened or read, because any IOException,
     * including a missing file, is swallowed. Otherwise it returns the result of createFromJson,
     * which is never null.
     */
    public static AppManagerUpdateInfo createFromFile(File file) {
        if (file == null) {
            return null;
        }
        AppManagerUpdateInfo res = null;
        try (FileReader fr = new FileReader(file)) {
            try (BufferedReader breader = new BufferedReader(fr)) {
                StringBuilder jsonStringBuilder = new StringBuilder();
                String str;
                // readLine strips the line terminators, so the lines are joined with nothing
                // between them.
                while ((str = breader.readLine()) != null) {
                    jsonStringBuilder.append(str);
                }
                res = createFromJson(jsonStringBuilder.toString());
            }
        } catch (IOException ignore) {
        }
        return res;
    }

    /**
     * Always returns an instance. All four keys must be present with the right types; if any one
     * is missing, every field falls back to "" or 0. For example, a record that lacks only md5
     * also loses its path and version code, and then equals no real request.
     */
    public static AppManagerUpdateInfo createFromJson(String jsonString) {
        String packageId = "";
        String pathToApk = "";
        int versionCode = 0;
        String md5 = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            packageId = jsonObject.getString(JSON_PACKAGE_ID);
            pathToApk = jsonObject.getString(JSON_PATH_TO_APK);
            versionCode = jsonObject.getInt(JSON_VERSION_CODE);
            md5 = jsonObject.getString(JSON_MD5);
        } catch (JSONException | NullPointerException ignore) {
            // a partially parsed object falls back to empty values
            packageId = "";
            pathToApk = "";
            versionCode = 0;
            md5 = "";
        }
        return new AppManagerUpdateInfo.Builder().packageId(packageId).pathToApk(pathToApk)
                .versionCode(versionCode).md5(md5).build();
    }

    /**
     * Returns "" if a put fails, and saveToFile then writes that empty text.
     */
    private String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_PACKAGE_ID, packageId);
            jsonObject.put(JSON_PATH_TO_APK, pathToApk);
            jsonObject.put(JSON_VERSION_CODE, versionCode);
            jsonObject.put(JSON_MD5, md5);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A null or empty name leaves everything untouched; otherwise the JSON text is handed to
     * FileUtilities.saveFile.
     */
    public void saveToFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        String jsonString = toJsonString();
        File file = new File(fileName);
        FileUtilities.saveFile(file, jsonString);
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPathToApk() {
        return pathToApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * Fields are copied from the builder without checks, so any builder string that was never set
     * stays null here.
     */
    private AppManagerUpdateInfo(Builder builder) {
        packageId = builder.packageId;
        pathToApk = builder.pathToApk;
        versionCode = builder.versionCode;
        md5 = builder.md5;
    }

    /**
     * Fields start as null and 0; createFromJson sets all four, whereas AppManagerUpdateInspector
     * sets them from an update item.
     */
    public static final class Builder {
        private String packageId;
        private String pathToApk;
        private int versionCode;
        private String md5;

        public Builder packageId(String packageId) {
            this.packageId = packageId;
            return this;
        }

        public Builder pathToApk(String pathToApk) {
            this.pathToApk = pathToApk;
            return this;
        }

        public Builder versionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public AppManagerUpdateInfo build() {
            return new AppManagerUpdateInfo(this);
        }
    }

    /**
     * packageId takes no part in the comparison, so two records with the same path, version code
     * and md5 are equal even when their packages differ. pathToApk and md5 are dereferenced, so
     * both must be non-null on this instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AppManagerUpdateInfo that = (AppManagerUpdateInfo) o;

        if (versionCode != that.versionCode) {
            return false;
        }
        if (!pathToApk.equals(that.pathToApk)) {
            return false;
        }
        return md5.equals(that.md5);
    }

    /**
     * Combines the same three fields as equals, using multiplier 31, so equal objects get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = pathToApk.hashCode();
        result = 31 * result + versionCode;
        result = 31 * result + md5.hashCode();
        return result;
    }
}
