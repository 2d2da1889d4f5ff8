/*
 * Installs firmware by handing a fixed file, "/cache/recovery/ota.zip", to
 * RecoverySystem.installPackage. onPreLoad gives that same path as both the final and the
 * temporary file, so the download lands where the installer reads it and onPreUpdate has nothing
 * to do. onPostUpdate deletes the file.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

public class BoxFromCacheUpdater implements BoxUpdater {

    private static final String FIRMWARE_DIR = "/cache/recovery";
    private static final String FIRMWARE_NAME = "ota.zip";
    private static final String FIRMWARE_PATH = FIRMWARE_DIR + "/" + FIRMWARE_NAME;

    private final File firmwareFile;
    private final Context context;


    public BoxFromCacheUpdater(Context context) {
        // The updater keeps the application context rather than the context it was passed.
        this.context = context.getApplicationContext();
        this.firmwareFile = new File(FIRMWARE_PATH);
    }

    @Override
    public Firmware onPreLoad(File downloadedFile) {
        return new Firmware(firmwareFile, firmwareFile);
    }

    @Override
    public void onUpdate() {
        try {
            // On success installPackage reboots the device into recovery, so the call normally
            // does not return. An IOException is shown through ScreenLog instead.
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
