package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.util.List;

/**
 * One speed test: what to measure (type), against which resource, how often and for how long,
 * and the checks its result must pass. Times are in milliseconds, download speeds in kbit/s.
 * TCP_CONNECT takes "host:port", DNS_RESOLVE a host name,
 * DOWNLOAD_SPEED a URL read in numChunks chunks of chunkSize bytes.
 */
public class TestParameters {

    public enum Type {
        TCP_CONNECT,
        DNS_RESOLVE,
        DOWNLOAD_SPEED
    }

    private final Type type;
    private final String resource;
    private final long timeLimit;
    private final int attempts;
    private final int chunkSize;
    private final int numChunks;
    private final List<Check> checkList;

    public TestParameters(Type type, String resource, long timeLimit, int attempts, int chunkSize,
                          int numChunks, List<Check> checkList) {
        this.type = type;
        this.resource = resource;
        this.timeLimit = timeLimit;
        this.attempts = attempts;
        this.chunkSize = chunkSize;
        this.numChunks = numChunks;
        this.checkList = checkList;
    }

    public Type getType() {
        return type;
    }

    public String getResource() {
        return resource;
    }

    /**
     * The longest one attempt may take.
     */
    public long getTimeLimit() {
        return timeLimit;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getNumChunks() {
        return numChunks;
    }

    public List<Check> getCheckList() {
        return checkList;
    }
}
