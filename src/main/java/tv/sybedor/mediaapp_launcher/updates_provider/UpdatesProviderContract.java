/*
 * Defines the names shared by the update provider and its client. These are the authority, the
 * table and path name, the column names, the four record names and builders for the table URI and
 * the per-record URIs.
 */
package tv.sybedor.mediaapp_launcher.updates_provider;

import android.net.Uri;

public final class UpdatesProviderContract {
    // Content authority
    public static final String CONTENT_AUTHORITY = "tv.mitevik.hophop_launcher.updates_provider";
    /**
     * Every URI below extends this base with the path "updates".
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Paths
    public static final String PATH_UPDATES = "updates";

    // Names
    public static final String SETTINGS_NAME = "settings";
    /**
     * Each of these names serves both as the value of the name column and as the last segment of a
     * record's URI.
     */
    public static final String MEDIAAPP_NAME = "mediaapp";
    public static final String LAUNCHER_NAME = "launcher";
    public static final String FIRMWARE_NAME = "firmware";

    public static final class UpdatesEntry {
        /**
         * The table name is the path segment itself, so the provider's matcher can use it
         * directly.
         */
        public static final String TABLE_NAME = PATH_UPDATES;
        public static final String COL_NAME = "name";
        public static final String COL_CUR_VERSION = "cur_version";
        public static final String COL_NEW_VERSION = "new_version";
        public static final String COL_HAS_UPDATES = "has_updates";
    }

    public static Uri baseUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_UPDATES)
                .build();
    }

    /**
     * Gives .../updates/settings, which the provider matches as one record whose name is
     * "settings". The three builders below work in the same way.
     */
    public static Uri settingsUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_UPDATES)
                .appendPath(SETTINGS_NAME)
                .build();
    }

    public static Uri mediaAppUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_UPDATES)
                .appendPath(MEDIAAPP_NAME)
                .build();
    }

    public static Uri launcherUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_UPDATES)
                .appendPath(LAUNCHER_NAME)
                .build();
    }

    public static Uri firmwareUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_UPDATES)
                .appendPath(FIRMWARE_NAME)
                .build();
    }
}
