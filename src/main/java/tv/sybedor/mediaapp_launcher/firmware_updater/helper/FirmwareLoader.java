package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;

/**
 * Loads the firmware named in the info file (a path under the base URL) into the Firmware's save
 * file, continuing a partial one, and checks its md5. Moving the saved file into place is the box
 * updater's onPreUpdate.
 */
public class FirmwareLoader {
    private final Context context;
    private final Loader loader;
    private final String baseUrl;
    private final String infoPath;
    private final Firmware firmware;
    private final ILogCallback logger;

    public FirmwareLoader(Context context, Loader loader, String baseUrl, String infoPath,
                          Firmware firmware, ILogCallback logger) {
        this.context = context;
        this.loader = loader;
        this.baseUrl = baseUrl;
        this.infoPath = infoPath;
        this.firmware = firmware;
        this.logger = logger;
    }

    /**
     * @return READY_TO_UPDATE when the firmware file or the save file holds the listed md5,
     * FIRMWARE_MD5_ERROR when the loaded file does not, TRY_DOWNLOAD when loading failed (a partial
     * file is kept to resume)
     */
    public Result start() {
        FirmwareInfo info = FirmwareInfo.createFromFile(infoPath);
        String md5 = info.firmwareMd5();

        File realFirmware = firmware.getRealFirmware();
        if (realFirmware.exists() && md5.equalsIgnoreCase(md5Hex(realFirmware))) {
            logger.onLog("firmware is already loaded: " + realFirmware);
            return Result.READY_TO_UPDATE;
        }

        String url = baseUrl + "/" + info.firmwareFile();
        File saveFile = firmware.getFileToSaveFirmware();
        logger.onLog("loading firmware " + url + " into " + saveFile);
        try {
            if (!loader.loadFile(url, saveFile)) {
                logger.onLog("failed to download: " + url);
                return Result.TRY_DOWNLOAD;
            }
        } catch (IOException e) {
            logger.onLog("failed to download " + url + ": " + e);
            return Result.TRY_DOWNLOAD;
        }

        String loadedMd5 = md5Hex(saveFile);
        if (!md5.equalsIgnoreCase(loadedMd5)) {
            logger.onLog("md5 of loaded firmware: " + loadedMd5 + ", expected: " + md5);
            return Result.FIRMWARE_MD5_ERROR;
        }
        return Result.READY_TO_UPDATE;
    }

    private String md5Hex(File file) {
        return FileUtilities.calculateMd5Hex(context, file.getName(), file.getAbsoluteFile().getParentFile());
    }
}
