/*
 * Collects installed apps as InstalledApplication entries and offers lookups over those lists.
 * listAll merges two package manager queries, the activities that answer the launcher intent and
 * all installed packages, into one list. A flag picks one of two ways to merge them. filter and
 * findApp then work on the lists listAll returns. app and the helpers that wrap it build a single
 * entry for one package name and return null when no package info is found.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.common.utils.PackageManagerUtils;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;

public class InstalledApplicationsList {
    /**
     * Returned by findApp when nothing matches; listAll compares against it to skip packages it
     * has already added.
     */
    private final static int APP_NOT_FOUND = -1;

    /**
     * A null context gives an empty list, not an exception.
     */
    public static List<InstalledApplication> listAll(Context context, boolean fetchLauncherIconsOnly) {
        List<InstalledApplication> result = new ArrayList<>();
        if (context == null) {
            return result;
        }
        PackageManager packageManager = context.getPackageManager();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherResolveInfos = packageManager.queryIntentActivities(i, 0);

        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);

        // In this branch every entry comes from PackageInfo, so it carries label, icon and
        // version. User-installed packages are kept even without a launcher activity. Other
        // packages are kept only if one of their activities answers the launcher intent.
        if (fetchLauncherIconsOnly) {
            for (PackageInfo packageInfo : installedPackages) {
                if (PackageManagerUtils.isUserInstalledApp(packageInfo)) {
                    InstalledApplication installedApp = makeInstalledApplicationFromPackageInfo(packageManager, packageInfo);
                    if (installedApp != null) {
                        result.add(installedApp);
                    }
                } else if (isAppInApplicationList(launcherResolveInfos, packageInfo.packageName)) {
                    InstalledApplication installedApp = makeInstalledApplicationFromPackageInfo(packageManager, packageInfo);
                    if (installedApp != null) {
                        result.add(installedApp);
                    }
                }
            }
        } else {
            // Launcher activities come first, one entry per ResolveInfo, so a package with two
            // launcher activities appears twice. These entries get only a package name and a
            // label, with no icon or version.
            for (ResolveInfo ri : launcherResolveInfos) {
                InstalledApplication installedApp = makeInstalledApplicationFromResolveInfo(packageManager, ri);
                if (installedApp != null) {
                    result.add(installedApp);
                }
            }
            for (PackageInfo packageInfo : installedPackages) {
                // findApp scans the growing result on each pass, so a user-installed package
                // already added from its launcher activity is not added again.
                if (PackageManagerUtils.isUserInstalledApp(packageInfo) && (findApp(result, packageInfo.packageName) == APP_NOT_FOUND)) {
                    InstalledApplication installedApp = makeInstalledApplicationFromPackageInfo(packageManager, packageInfo);
                    if (installedApp != null) {
                        result.add(installedApp);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Matching is exact and case-sensitive on the package name. For example, apps [a, b, c] with
     * filter "b" give [a, c]. With no filter strings, a new list holding every input entry is
     * returned.
     */
    public static List<InstalledApplication> filter(List<InstalledApplication> installedApplications, String... excludeFilter ) {
        List<InstalledApplication> result = new ArrayList<>();

        for (InstalledApplication application : installedApplications) {
            boolean shouldExclude = false;
            for (String filterString : excludeFilter) {
                if (application.packageName().equals(filterString)) {
                    shouldExclude = true;
                    break;
                }
            }
            if (!shouldExclude) {
                result.add(application);
            }
        }

        return result;
    }

    /**
     * The context must be non-null, since getPackageManager is called on it before any check. A
     * package with no package info yields null.
     */
    public static InstalledApplication app(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = PackageManagerUtils.getPackageInfoFromInstalledApp(context, pkgName);

        return makeInstalledApplicationFromPackageInfo(packageManager, packageInfo);
    }

    public static InstalledApplication mediaapp(Context context) {
        return app(context, MediaAppPackage.GetPackageName());
    }

    public static boolean isMediaAppInstalled(Context context) {
        // Depends on app returning null when the package info lookup finds nothing.
        return mediaapp(context) != null;
    }

    public static InstalledApplication settings(Context context) {
        return app(context, "tv.mitevik.hophop.stb_settings");
    }

    private static boolean isAppInApplicationList(final List<ResolveInfo> appList, final String appPackageName) {
        if (appList == null || TextUtils.isEmpty(appPackageName)) {
            return false;
        }
        for (ResolveInfo appInfo : appList) {
            // Compares against the package that owns each launcher activity, so any one launcher
            // activity is enough for a match.
            if (appPackageName.equals(appInfo.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    private static InstalledApplication makeInstalledApplicationFromPackageInfo(PackageManager packageManager, PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        InstalledApplication installedApplication = new InstalledApplication();
        installedApplication.setPackageName(packageInfo.packageName);
        // Without applicationInfo, the label and icon stay unset while the package name and
        // version are still filled in.
        if (packageInfo.applicationInfo != null) {
            installedApplication.setLabel(packageManager.getApplicationLabel(packageInfo.applicationInfo).toString());
            installedApplication.setIcon(packageManager.getApplicationIcon(packageInfo.applicationInfo));
        }
        installedApplication.setVersionCode(packageInfo.versionCode);
        installedApplication.setVersionName(packageInfo.versionName);
        return installedApplication;
    }

    private static InstalledApplication makeInstalledApplicationFromResolveInfo(PackageManager packageManager, ResolveInfo resolveInfo) {
        if (resolveInfo == null) {
            return null;
        }
        InstalledApplication installedApplication = new InstalledApplication();
        installedApplication.setPackageName(resolveInfo.activityInfo.packageName);
        installedApplication.setLabel(resolveInfo.loadLabel(packageManager).toString());
        return installedApplication;
    }

    /**
     * Returns the index of the first entry whose package name matches, or APP_NOT_FOUND for an
     * empty list or empty name. For example, apps [a, b] and "b" give 1.
     */
    public static int findApp(List<InstalledApplication> apps, String packageName) {
        if (Utils.isEmpty(apps)) {
            return APP_NOT_FOUND;
        }
        if (TextUtils.isEmpty(packageName)) {
            return APP_NOT_FOUND;
        }
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packageName().equals(packageName)) {
                return i;
            }
        }
        return APP_NOT_FOUND;
    }
}
