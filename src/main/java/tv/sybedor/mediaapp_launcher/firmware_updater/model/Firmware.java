package tv.sybedor.mediaapp_launcher.firmware_updater.model;

import java.io.File;

import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

/**
 * Pairs the firmware file with the file it is being saved into. deleteAll removes both, so neither
 * file outlives the other through this object.
 */
public class Firmware {
    private final File realFirmware;
    private final File fileToSaveFirmware;

    /**
     * @param realFirmware       файл прошивки.
     * @param fileToSaveFirmware файл, в который сохраняется прошивка.
     */
    public Firmware(File realFirmware, File fileToSaveFirmware) {
        this.realFirmware = realFirmware;
        this.fileToSaveFirmware = fileToSaveFirmware;
    }

    /**
     * @return файл прошивки.
     */
    public File getRealFirmware() {
        return realFirmware;
    }

    /**
     * @return файл, в который сохраняется прошивка.
     */
    public File getFileToSaveFirmware() {
        return fileToSaveFirmware;
    }

    /**
     * Удаление обоих файлов прошивки
     */
    public void deleteAll() {
        FileUtilities.deleteFile(realFirmware);
        FileUtilities.deleteFile(fileToSaveFirmware);
    }

    @Override
    public String toString() {
        // The save target is reported as the temp file and is listed first, before the firmware
        // file.
        return String.format(
                "temp file state - %s, firmware file state - %s",
                FileUtilities.getFileState(fileToSaveFirmware), FileUtilities.getFileState(realFirmware)
        );
    }
}
