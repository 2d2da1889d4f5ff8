package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import java.io.File;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

/**
 * One box family's way of placing and installing a firmware file. FirmwareUpdater calls onPreLoad
 * before the download, onPreUpdate once it is ready, onUpdate on the user's yes, and onPostUpdate
 * after the box has come back with the new firmware.
 */
public interface BoxUpdater {
    /**
     * @param downloadedFile the app's files folder
     * @return where the firmware is saved while loading and where it must end up
     */
    Firmware onPreLoad(File downloadedFile);

    void onPreUpdate();

    /**
     * By default nothing is started: the box installs the staged file by itself.
     */
    default void onUpdate() {
    }

    void onPostUpdate();
}
