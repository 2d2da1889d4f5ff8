package tv.sybedor.mediaapp_launcher.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.sybedor.mediaapp_launcher.ScreenLog;

/**
 * Firmware update (DFU) of the Bluetooth remote, made only on Dune boxes. A remote takes an update
 * only while connected, so updateFirmware waits for a remote to connect. The launcher carries no
 * remote firmware, so a connected remote is only logged and nothing is sent to it.
 */
public class DfuManager {
    private static final String TAG = "DfuManager";

    private final Activity activity;
    private BroadcastReceiver receiver;

    public DfuManager(Activity activity) {
        this.activity = activity;
    }

    public void updateFirmware() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && BluetoothUtils.Companion.isRemote(device)) {
                    ScreenLog.message(TAG, "remote connected: " + device.getAddress() + ", no firmware to send");
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
