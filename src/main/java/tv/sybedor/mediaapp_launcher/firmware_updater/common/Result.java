package tv.sybedor.mediaapp_launcher.firmware_updater.common;

/**
 * Outcome of a firmware update check, from the signature check to the ready download.
 */
public enum Result {
    /** No check has finished yet. */
    NOT_READY,
    SIGNATURE_NOT_VALID,
    FIRMWARE_UPDATES_EMPTY,
    FIRMWARE_NOT_FOUND_IN_LIST,
    FIRMWARE_INFO_NOT_VALID,
    FIRMWARE_UPDATE_UNAVAILABLE_FOR_DEVICE,
    UPDATE_METHOD_NOT_SUPPORTED,
    HAS_OTHER_MAC,
    /**
     * The saved info matches the list entry: a download already begun is kept. The loader also
     * ends here when the file could not be loaded whole; the next check resumes it.
     */
    TRY_DOWNLOAD,
    /** The list entry differs from the saved info: earlier downloads are dropped. */
    DOWNLOAD_AGAIN,
    FIRMWARE_MD5_ERROR,
    READY_TO_UPDATE
}
