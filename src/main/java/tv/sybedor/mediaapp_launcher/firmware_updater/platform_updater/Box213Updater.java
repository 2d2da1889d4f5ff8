/*
 * Stages a firmware package at a fixed path on internal storage and hands it to a system upgrade
 * activity through an intent. onPreLoad gives the download a temporary name and a final name.
 * onPreUpdate moves the temporary file onto the final name, and it must run before onUpdate so
 * that the path sent in the intent exists. onPostUpdate removes both files.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

public class Box213Updater implements BoxUpdater {

    private static final String FIRMWARE_DIR = "/mnt/internal_sd";
    private static final String FIRMWARE_NAME = "update.zip";
    private static final String TMP_FIRMWARE_NAME = "tmp_update.zip";

    private final File firmwareFile;
    private final File temporaryFirmwareFile;
    private final Context context;

    public Box213Updater(Context context) {
        this.context = context;
        firmwareFile = new File(FIRMWARE_DIR +"/"+ FIRMWARE_NAME);
        temporaryFirmwareFile = new File(FIRMWARE_DIR +"/"+ TMP_FIRMWARE_NAME);
    }

    /**
     * The downloaded file argument is ignored; every call returns the same two fixed paths,
     * "/mnt/internal_sd/update.zip" as the final file and "/mnt/internal_sd/tmp_update.zip" as the
     * temporary one.
     */
    @Override
    public Firmware onPreLoad(File downloadedFile) {
        return new Firmware(firmwareFile, temporaryFirmwareFile);
    }

    @Override
    public void onPreUpdate() {
        try {
            // renameTo reports failure by returning false rather than throwing, so a false result
            // is what triggers the FileUtilities.move fallback.
            if(!temporaryFirmwareFile.renameTo(firmwareFile))
                FileUtilities.move(temporaryFirmwareFile, firmwareFile);
        } catch (Exception e) {
            // Errors are only printed, so the caller gets no signal about whether the final file
            // is in place.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate() {
        try {
            String path = firmwareFile.getPath();
            Intent updateIntent = new Intent();
            updateIntent.setAction("rockchip.intent.action.checkUpgrade");
            // Starting an activity from a context that may not be an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            updateIntent.putExtra("android.rockchip.update.extra.IMAGE_PATH", path);
            // If no activity handles this action, startActivity throws, and the exception is shown
            // through ScreenLog instead of propagating.
            context.startActivity(updateIntent);
        } catch (Exception e) {
            ScreenLog.message("Updater", e.toString());
        }
    }

    @Override
    public void onPostUpdate() {
        // Both names are deleted because the package may still sit under either one, depending on
        // whether onPreUpdate succeeded.
        FileUtilities.deleteFile(firmwareFile);
        FileUtilities.deleteFile(temporaryFirmwareFile);
    }
}
