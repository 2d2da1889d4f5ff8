/*
 * Stages a firmware package under "/mnt/internal_sd" for a device-specific install path. The
 * download goes to tmp_update.zip, onPreUpdate moves it onto update.zip, and onPostUpdate removes
 * update.zip. The constructor ignores its context, and the paths are fixed at field
 * initialization.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

import java.io.File;

import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

public class TTK213L20170605Updater implements BoxUpdater {
    private static final String FIRMWARE_DIR = "/mnt/internal_sd";
    private static final String FIRMWARE_NAME = "update.zip";
    private static final String TMP_FIRMWARE_NAME = "tmp_update.zip";

    private final File temporaryFile = new File(FIRMWARE_DIR + "/" + TMP_FIRMWARE_NAME);
    private final File firmwareFile = new File(FIRMWARE_DIR + "/" + FIRMWARE_NAME);

    public TTK213L20170605Updater(Context context) {

    }

    @Override
    public Firmware onPreLoad(File downloadedFile) {
        return new Firmware(firmwareFile, temporaryFile);
    }

    /**
     * renameTo returns false on failure, which falls back to FileUtilities.move. Any exception
     * from either step is swallowed without a trace.
     */
    @Override
    public void onPreUpdate() {
        try {
            if(!temporaryFile.renameTo(firmwareFile))
                FileUtilities.move(temporaryFile, firmwareFile);
        } catch (Exception e) {
        }
    }

    /**
     * Only the final file is removed here; the temporary name is left as it is.
     */
    @Override
    public void onPostUpdate() {
        if(firmwareFile.exists())
            firmwareFile.delete();
    }
}
