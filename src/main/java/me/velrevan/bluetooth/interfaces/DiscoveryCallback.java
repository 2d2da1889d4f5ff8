/*
 * Implementers receive discovery start, each found device, pairing outcomes, unpairing, error
 * codes and discovery end; onTryPairDevice alone returns a value to the notifier.
 */
package me.velrevan.bluetooth.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks related to discovery
 */
public interface DiscoveryCallback {
    void onDiscoveryStarted();
    void onDeviceFound(BluetoothDevice device);
    boolean onTryPairDevice(BluetoothDevice device, String pin);
    void onDevicePaired(BluetoothDevice device);
    void onDevicePairingFailed(BluetoothDevice device);
    void onDeviceUnpaired(BluetoothDevice device);
    void onError(int errorCode);
    void onDiscoveryFinished();
}
