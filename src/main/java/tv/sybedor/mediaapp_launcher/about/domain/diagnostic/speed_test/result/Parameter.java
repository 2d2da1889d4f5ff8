package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result;

/**
 * A measure of a TestResult: times in milliseconds, download speeds in kbit/s.
 */
public enum Parameter {
    MIN_MS,
    AVG_MS,
    MAX_MS,
    MIN_CHUNK_DOWNLOAD_SPEED,
    AVG_CHUNK_DOWNLOAD_SPEED,
    MIN_FILE_DOWNLOAD_SPEED,
    AVG_FILE_DOWNLOAD_SPEED
}
