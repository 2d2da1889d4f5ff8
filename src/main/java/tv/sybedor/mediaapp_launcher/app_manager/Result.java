package tv.sybedor.mediaapp_launcher.app_manager;

/**
 * The inspector's verdict on the app manager's update list.
 */
public enum Result {
    UNKNOWN_ERROR,
    UPDATES_NOT_FOUND_IN_LIST,
    TRY_DOWNLOAD_APK,
    DOWNLOAD_AGAIN
}
