package tv.sybedor.mediaapp_launcher.app_manager;

/**
 * Outcomes of an app manager check: the inspector's verdict on the update list, then the
 * updater's own steps.
 */
public enum Result {
    UNKNOWN_ERROR,
    UPDATES_NOT_FOUND_IN_LIST,
    TRY_DOWNLOAD_APK,
    DOWNLOAD_AGAIN,
    SIGNATURE_NOT_VALID,
    DOWNLOAD_ERROR,
    READY_TO_UPDATE
}
