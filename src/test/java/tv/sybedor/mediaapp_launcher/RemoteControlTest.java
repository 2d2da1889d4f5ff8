/*
 * Covers remote-control pairing. The runRemoteConnection intent must show the pairing screen,
 * paired or not paired according to the adapter's bonded devices, and HOME or BACK must return to
 * the title. A second test drives RCUPairingManager directly: which found devices it bonds, when
 * it calls its callback, and what BluetoothUtils reports as paired.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import java.util.Set;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;

import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.bluetooth.BluetoothUtils;
import tv.sybedor.mediaapp_launcher.bluetooth.RCUPairingManager;
import tv.sybedor.mediaapp_launcher.remote.ui.RemoteControlConnectionMegafon;
import tv.sybedor.mediaapp_launcher.title.Title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteControlTest {
    private static final Intent RUN_REMOTE_CONNECTION = new Intent("runRemoteConnection");

    private static BluetoothAdapter adapter(Context context) {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    private static BluetoothDevice device(String address, int majorClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        return device;
    }

    /**
     * The answer comes through a callback and is read right after the call, so it holds only if
     * the callback has run by then, as the assertTrue below shows. The Kotlin function type needs
     * Unit.INSTANCE returned.
     */
    private static boolean isPaired(Context context) {
        boolean[] paired = {false};
        BluetoothUtils.Companion.isPaired(context, result -> {
            paired[0] = result;
            return Unit.INSTANCE;
        });
        return paired[0];
    }

    @Test
    public void runRemoteConnectionShowsThePairingScreenAndHomeOrBackCloseIt() {
        ActivityController<MainActivity> controller = AllApplicationsTest.startLauncher();
        MainActivity activity = controller.get();
        // Counting the events first makes the index below point at the first event reported after
        // the intent.
        int reported = YandexMetrica.getReportedEvents().size();

        controller.newIntent(RUN_REMOTE_CONNECTION);
        AllApplicationsTest.await(() -> activity.isViewInTop(RemoteControlConnectionMegafon.class));
        TextView status = activity.findViewById(R.id.RemoteControlStatus);
        assertEquals(activity.getString(R.string.remote_control_not_paired), status.getText().toString());
        assertEquals("open_remote_control_screen", YandexMetrica.getReportedEvents().get(reported).name);
        // Here a HOME intent closes the screen; BACK is checked at the end.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        AllApplicationsTest.await(() -> activity.isViewInTop(Title.class));

        // A bonded PERIPHERAL device makes the status read paired the next time the screen opens.
        shadowOf(adapter(activity)).setBondedDevices(
                Set.of(device("00:11:22:33:44:55", BluetoothClass.Device.Major.PERIPHERAL)));
        controller.newIntent(RUN_REMOTE_CONNECTION);
        AllApplicationsTest.await(() -> activity.isViewInTop(RemoteControlConnectionMegafon.class));
        status = activity.findViewById(R.id.RemoteControlStatus);
        assertEquals(activity.getString(R.string.remote_control_paired), status.getText().toString());
        AllApplicationsTest.press(activity, KeyEvent.KEYCODE_BACK);
        AllApplicationsTest.await(() -> activity.isViewInTop(Title.class));
    }

    @Test
    public void pairingDecision() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        BluetoothAdapter adapter = adapter(activity);
        BluetoothDevice remote = device("00:11:22:33:44:55", BluetoothClass.Device.Major.PERIPHERAL);
        BluetoothDevice headset = device("00:11:22:33:44:66", BluetoothClass.Device.Major.AUDIO_VIDEO);
        int[] ended = {0};
        RCUPairingManager manager = new RCUPairingManager(activity);
        // ended counts callback calls across all three managers in this test, so its expected
        // values run 1, 2, 3.
        manager.setCallback(() -> ended[0]++);

        // This build's box has no Bluetooth remote: no attempt is made, so nothing follows it.
        manager.startPairing();
        assertFalse(adapter.isDiscovering());
        assertEquals(0, ended[0]);

        // What MainActivity asks when an attempt ends: only a bonded remote counts as paired.
        assertFalse(isPaired(activity));
        // A bonded AUDIO_VIDEO device alone does not count; adding a PERIPHERAL one does.
        shadowOf(adapter).setBondedDevices(Set.of(headset));
        assertFalse(isPaired(activity));
        shadowOf(adapter).setBondedDevices(Set.of(headset, remote));
        assertTrue(isPaired(activity));

        // Discovery passes over other devices, bonds the first remote and ends with its bond.
        manager.onDeviceFound(headset);
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());
        // setCreatedBond(true) lets createBond succeed for this shadow device, so onDeviceFound
        // takes it to BOND_BONDED. The headset found first stays at BOND_NONE.
        shadowOf(remote).setCreatedBond(true);
        manager.onDeviceFound(remote);
        assertEquals(BluetoothDevice.BOND_BONDED, remote.getBondState());
        // The headset's pairing does not end the attempt; only the remote's does.
        manager.onDevicePaired(headset);
        assertEquals(0, ended[0]);
        manager.onDevicePaired(remote);
        assertEquals(1, ended[0]);

        // An attempt also ends when the remote will not bond, and when discovery finds none.
        RCUPairingManager failing = new RCUPairingManager(activity);
        failing.setCallback(() -> ended[0]++);
        // This remote has no created bond set, so its bond fails and the attempt ends at once:
        // count 2.
        failing.onDeviceFound(device("00:11:22:33:44:77", BluetoothClass.Device.Major.PERIPHERAL));
        assertEquals(2, ended[0]);
        RCUPairingManager none = new RCUPairingManager(activity);
        none.setCallback(() -> ended[0]++);
        none.onDeviceFound(headset);
        // Finding only a headset does not end the attempt; discovery finishing does: count 3.
        none.onDiscoveryFinished();
        assertEquals(3, ended[0]);
    }
}
