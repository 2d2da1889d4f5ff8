/*
 * Describes one pass/fail rule for a speed-test result: a metric type, a threshold, a severity and
 * a priority, built through the nested Builder. apply reads the matching measurement or attempt
 * count from a TestResult and returns true when the rule is violated. The controller uses severity
 * and priority to choose which violated rule to report.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.Parameter;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

public class Check {

    public enum SeverityLevel {
        WARNING,
        ERROR
    }

    public enum Type {
        MAX_MS,
        AVG_MS,
        MIN_MS,
        SUCCESSFUL_ATTEMPTS,
        FAILED_ATTEMPTS,
        MIN_CHUNK_DOWNLOAD_SPEED, AVG_CHUNK_DOWNLOAD_SPEED, MIN_FILE_DOWNLOAD_SPEED, AVG_FILE_DOWNLOAD_SPEED
    }

    private final Type type;
    private final int priority;
    private final SeverityLevel level;
    private final String title;
    /**
     * Compared directly with the measurement or attempt count in whatever unit that value has; no
     * conversion happens here.
     */
    private final long threshold;

    private Check(Builder builder) {
        this.type = builder.type;
        this.priority = builder.priority;
        this.level = builder.level;
        this.title = builder.title;
        this.threshold = builder.threshold;
    }

    public Type getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public SeverityLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public long getThreshold() {
        return threshold;
    }

    /**
     * Returns true when the result breaks the rule. Time metrics and failed attempts break it when
     * they are above the threshold; speeds and successful attempts break it when they are below.
     * Equality never breaks it. Example: AVG_MS with threshold 200 fails on 250 ms and passes on
     * 200 ms, while SUCCESSFUL_ATTEMPTS with threshold 3 fails on 2 successes.
     */
    public boolean apply(TestResult result) {
        switch (type) {
            case MIN_MS:
                return result.getMeasurement(Parameter.MIN_MS) > threshold;
            case AVG_MS:
                return result.getMeasurement(Parameter.AVG_MS) > threshold;
            case MAX_MS:
                return result.getMeasurement(Parameter.MAX_MS) > threshold;
            case FAILED_ATTEMPTS:
                return result.getFailedAttempts() > threshold;
            case SUCCESSFUL_ATTEMPTS:
                return result.getSuccessfulAttempts() < threshold;
            case MIN_CHUNK_DOWNLOAD_SPEED:
                return result.getMeasurement(Parameter.MIN_CHUNK_DOWNLOAD_SPEED) < threshold;
            case AVG_CHUNK_DOWNLOAD_SPEED:
                return result.getMeasurement(Parameter.AVG_CHUNK_DOWNLOAD_SPEED) < threshold;
            case MIN_FILE_DOWNLOAD_SPEED:
                return result.getMeasurement(Parameter.MIN_FILE_DOWNLOAD_SPEED) < threshold;
            case AVG_FILE_DOWNLOAD_SPEED:
                return result.getMeasurement(Parameter.AVG_FILE_DOWNLOAD_SPEED) < threshold;
            default:
                return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Check check = (Check) o;

        if (priority != check.priority) return false;
        if (threshold != check.threshold) return false;
        if (type != check.type) return false;
        if (level != check.level) return false;
        return title.equals(check.title);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + priority;
        result = 31 * result + level.hashCode();
        result = 31 * result + title.hashCode();
        // Folds the 64-bit threshold into 32 bits by XORing its high and low halves, the same mix
        // that Long.hashCode uses.
        result = 31 * result + (int) (threshold ^ (threshold >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Check{" +
                "type=" + type +
                ", priority=" + priority +
                ", level=" + level +
                ", title='" + title + '\'' +
                ", threshold=" + threshold +
                '}';
    }

    /**
     * Fluent builder with no validation: any field left unset stays null for references and 0 for
     * priority and threshold.
     */
    public static class Builder {

        private Type type;
        private int priority;
        private SeverityLevel level;
        private String title;
        private long threshold;

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder level(SeverityLevel level) {
            this.level = level;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder threshold(long threshold) {
            this.threshold = threshold;
            return this;
        }

        public Check build() {
            return new Check(this);
        }
    }
}
