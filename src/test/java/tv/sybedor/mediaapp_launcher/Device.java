package tv.sybedor.mediaapp_launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IUpdateEngine;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, for tests and the start example: the update_engine service
 * and the packages installed before the launcher starts. DeviceApp runs it before LauncherApp's
 * own onCreate, as a box would have it ready at boot.
 */
public final class Device {
    /** Packages (name to version code) the box has when the launcher starts. */
    public static final Map<String, Integer> PACKAGES = new LinkedHashMap<>();
    /** The box's update engine service (a test may put a recording one here before start). */
    public static IUpdateEngine updateEngine = new IUpdateEngine.Default();

    private Device() {
    }

    public static void boot(Context context) {
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService", IUpdateEngine.class, updateEngine);
        for (Map.Entry<String, Integer> app : PACKAGES.entrySet()) {
            install(context, app.getKey(), app.getValue());
        }
    }

    /** Installs a launchable package, as the package manager would after an install. */
    public static void install(Context context, String packageName, int versionCode) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.applicationInfo = info.applicationInfo;
        activity.exported = true;
        pm.installPackage(info);
        // installPackage registers no components, so the activity is added on its own
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    /** Tells the launcher that a package arrived, as the system does after an install. */
    public static void announce(Context context, String packageName) {
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given real time, so RxJava's threads and posted work both go on. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }
}
