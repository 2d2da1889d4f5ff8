/*
 * Installs firmware by passing "/data/ota.zip" to RecoverySystem.installPackage, after first
 * running an optional callback. onPreLoad gives that one path as both the final and the temporary
 * file, so no move is needed before the install. onPostUpdate deletes the file.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

public class BoxFromDataUpdater implements BoxUpdater {

    private static final String FIRMWARE_DIR = "/data";
    private static final String FIRMWARE_NAME = "ota.zip";
    private static final String FIRMWARE_PATH = FIRMWARE_DIR + "/" + FIRMWARE_NAME;

    private final File firmwareFile;
    private final Context context;
    /**
     * Set through setCallback and run by onUpdate just before the install. It is null until set,
     * and in that case it is skipped.
     */
    private Runnable callback;

    public BoxFromDataUpdater(Context context) {
        this.context = context.getApplicationContext();
        firmwareFile = new File(FIRMWARE_PATH);
    }

    public void setCallback(final Runnable onInstall) {
        this.callback = onInstall;
    }

    @Override
    public Firmware onPreLoad(File downloadedFile) {
        return new Firmware(firmwareFile, firmwareFile);
    }

    @Override
    public void onUpdate() {
        try {
            if(callback != null) {
                // The callback runs on the calling thread and may not return before the install
                // starts. An unchecked exception thrown from it escapes the IOException handler,
                // and the install then never happens.
                callback.run();
            }

            // On success this reboots into recovery, so code after it normally does not run.
            RecoverySystem.installPackage(context, firmwareFile);
        } catch (IOException e) {
            ScreenLog.message("FirmwareUpdater", "install exception: " + e);
        }
    }

    @Override
    public void onPostUpdate() {
        FileUtilities.deleteFile(firmwareFile);
    }

    @Override
    public void onPreUpdate() {
    }
}
