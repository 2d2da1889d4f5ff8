package tv.sybedor.mediaapp_launcher.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Starting other apps and screens, and process lookup.
 */
public class ActivityUtils {
    private static final String SETTINGS_APP_PACKAGE = "tv.mitevik.hophop.stb_settings";
    /** The settings app opens the screen named by this extra. */
    private static final String EXTRA_SCREEN = "screen";

    /** @return true when a running app process has this name */
    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (processName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the package's launcher (or leanback launcher) activity; false when it has none. */
    public static boolean launch(Context context, String packageName) {
        Intent intent = launchIntent(context, packageName);
        if (intent == null) {
            return false;
        }
        return start(context, intent);
    }

    /** Opens the settings app on the named screen; false when the app is missing. */
    public static boolean openSettingsAppWithSubScreen(Activity activity, String screen) {
        Intent intent = launchIntent(activity, SETTINGS_APP_PACKAGE);
        if (intent == null) {
            return false;
        }
        intent.putExtra(EXTRA_SCREEN, screen);
        return start(activity, intent);
    }

    /** Starts whatever activity handles action, if any. */
    public static void startActivity(Activity activity, String action) {
        start(activity, new Intent(action));
    }

    /** @return the package's launcher (or else leanback launcher) intent, or null when it has none */
    public static Intent launchIntent(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
        }
        return intent;
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
