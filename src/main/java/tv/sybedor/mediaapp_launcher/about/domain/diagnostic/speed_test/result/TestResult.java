package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result;

import java.util.Map;

/**
 * What one speed test measured over its attempts.
 */
public class TestResult {

    private final int successfulAttempts;
    private final int failedAttempts;
    private final Map<Parameter, Long> measurements;

    public TestResult(int successfulAttempts, int failedAttempts, Map<Parameter, Long> measurements) {
        this.successfulAttempts = successfulAttempts;
        this.failedAttempts = failedAttempts;
        this.measurements = measurements;
    }

    /**
     * A measure nothing was taken for reads as the worst value: an endless time or a zero speed,
     * so every check on it fails.
     */
    public long getMeasurement(Parameter parameter) {
        Long value = measurements.get(parameter);
        if (value != null) {
            return value;
        }
        return parameter.name().endsWith("_MS") ? Long.MAX_VALUE : 0;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public int getSuccessfulAttempts() {
        return successfulAttempts;
    }

    @Override
    public String toString() {
        return "TestResult{successful=" + successfulAttempts + ", failed=" + failedAttempts
                + ", measurements=" + measurements + '}';
    }
}
