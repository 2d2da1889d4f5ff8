package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.List;

import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

/**
 * Picks this device's entry from the update list and records it as the firmware info file,
 * telling whether a download already begun for it can go on.
 */
public class FirmwareUpdatesInspector {
    private final List<FirmwareUpdateItem> updates;
    private final FirmwareUpdateItem current;
    private final String infoPath;

    public FirmwareUpdatesInspector(List<FirmwareUpdateItem> updates, FirmwareUpdateItem current, String infoPath) {
        this.updates = updates;
        this.current = current;
        this.infoPath = infoPath;
    }

    /**
     * The first entry with the device's model, branded model, firmware version and launcher key
     * wins (FirmwareUpdateItem.equals). Its info is saved unless the saved one is the same.
     *
     * @return TRY_DOWNLOAD when the saved info equals the entry's or none was saved,
     * DOWNLOAD_AGAIN when it differed, FIRMWARE_NOT_FOUND_IN_LIST or FIRMWARE_INFO_NOT_VALID
     */
    public Result check() {
        FirmwareUpdateItem item = null;
        for (FirmwareUpdateItem update : updates) {
            if (update.equals(current)) {
                item = update;
                break;
            }
        }
        if (item == null) {
            return Result.FIRMWARE_NOT_FOUND_IN_LIST;
        }

        FirmwareInfo info = new FirmwareInfo();
        info.setFirmwareVersion(item.getToFirmwareVersion());
        info.setFirmwareFile(item.getFirmwareFilePath());
        info.setFirmwareMd5(item.getFirmwareFileMd5());
        info.setMethod(item.getUpdateMethod());
        info.setForced(item.isForced());
        info.setEthMacFilterFile(item.getEthMacFilterFile());
        info.setWifiMacFilterFile(item.getWifiMacFilterFile());
        if (!info.isValid()) {
            return Result.FIRMWARE_INFO_NOT_VALID;
        }

        FirmwareInfo saved = FirmwareInfo.createFromFile(infoPath);
        if (info.equals(saved)) {
            return Result.TRY_DOWNLOAD;
        }
        info.saveToFile(infoPath);
        return saved.isValid() ? Result.DOWNLOAD_AGAIN : Result.TRY_DOWNLOAD;
    }
}
