package tv.sybedor.mediaapp_launcher.common.utils;

import android.content.Context;
import android.os.PowerManager;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Small helpers shared by the updaters and screens.
 */
public class Utils {

    /** Disposes the subscription unless it is null or already disposed. */
    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(int[] array) {
        return array != null && array.length > 0;
    }

    /** The prefix an updater puts before its log lines, e.g. "[mediaapp] ". */
    public static String getUpdaterLogName(String name) {
        return "[" + name + "] ";
    }

    /** Reboots the device; reason may be null (a plain reboot). */
    public static void reboot(Context context, String reason) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.reboot(reason);
    }
}
