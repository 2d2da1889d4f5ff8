package tv.sybedor.mediaapp_launcher.common.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries on installed packages, and their removal.
 */
public class PackageManagerUtils {
    private static final String ACTION_UNINSTALL_RESULT = "tv.mitevik.hophop_launcher.UNINSTALL_RESULT";

    /** @return the installed package's info, or null when it is not installed */
    public static PackageInfo getPackageInfoFromInstalledApp(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** @return the names of all installed packages */
    public static List<String> getPackagesList(Context context) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    /** @return true for a package that is not part of the system image */
    public static boolean isUserInstalledApp(PackageInfo packageInfo) {
        return packageInfo.applicationInfo != null
                && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /** Asks the package installer to remove each package; the outcome is not followed. */
    public static void uninstallApps(Context context, List<String> packageNames) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        Intent result = new Intent(ACTION_UNINSTALL_RESULT).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, result, PendingIntent.FLAG_IMMUTABLE);
        for (String packageName : packageNames) {
            installer.uninstall(packageName, pendingIntent.getIntentSender());
        }
    }
}
