/*
 * Runs one pairing attempt as a small state machine. startPairing checks for an existing bond,
 * discover registers a receiver for adapter broadcasts and starts a scan, handle maps each
 * broadcast onto the DiscoveryCallback methods, and finish ends the attempt. The receiver,
 * pairingDevice and callback fields are the state shared between these steps. Set the callback
 * before startPairing, since an already paired remote ends the attempt during that call.
 */
package tv.sybedor.mediaapp_launcher.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.Unit;

import me.velrevan.bluetooth.interfaces.DiscoveryCallback;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.ScreenLog;

/**
 * Pairs the box's Bluetooth remote control. On a box with a remote and an adapter, startPairing
 * discovers nearby devices and bonds the first remote found (see BluetoothUtils.isRemote), unless
 * one is paired already; the adapter's broadcasts are reported through DiscoveryCallback. The
 * callback runs once when the attempt ends, whatever its outcome. Elsewhere no attempt is made
 * and the callback does not run.
 */
public class RCUPairingManager implements DiscoveryCallback {
    private static final String TAG = "RCUPairingManager";
    /**
     * The only error code raised here, passed to onError when the adapter refuses to start
     * discovery.
     */
    private static final int ERROR_DISCOVERY_NOT_STARTED = 1;

    private final Activity activity;
    private final BluetoothAdapter adapter;
    /**
     * May stay null; finish then only unregisters the receiver.
     */
    private Runnable callback;
    /**
     * Non-null only between discover and finish, which lets finish unregister it exactly once.
     */
    private BroadcastReceiver receiver;
    /**
     * Set at most once, by the first remote found; bond events for any other device do not end the
     * attempt.
     */
    private BluetoothDevice pairingDevice;

    public RCUPairingManager(Activity activity) {
        this.activity = activity;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void startPairing() {
        // Both checks must pass before anything touches the adapter, because discover dereferences
        // it.
        if (!KnownDevices.hasBluetoothRemote() || adapter == null) {
            return;
        }
        BluetoothUtils.Companion.isPaired(activity, paired -> {
            if (paired) {
                finish();
            } else {
                discover();
            }
            // Java must return Kotlin's Unit from a lambda that implements a (Boolean) -> Unit
            // function type.
            return Unit.INSTANCE;
        });
    }

    private void discover() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handle(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered before startDiscovery so that the discovery-started broadcast is not missed.
        activity.registerReceiver(receiver, filter);

        // A refused start still ends the attempt: onError goes through finish, which unregisters
        // the receiver just registered.
        if (!adapter.startDiscovery()) {
            onError(ERROR_DISCOVERY_NOT_STARTED);
        }
    }

    private void handle(Intent intent) {
        // Read for every action but used only by the found and bond-state actions, which carry the
        // device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            onDiscoveryStarted();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            onDiscoveryFinished();
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            onDeviceFound(device);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // Missing extras default to BOND_NONE. Example: BONDING to NONE is a failed attempt,
            // BONDED to NONE is an unpairing, and NONE to BONDING matches no branch and is
            // ignored.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (state == BluetoothDevice.BOND_BONDED) {
                onDevicePaired(device);
            } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                onDevicePairingFailed(device);
            } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED) {
                onDeviceUnpaired(device);
            }
        }
    }

    /**
     * Unregisters the receiver and runs the callback.
     */
    private void finish() {
        // Clearing the field keeps a second finish from unregistering a receiver that is no longer
        // registered.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void onDiscoveryStarted() {
        ScreenLog.message(TAG, "discovery started");
    }

    /**
     * Discovery stops before bonding, as it slows bonding down. Only the first remote is bonded.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Non-remote devices are skipped, and discovery keeps running until a remote turns up or
        // the scan ends.
        if (pairingDevice != null || !BluetoothUtils.Companion.isRemote(device)) {
            return;
        }
        ScreenLog.message(TAG, "remote found: " + device.getAddress());
        pairingDevice = device;
        adapter.cancelDiscovery();
        // createBond returning false means bonding did not start, so the attempt ends at once as a
        // failed pairing.
        if (!onTryPairDevice(device, null)) {
            onDevicePairingFailed(device);
        }
    }

    /**
     * Remotes pair without a PIN, so pin is not used.
     */
    @Override
    public boolean onTryPairDevice(BluetoothDevice device, String pin) {
        return device.createBond();
    }

    @Override
    public void onDevicePaired(BluetoothDevice device) {
        if (device.equals(pairingDevice)) {
            ScreenLog.message(TAG, "remote paired: " + device.getAddress());
            finish();
        }
    }

    @Override
    public void onDevicePairingFailed(BluetoothDevice device) {
        if (device.equals(pairingDevice)) {
            ScreenLog.message(TAG, "remote pairing failed: " + device.getAddress());
            finish();
        }
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice device) {
        // Only logged; an unpairing never ends the attempt.
        ScreenLog.message(TAG, "device unpaired: " + device.getAddress());
    }

    @Override
    public void onError(int errorCode) {
        ScreenLog.message(TAG, "pairing error: " + errorCode);
        finish();
    }

    /**
     * With no remote found the attempt ends here; otherwise it ends with the bonding result.
     */
    @Override
    public void onDiscoveryFinished() {
        if (pairingDevice == null) {
            finish();
        }
    }
}
