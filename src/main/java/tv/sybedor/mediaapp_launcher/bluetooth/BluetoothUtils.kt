package tv.sybedor.mediaapp_launcher.bluetooth

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Bluetooth questions about the box's remote control. A remote is recognised by its device class:
 * remotes report the peripheral major class (the one of HID input devices).
 */
class BluetoothUtils {
    companion object {
        /**
         * Answers at once, on the caller's thread, whether a remote is among the adapter's bonded
         * devices. A box without an adapter has none.
         */
        fun isPaired(context: Context, callback: (Boolean) -> Unit) {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            val bonded = manager?.adapter?.bondedDevices
            callback(bonded?.any { isRemote(it) } ?: false)
        }

        fun isRemote(device: BluetoothDevice): Boolean =
            device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.PERIPHERAL
    }
}
