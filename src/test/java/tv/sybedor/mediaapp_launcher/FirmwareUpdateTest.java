/*
 * Runs the box905w2 firmware path end to end on Robolectric. A list and an OTA zip are published,
 * the launcher starts as HOME, AskUpdate takes an Enter press, and the payload goes to a capturing
 * update engine whose status reports must lead to one reboot. The file also holds helpers the
 * other tests import: the list URL, the polling loop waitFor, the OTA zip builder and the md5
 * formatter. setUp and tearDown reset the shared Device state and Build.DISPLAY between tests.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater.Box905W2UpdaterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirmwareUpdateTest {
    static final String LIST = "http://updates.example/firmware/firmware_updates_2.json";
    private static final String DISPLAY = Build.DISPLAY;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path root;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot().toPath();
        server = StandIn.start(root, 0);
        // Device.PACKAGES is static and outlives a test, so it is cleared and only the media app
        // package at version 100 is put back.
        Device.PACKAGES.clear();
        Device.PACKAGES.put("tv.hophop_stb", 100);
    }

    @After
    public void tearDown() {
        FragmentViewManager.getInstance().clear();
        server.stop();
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", DISPLAY);
        // Puts back a default engine so the capturing one does not reach the next test.
        Device.updateEngine = new IUpdateEngine.Default();
    }

    @Test
    public void box905w2FirmwareIsCheckedAskedForAndHandedToTheUpdateEngine() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "box905w2 RQ2A.210505.003 100");
        byte[] payload = "payload of firmware 101".getBytes();
        byte[] zip = otaZip(payload);
        StandIn.publish(root, "http://updates.example/firmware/box905w2/ota_101.zip", zip);
        StandIn.publish(root, LIST, ("[{\"model\": \"BOX905W2\", \"branded_model\": \"box905w2\","
                + " \"from_firmware_version\": 100, \"launcher_key\": \"default\", \"to_firmware_version\": 101,"
                + " \"firmware_file\": \"box905w2/ota_101.zip\", \"firmware_file_md5\": \"" + md5(zip) + "\","
                + " \"method\": \"box905w2\", \"forced\": false}]").getBytes());
        // One-element arrays let the anonymous engine store what it receives, since locals used
        // inside it must be effectively final.
        String[] applied = new String[1];
        IUpdateEngineCallback[] engineCallback = new IUpdateEngineCallback[1];
        Device.updateEngine = new IUpdateEngine.Default() {
            @Override
            public void applyPayload(String url, long offset, long size, String[] headers) {
                applied[0] = url + " " + offset + " " + size + " " + String.join(",", headers);
            }

            @Override
            public boolean bind(IUpdateEngineCallback callback) {
                engineCallback[0] = callback;
                return true;
            }
        };

        MainActivity activity = startToReadyTitle();
        waitFor(() -> activity.isViewInTop(AskUpdate.class));
        LauncherApp app = (LauncherApp) activity.getApplicationContext();
        assertTrue(app.getFirmwareUpdater().isReadyToUpdate());

        // A down then an up event make one full Enter press while AskUpdate is on top; it is the
        // only input before the engine is called.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> applied[0] != null);
        assertTrue(activity.isViewInTop(Box905W2UpdaterView.class));
        File ota = new File(activity.getFilesDir(), "ota.zip");
        // 41 is where payload.bin's bytes begin in the zip: a 30-byte local file header plus the
        // 11-byte name. The size is the payload length because the entry is stored uncompressed.
        assertEquals("file:///" + ota.getPath() + " 41 " + payload.length + " RUN_POST_INSTALL=0", applied[0]);

        // The engine reports progress, then needs a few seconds before it is done: the box reboots.
        engineCallback[0].onStatusUpdate(UpdateEngine.UpdateStatusConstants.DOWNLOADING, 0.5f);
        // Lets the device run for three seconds between the progress report and the final status.
        Device.run(3000);
        engineCallback[0].onStatusUpdate(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        waitFor(() -> shadowOf(power).getTimesRebooted() == 1);
    }

    /** Starts the launcher as HOME; it starts the media app, which the user leaves at once. */
    static MainActivity startToReadyTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the started intent it finds, for the result
        // sent back next.
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        shadow.receiveResult(started[0], Activity.RESULT_OK, null);
        return activity;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for up to 90 seconds, letting Device run 200 ms between tries. met keeps the last
        // answer, so the assertion does not call the condition again after time runs out.
        long end = System.currentTimeMillis() + 90_000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Device.run(200);
        }
        assertTrue("condition not met in time", met);
    }

    /** A box905w2 OTA package: payload.bin stored first, no properties. */
    static byte[] otaZip(byte[] payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("payload.bin");
            // ZipOutputStream throws on a STORED entry unless its size and CRC-32 are set before
            // putNextEntry. Storing keeps the payload bytes unchanged inside the zip.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            CRC32 crc = new CRC32();
            crc.update(payload);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(payload);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        // Sign 1 makes BigInteger read the digest as positive. %032x pads with leading zeros, so a
        // digest whose first byte is zero still gives 32 hex digits instead of 30.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
