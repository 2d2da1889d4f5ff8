package tv.sybedor.mediaapp_launcher.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Follows the system's connectivity broadcasts while an activity has it registered, and emits the
 * network's state on each of them. The streams replay the latest state to new subscribers; values
 * arrive on the main thread.
 */
public class NetworkStateObserver {

    private final NetworkManager networkManager;
    private final BehaviorSubject<NetworkParameters> parameters = BehaviorSubject.create();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public NetworkStateObserver(Context context) {
        networkManager = new NetworkManager(context.getApplicationContext());
    }

    public void register(Activity activity) {
        Intent sticky = activity.registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // A sticky broadcast is delivered to the receiver at once; without one the current state
        // is read here, so the streams always start with it.
        if (sticky == null) {
            update();
        }
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(receiver);
    }

    /** Whether the device is connected, on every connectivity change. */
    public Observable<Boolean> getConnectionStatus() {
        return parameters.map(NetworkParameters::isConnected);
    }

    public Observable<NetworkParameters> getNetworkParameters() {
        return parameters.hide();
    }

    private void update() {
        parameters.onNext(networkManager.getNetworkParameters());
    }
}
