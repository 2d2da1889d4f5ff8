/*
 * Checks SpeedTester's counts, timings and stop check against sockets and an HTTP server on this
 * machine. Connection times are measured against a listening port and against a port whose socket
 * was just closed. Resolve times are measured for a name that resolves and for one under .invalid.
 * Download speeds are measured against a 100,000-byte file and against a missing path. Each result
 * is read through its success and failure counts and through Parameter measurements.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.Parameter;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Real measurements against this machine; speed-test.example is on the hosts file's address. */
public class SpeedTesterTest {
    private final SpeedTester tester = new SpeedTester();

    @Test
    public void connectAndResolveTimes() throws Exception {
        InetAddress address = InetAddress.getByName("speed-test.example");
        // Port 0 lets the system pick a free port. The backlog of 10 lets the three connects wait
        // in the queue even though nothing accepts them.
        try (ServerSocket open = new ServerSocket(0, 10, address)) {
            TestResult ok = tester.measureConnectionTime("speed-test.example:" + open.getLocalPort(), 2000, 3, () -> false);
            assertEquals(3, ok.getSuccessfulAttempts());
            assertEquals(0, ok.getFailedAttempts());
            assertInOrder(ok.getMeasurement(Parameter.MIN_MS), ok.getMeasurement(Parameter.AVG_MS),
                    ok.getMeasurement(Parameter.MAX_MS), 2000);
        }
        int closedPort;
        // The socket closes at the end of this block, so the later connects target a port that
        // nothing is listening on.
        try (ServerSocket closed = new ServerSocket(0, 10, address)) {
            closedPort = closed.getLocalPort();
        }
        TestResult refused = tester.measureConnectionTime("speed-test.example:" + closedPort, 2000, 2, () -> false);
        assertEquals(0, refused.getSuccessfulAttempts());
        assertEquals(2, refused.getFailedAttempts());
        // Nothing measured reads as the worst value, so a time check fails on it.
        assertEquals(Long.MAX_VALUE, refused.getMeasurement(Parameter.AVG_MS));

        TestResult resolved = tester.measureResolveTime("speed-test.example", 2000, 2, () -> false);
        assertEquals(2, resolved.getSuccessfulAttempts());
        assertInOrder(resolved.getMeasurement(Parameter.MIN_MS), resolved.getMeasurement(Parameter.AVG_MS),
                resolved.getMeasurement(Parameter.MAX_MS), 2000);
        // Names under the reserved .invalid domain never resolve, so both attempts are counted as
        // failures.
        assertEquals(2, tester.measureResolveTime("no-such-host.invalid", 2000, 2, () -> false).getFailedAttempts());

        // With a stop check that is true from the start, no attempt runs: the result shows zero
        // successes and zero failures.
        TestResult stopped = tester.measureResolveTime("speed-test.example", 2000, 5, () -> true);
        assertEquals(0, stopped.getSuccessfulAttempts() + stopped.getFailedAttempts());
    }

    @Test
    public void downloadSpeeds() throws Exception {
        // A backlog of 0 makes HttpServer use the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("speed-test.example"), 0), 0);
        server.createContext("/file", exchange -> {
            // The fixed length of 100,000 sends a Content-Length header, so the client knows where
            // the body ends.
            exchange.sendResponseHeaders(200, 100_000);
            exchange.getResponseBody().write(new byte[100_000]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://speed-test.example:" + server.getAddress().getPort();
            TestResult ok = tester.measureDownloadSpeed(url + "/file", 5000, 2, 16384, 3, () -> false);
            assertEquals(2, ok.getSuccessfulAttempts());
            assertEquals(0, ok.getFailedAttempts());
            long minChunk = ok.getMeasurement(Parameter.MIN_CHUNK_DOWNLOAD_SPEED);
            assertTrue(minChunk > 0 && minChunk <= ok.getMeasurement(Parameter.AVG_CHUNK_DOWNLOAD_SPEED));
            long minFile = ok.getMeasurement(Parameter.MIN_FILE_DOWNLOAD_SPEED);
            assertTrue(minFile > 0 && minFile <= ok.getMeasurement(Parameter.AVG_FILE_DOWNLOAD_SPEED));

            // No context matches /none, so HttpServer answers 404 and both attempts fail.
            TestResult missing = tester.measureDownloadSpeed(url + "/none", 5000, 2, 16384, 3, () -> false);
            assertEquals(2, missing.getFailedAttempts());
            // A failed download reports a speed of 0. Like the Long.MAX_VALUE time above, this
            // reads as the worst value.
            assertEquals(0, missing.getMeasurement(Parameter.AVG_FILE_DOWNLOAD_SPEED));
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Passes only when 0 <= min <= avg <= max <= limit. For example, 1, 2, 5 with limit 2000
     * passes, but 3, 2, 5 fails, and the message then shows "3 2 5".
     */
    private static void assertInOrder(long min, long avg, long max, long limit) {
        assertTrue(min + " " + avg + " " + max, 0 <= min && min <= avg && avg <= max && max <= limit);
    }
}
