/*
 * Shows speed test results on the Diagnostic tab of About, using parameters that StandIn serves.
 * The test publishes the parameters JSON and a 100,000-byte file and starts MainActivity. It waits
 * until SpeedTestController has loaded groups, then opens About and moves to Diagnostic. It checks
 * the row titles and progress bars, waits until the download row's progress is hidden, and checks
 * each row's value text and colour span. row() and text() find a part inside one row by two ids,
 * because all rows share the same inner ids.
 */
package tv.sybedor.mediaapp_launcher.about;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;
import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.Device;
import tv.sybedor.mediaapp_launcher.DeviceApp;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.StandIn;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DotsProgressBar;
import tv.sybedor.mediaapp_launcher.common.Command;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DeviceApp runs the scheduled start-up checks that load the speed test parameters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpeedTestScreenTest {
    // Listed out of order: the rows follow "order". Port 9 of speed-test.example refuses connections.
    private static final String PARAMETERS = "{'groups': ["
            + "{'id': 'download', 'title': 'speed_test_download_speed', 'order': 3, 'tests': ["
            + " {'type': 'DOWNLOAD_SPEED', 'resource': 'http://speed-test.example/file.bin', 'time_limit': 5000,"
            + "  'attempts': 2, 'chunk_size': 16384, 'num_chunks': 4, 'checks': ["
            + "  {'type': 'AVG_FILE_DOWNLOAD_SPEED', 'level': 'WARNING', 'priority': 1, 'title': 'speed', 'threshold': 1000000000}]}]},"
            + "{'id': 'dns', 'title': 'speed_test_dns_speed', 'order': 1, 'tests': ["
            + " {'type': 'DNS_RESOLVE', 'resource': 'speed-test.example', 'time_limit': 2000, 'attempts': 3, 'checks': ["
            + "  {'type': 'AVG_MS', 'level': 'ERROR', 'priority': 1, 'title': 'dns', 'threshold': 1000}]}]},"
            + "{'id': 'connect', 'title': 'speed_test_connection_time', 'order': 2, 'tests': ["
            + " {'type': 'TCP_CONNECT', 'resource': 'speed-test.example:80', 'time_limit': 2000, 'attempts': 3, 'checks': []},"
            + " {'type': 'TCP_CONNECT', 'resource': 'speed-test.example:9', 'time_limit': 2000, 'attempts': 2, 'checks': ["
            + "  {'type': 'FAILED_ATTEMPTS', 'level': 'ERROR', 'priority': 1, 'title': 'unreachable', 'threshold': 0}]}]}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started inside the test; stop() calls it unconditionally after the test.
     */
    private StandInServer server;
    private MainActivity activity;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void diagnosticTabShowsTheMeasuredGroups() throws Exception {
        Path root = folder.getRoot().toPath();
        // Single quotes in PARAMETERS are turned into double quotes to give valid JSON.
        StandIn.publish(root, "https://server-api.example/speed_tests.json",
                PARAMETERS.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // The file that the DOWNLOAD_SPEED test fetches in 4 chunks of 16,384 bytes.
        StandIn.publish(root, "http://speed-test.example/file.bin", new byte[100_000]);
        server = StandIn.start(root, 0);
        Device.PACKAGES.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LauncherApp app = (LauncherApp) activity.getApplication();
        // The scheduled checks at start load the parameters (SpeedTestController.checkUpdate).
        long end = System.currentTimeMillis() + 30_000;
        // The wait is capped at 30 seconds of real time; the assertions below fail if no group
        // loads by then.
        while (app.getSpeedTestController().getTestGroup().isEmpty() && System.currentTimeMillis() < end) {
            Device.run(200);
        }

        app.getRouter().putCommand(Command.ALL_APPLICATIONS);
        app.getRouter().putCommand(Command.ABOUT);
        // With no media app update, About opens on Service, and LEFT wraps round to Diagnostic.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        shadowOf(getMainLooper()).idle();
        // The group titles in the JSON are string resource names, shown here as their texts.
        assertEquals("DNS speed", text(R.id.DiagnosticDnsSpeed, R.id.DiagnosticItemTitle).toString());
        assertEquals("Connection time", text(R.id.DiagnosticConnectionTime, R.id.DiagnosticItemTitle).toString());
        // Each row has its progress bar (shown until its group's result, which may already be in).
        assertTrue(((ViewGroup) row(R.id.DiagnosticDownloadingSpeed, R.id.DiagnosticItemProgress)).getChildAt(0)
                instanceof DotsProgressBar);

        // Only the download row is polled, for up to 60 seconds; the assertions below expect the
        // DNS and connection rows to have finished by then as well.
        end = System.currentTimeMillis() + 60_000;
        while (row(R.id.DiagnosticDownloadingSpeed, R.id.DiagnosticItemProgress).getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < end) {
            Device.run(200);
        }
        // The DNS check passes unless the average goes over 1000 ms, and a row with no failed
        // check shows "OK".
        assertEquals("OK", text(R.id.DiagnosticDnsSpeed, R.id.DiagnosticItemValue).toString());
        // Port 9 refuses connections, so FAILED_ATTEMPTS goes above 0 and the ERROR check
        // "unreachable" shows. The text is the level's letter followed by the title, in the error
        // colour.
        assertCheck("Eunreachable", R.color.diagnostic_error, R.id.DiagnosticConnectionTime);
        // No download reaches 1,000,000,000 per second, so the WARNING check "speed" shows in the
        // warning colour.
        assertCheck("Wspeed", R.color.diagnostic_warning, R.id.DiagnosticDownloadingSpeed);
    }

    private void assertCheck(String text, int color, int rowId) {
        CharSequence value = text(rowId, R.id.DiagnosticItemValue);
        assertEquals(text, value.toString());
        // The colour of the first ForegroundColorSpan in the value must match the colour resource
        // for the check's level.
        ForegroundColorSpan[] spans = ((Spanned) value).getSpans(0, value.length(), ForegroundColorSpan.class);
        assertEquals(activity.getResources().getColor(color), spans[0].getForegroundColor());
    }

    private View row(int rowId, int partId) {
        // The part id is looked up inside the row, because every row uses the same item ids.
        return activity.findViewById(rowId).findViewById(partId);
    }

    private CharSequence text(int rowId, int partId) {
        return ((TextView) row(rowId, partId)).getText();
    }
}
