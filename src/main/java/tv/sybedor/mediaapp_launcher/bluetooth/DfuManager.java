package tv.sybedor.mediaapp_launcher.bluetooth;

import android.app.Activity;

import tv.sybedor.mediaapp_launcher.ScreenLog;

/**
 * Firmware update (DFU) of the Bluetooth remote, made only on Dune boxes. The launcher carries no
 * remote firmware, so updateFirmware only logs that there is nothing to send, and no receiver is
 * registered for unregisterReceiver to release.
 */
public class DfuManager {
    private static final String TAG = "DfuManager";

    public DfuManager(Activity activity) {
    }

    public void updateFirmware() {
        ScreenLog.message(TAG, "no remote firmware to send");
    }

    public void unregisterReceiver() {
    }
}
