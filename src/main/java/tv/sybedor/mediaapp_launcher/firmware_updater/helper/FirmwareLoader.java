package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;

/**
 * Loads the firmware named in the info file (a path under the base URL) into the Firmware's save
 * file, continuing a partial one, and checks its md5. Moving the saved file into place is the box
 * updater's onPreUpdate.
 */
public class FirmwareLoader {
    private final Loader loader;
    private final String baseUrl;
    private final String infoPath;
    private final Firmware firmware;
    private final ILogCallback logger;

    /**
     * @param context not used; the files' places come from the Firmware
     */
    public FirmwareLoader(Context context, Loader loader, String baseUrl, String infoPath,
                          Firmware firmware, ILogCallback logger) {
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

    /**
     * @return the lower-case hex md5 of file, or "" when it cannot be read
     */
    private static String md5Hex(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
