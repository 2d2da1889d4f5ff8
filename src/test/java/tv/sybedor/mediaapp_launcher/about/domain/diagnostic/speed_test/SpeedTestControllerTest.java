/*
 * Gives SpeedTestController a parameter supplier and a FixedTester that returns fixed measurements
 * and records each call, so the rules for choosing failed checks can be traced exactly. A first
 * controller loads the parameters into a TestsCache. A second controller, whose supplier always
 * throws and which uses a cache reopened on the same store, must still see both groups. The second
 * controller then runs the measurements, and its per-group reports are checked. waitFor polls with
 * Device.run for up to 20 seconds.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.app.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.sybedor.mediaapp_launcher.Device;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.Parameter;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedTestControllerTest {
    /**
     * Traced with FixedTester's values. The TCP test's AVG and MAX are 10, above 5, so e1 and e2
     * fail and e1 wins on priority 1. In the DNS test, e3 passes because 0 failed attempts does
     * not exceed 0, w1 passes (20 ≤ 50) and w2 fails (20 > 5). A download speed of 500 equals its
     * threshold and passes. The expected failed checks are therefore e1 and w2.
     */
    private static final String PARAMETERS = "{'groups': [{'id': 'g', 'title': 't', 'order': 1, 'tests': ["
            // two ERRORs fail: the lower priority number is taken, and no WARNING with it
            + "{'type': 'TCP_CONNECT', 'resource': 'h:1', 'time_limit': 1, 'attempts': 1, 'checks': ["
            + " {'type': 'AVG_MS', 'level': 'ERROR', 'priority': 2, 'title': 'e2', 'threshold': 5},"
            + " {'type': 'MAX_MS', 'level': 'ERROR', 'priority': 1, 'title': 'e1', 'threshold': 5},"
            + " {'type': 'AVG_MS', 'level': 'WARNING', 'priority': 1, 'title': 'w0', 'threshold': 5}]},"
            // no ERROR fails: the first failing WARNING by priority is taken
            + "{'type': 'DNS_RESOLVE', 'resource': 'h', 'time_limit': 1, 'attempts': 1, 'checks': ["
            + " {'type': 'FAILED_ATTEMPTS', 'level': 'ERROR', 'priority': 1, 'title': 'e3', 'threshold': 0},"
            + " {'type': 'SUCCESSFUL_ATTEMPTS', 'level': 'WARNING', 'priority': 3, 'title': 'w3', 'threshold': 2},"
            + " {'type': 'MIN_MS', 'level': 'WARNING', 'priority': 2, 'title': 'w2', 'threshold': 5},"
            + " {'type': 'AVG_MS', 'level': 'WARNING', 'priority': 1, 'title': 'w1', 'threshold': 50}]},"
            // equal to the threshold passes
            + "{'type': 'DOWNLOAD_SPEED', 'resource': 'u', 'time_limit': 1, 'attempts': 1, 'chunk_size': 7,"
            + " 'num_chunks': 3, 'checks': ["
            + " {'type': 'AVG_FILE_DOWNLOAD_SPEED', 'level': 'ERROR', 'priority': 1, 'title': 'e4', 'threshold': 500}]}]},"
            + "{'id': 'empty', 'title': 't', 'order': 2, 'tests': []}]}";

    /**
     * Records the measurement calls in the order the controller makes them.
     */
    private final List<String> measured = new ArrayList<>();

    /** Answers each measurement with fixed values and notes what it was asked. */
    private class FixedTester extends SpeedTester {
        @Override
        public TestResult measureConnectionTime(String resource, long timeLimit, int attempts, BooleanSupplier isStopped) {
            measured.add("connect " + resource);
            // One successful attempt, with AVG_MS and MAX_MS both 10, above the thresholds of 5.
            return result(1, Parameter.AVG_MS, 10, Parameter.MAX_MS, 10);
        }

        @Override
        public TestResult measureResolveTime(String host, long timeLimit, int attempts, BooleanSupplier isStopped) {
            measured.add("dns " + host);
            // AVG_MS and MIN_MS are both 20, which fails w2's threshold of 5 but passes w1's 50.
            return result(1, Parameter.AVG_MS, 20, Parameter.MIN_MS, 20);
        }

        @Override
        public TestResult measureDownloadSpeed(String url, long timeLimit, int attempts, int chunkSize,
                                               int numChunks, BooleanSupplier isStopped) {
            measured.add("download " + url + " " + chunkSize + "x" + numChunks);
            // result() takes two parameters; AVG_MS 0 fills the second, and no download check
            // reads it.
            return result(1, Parameter.AVG_FILE_DOWNLOAD_SPEED, 500, Parameter.AVG_MS, 0);
        }
    }

    @Test
    public void checksAreAppliedInOrderAndReportedPerGroup() throws Exception {
        // The cache keeps the parameters in the application's storage; a cache created later on
        // the same application reads them back.
        ITestsCache cache = TestsCache.create(RuntimeEnvironment.getApplication());
        SpeedTestController controller = new SpeedTestController(
                () -> PARAMETERS.replace('\'', '"'), cache, new FixedTester());
        controller.checkUpdate();
        // Two groups are expected, "g" and "empty".
        waitFor(() -> controller.getTestGroup().size() == 2);

        // A later failed load keeps the stored parameters, also for a new cache on the same store.
        ITestsCache reopened = TestsCache.create(RuntimeEnvironment.getApplication());
        SpeedTestController failing = new SpeedTestController(() -> {
            throw new IOException("no server");
        }, reopened, new FixedTester());
        failing.checkUpdate();
        // Gives the failed load time to finish before the group count is read.
        Device.run(500);
        assertEquals(2, failing.getTestGroup().size());

        List<SpeedTestController.Report> reports = Collections.synchronizedList(new ArrayList<>());
        List<SpeedTestController.Report> emptyGroup = Collections.synchronizedList(new ArrayList<>());
        // Both report streams are subscribed to before measureAll, so the first progress report is
        // not missed.
        failing.getReportByGroup("g").subscribe(reports::add);
        failing.getReportByGroup("empty").subscribe(emptyGroup::add);
        Device.run(500); // the reports are subscribed to on an io thread
        failing.measureAll().subscribe();
        // "g" gives two reports, a progress one and then the result.
        waitFor(() -> reports.size() == 2);
        // The extra time lets any late report for "empty" arrive, so the check that it has only
        // one means something.
        Device.run(300);

        // Each group first shows progress; a group without tests gets no final report.
        assertEquals(1, emptyGroup.size());
        assertTrue(emptyGroup.get(0).showProgressBar && reports.get(0).showProgressBar);
        assertFalse(reports.get(1).showProgressBar);
        List<String> titles = new ArrayList<>();
        for (Check check : reports.get(1).failedChecks) {
            titles.add(check.getTitle());
        }
        assertEquals(List.of("e1", "w2"), titles);
        // The calls follow the order of the tests within "g", and the empty group makes none.
        assertEquals(List.of("connect h:1", "dns h", "download u 7x3"), measured);
    }

    private static TestResult result(int successful, Parameter p1, long v1, Parameter p2, long v2) {
        // Map.of throws on duplicate keys, so p1 and p2 must differ; the second TestResult
        // argument is 0 for every result here.
        return new TestResult(successful, 0, new EnumMap<>(Map.of(p1, v1, p2, v2)));
    }

    /**
     * Returns without failing on timeout; the assertions after it then fail instead.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Device.run(100);
        }
    }
}
