/*
 * Checks the firmware update rules one step at a time. The inspector matches this box's entry in
 * the list and keeps a download-info JSON file. The user fraction is drawn once per device and
 * kept in shared preferences. The loader resumes a partial file and checks its md5. The full
 * FirmwareUpdater check must end in the result of its first failing step. Each test builds its own
 * folders from the TemporaryFolder rule, and tearDown puts back Build.DISPLAY after the last test
 * changes it.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.os.Build;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareLoader;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesInspector;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUserFractionChecker;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.Loader;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.sybedor.mediaapp_launcher.FirmwareUpdateTest.LIST;
import static tv.sybedor.mediaapp_launcher.FirmwareUpdateTest.md5;
import static tv.sybedor.mediaapp_launcher.FirmwareUpdateTest.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirmwareRulesTest {
    /**
     * Read once when the class loads, before any test changes it, so tearDown can restore the
     * static field that later tests in the same runtime see.
     */
    private static final String DISPLAY = Build.DISPLAY;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", DISPLAY);
    }

    /**
     * Builds one list entry that goes from `from` to from + 1, e.g. 100 to 101. Branded model,
     * launcher key and file name are fixed, and the MAC filter files are empty; only model, md5,
     * method and fraction vary between cases.
     */
    private static FirmwareUpdateItem item(String model, int from, String md5, String method, float fraction) {
        return new FirmwareUpdateItem.Builder().model(model).brandedModel("b").fromFirmwareVersion(from)
                .launcherKey("default").toFirmwareVersion(from + 1).firmwareFilePath("fw.zip").firmwareFileMd5(md5)
                .updateMethod(method).fractionOfUsers(fraction).ethMacFilterFile("").wifiMacFilterFile("").build();
    }

    @Test
    public void inspectorPicksThisBoxAndKeepsOrDropsTheDownloadBegun() throws Exception {
        // Every check in this test shares this path: the inspector records what it picked here and
        // reads it back on later checks.
        String info = tmp.newFolder().getPath() + "/info.json";
        FirmwareUpdateItem box = item("BOX905W2", 100, "", "", 1);
        List<FirmwareUpdateItem> list = Arrays.asList(item("BOX213", 100, "m1", "box213", 1),
                item("BOX905W2", 100, "m1", "box905w2", 1));
        // Of the two entries only the BOX905W2 one matches the box, as the method stored in the
        // info file confirms.
        assertEquals(Result.TRY_DOWNLOAD, new FirmwareUpdatesInspector(list, box, info).check());
        assertEquals("box905w2", FirmwareInfo.createFromFile(info).method());
        // A second check on the same list finds the download already begun and stays at
        // TRY_DOWNLOAD.
        assertEquals(Result.TRY_DOWNLOAD, new FirmwareUpdatesInspector(list, box, info).check());
        list = Arrays.asList(item("BOX905W2", 100, "m2", "box905w2", 1));
        // The same entry with a new md5 no longer fits the begun download, so the result is
        // DOWNLOAD_AGAIN and the file is rewritten with m2.
        assertEquals(Result.DOWNLOAD_AGAIN, new FirmwareUpdatesInspector(list, box, info).check());
        assertEquals("m2", FirmwareInfo.createFromFile(info).firmwareMd5());

        // A box on version 99 finds no entry, since every entry starts from 100.
        assertEquals(Result.FIRMWARE_NOT_FOUND_IN_LIST,
                new FirmwareUpdatesInspector(list, item("BOX905W2", 99, "", "", 1), info).check());
        list = Arrays.asList(item("BOX905W2", 100, "m3", "", 1));
        // An entry with an empty method is rejected, and the info file still holds m2, so a
        // rejected entry does not overwrite it.
        assertEquals(Result.FIRMWARE_INFO_NOT_VALID, new FirmwareUpdatesInspector(list, box, info).check());
        assertEquals("m2", FirmwareInfo.createFromFile(info).firmwareMd5());
    }

    @Test
    public void fractionOfUsersIsDrawnOncePerDeviceAndComparedWithTheEntry() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds the fraction with 0.5 before the checker exists; the asserts below hold only if
        // generateFractionOfUsers keeps a value already stored.
        context.getSharedPreferences("firmware_user_fraction", 0).edit().putFloat("fraction_of_users", 0.5f).commit();
        FirmwareUserFractionChecker checker = new FirmwareUserFractionChecker(context);
        checker.generateFractionOfUsers();
        FirmwareUpdateItem box = item("BOX905W2", 100, "", "", 0);
        // A stored 0.5 against an entry fraction of 0.4 gives no update, but against 0.6 it does.
        // An entry for another model never counts.
        assertFalse(checker.isUpdateAvailable(Arrays.asList(item("BOX905W2", 100, "m", "x", 0.4f)), box));
        assertTrue(checker.isUpdateAvailable(Arrays.asList(item("BOX905W2", 100, "m", "x", 0.6f)), box));
        assertFalse(checker.isUpdateAvailable(Arrays.asList(item("BOX213", 100, "m", "x", 1)), box));

        // With the preference cleared a fresh value is drawn. It must lie in [0, 1), and a second
        // checker on the same context must keep it, so the draw is per device, not per checker.
        context.getSharedPreferences("firmware_user_fraction", 0).edit().clear().commit();
        checker.generateFractionOfUsers();
        float drawn = context.getSharedPreferences("firmware_user_fraction", 0).getFloat("fraction_of_users", -1);
        new FirmwareUserFractionChecker(context).generateFractionOfUsers();
        assertTrue(drawn >= 0 && drawn < 1);
        assertEquals(drawn, context.getSharedPreferences("firmware_user_fraction", 0).getFloat("fraction_of_users", -1), 0);
    }

    @Test
    public void loaderResumesChecksMd5AndKeepsAPartialFile() throws Exception {
        Path root = tmp.newFolder().toPath();
        StandInServer server = StandIn.start(root, 0);
        try {
            // Seeded Random gives the same 200,000 bytes on every run, so the 70,000 written below
            // are a true prefix to resume from.
            byte[] data = new byte[200_000];
            new java.util.Random(1).nextBytes(data);
            StandIn.publish(root, "http://updates.example/firmware/fw.zip", data);
            File dir = tmp.newFolder();
            String info = dir + "/info.json";
            File save = new File(dir, "tmp.zip");
            Firmware firmware = new Firmware(new File(dir, "update.zip"), save);
            Loader loader = new Loader(new OkHttpClient(), "ua");
            FirmwareInfo fw = new FirmwareInfo();
            fw.setFirmwareFile("fw.zip");
            fw.setFirmwareMd5(md5(data));
            fw.saveToFile(info);
            // Leaves a partial download in the save file; READY_TO_UPDATE with the whole file
            // equal to data shows the loader continued from it.
            Files.write(save.toPath(), Arrays.copyOf(data, 70_000));
            FirmwareLoader fwLoader = new FirmwareLoader(null, loader, "http://updates.example/firmware", info,
                    firmware, m -> { });
            assertEquals(Result.READY_TO_UPDATE, fwLoader.start());
            assertArrayEquals(data, Files.readAllBytes(save.toPath()));

            // Same full file, but the info file now names another md5.
            fw.setFirmwareMd5(md5(new byte[1]));
            fw.saveToFile(info);
            assertEquals(Result.FIRMWARE_MD5_ERROR, fwLoader.start());
            // A file the server lacks, with no partial file left, gives TRY_DOWNLOAD rather than
            // an md5 error.
            fw.setFirmwareFile("missing.zip");
            fw.saveToFile(info);
            save.delete();
            assertEquals(Result.TRY_DOWNLOAD, fwLoader.start());
        } finally {
            server.stop();
        }
    }

    @Test
    public void checkEndsInTheResultOfItsFirstFailingStep() throws Exception {
        // Set before getFirmwareUpdater is reached through the application; tearDown restores the
        // real value.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "box905w2 RQ2A.210505.003 100");
        Path root = tmp.newFolder().toPath();
        StandInServer server = StandIn.start(root, 0);
        try {
            FirmwareUpdater updater = ((LauncherApp) RuntimeEnvironment.getApplication()).getFirmwareUpdater();
            byte[] zip = FirmwareUpdateTest.otaZip(new byte[10]);
            StandIn.publish(root, "http://updates.example/firmware/ota.zip", zip);
            StandIn.publish(root, "http://updates.example/firmware/eth.txt", "00:00:5e:00:53:01\n".getBytes());
            // The %s slots are model, md5 and Ethernet MAC filter file, so each case below changes
            // one field and fails one step.
            String entry = "[{\"model\": \"%s\", \"branded_model\": \"box905w2\", \"from_firmware_version\": 100,"
                    + " \"launcher_key\": \"default\", \"to_firmware_version\": 101, \"firmware_file\": \"ota.zip\","
                    + " \"firmware_file_md5\": \"%s\", \"method\": \"box905w2\", \"eth_mac_filter_file\": \"%s\"}]";
            // With a .sig beside the list the check stops at SIGNATURE_NOT_VALID before looking at
            // the model. Deleting that file under root lets the later checks get past this step.
            StandIn.publish(root, LIST + ".sig", new byte[256]);
            StandIn.publish(root, LIST, String.format(entry, "BOX905W2", md5(zip), "").getBytes());
            assertEquals(Result.SIGNATURE_NOT_VALID, check(updater));
            Files.delete(root.resolve("updates.example/firmware/firmware_updates_2.json.sig"));
            StandIn.publish(root, LIST, String.format(entry, "BOX213", md5(zip), "").getBytes());
            assertEquals(Result.FIRMWARE_NOT_FOUND_IN_LIST, check(updater));
            StandIn.publish(root, LIST, String.format(entry, "BOX905W2", md5(zip), "eth.txt").getBytes());
            // Naming eth.txt as the Ethernet MAC filter file, with everything else valid, gives
            // HAS_OTHER_MAC.
            assertEquals(Result.HAS_OTHER_MAC, check(updater));
            StandIn.publish(root, LIST, String.format(entry, "BOX905W2", md5(new byte[1]), "").getBytes());
            // After an md5 failure the firmware info file is gone, so the next check does not
            // resume from it.
            assertEquals(Result.FIRMWARE_MD5_ERROR, check(updater));
            assertFalse(new File(updater.mFirmwareInfoFilePath).exists());
            StandIn.publish(root, LIST, String.format(entry, "BOX905W2", md5(zip), "").getBytes());
            // With every field valid the same updater still reaches READY_TO_UPDATE, so the
            // earlier failures leave it reusable.
            assertEquals(Result.READY_TO_UPDATE, check(updater));
        } finally {
            server.stop();
        }
    }

    /**
     * The check must be accepted. The helper then polls until isChecking turns false, blocks for
     * one value from the result stream and returns it.
     */
    private static Result check(FirmwareUpdater updater) {
        assertTrue(updater.checkUpdate());
        waitFor(() -> !updater.isChecking());
        return updater.getResult().blockingFirst();
    }
}
