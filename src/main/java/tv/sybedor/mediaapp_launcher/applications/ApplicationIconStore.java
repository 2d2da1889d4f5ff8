/*
 * Caches launcher icons by package name in an LruCache and, once registerReceiver is called, keeps
 * the cache in step with package add, remove, change and replace broadcasts. loadIcons fills the
 * cache for every launcher activity, preferring icons from CustomIconsBundle, and adds two fixed
 * keys for the about and remote control items. The getIcon that takes a view holder serves hits
 * directly and loads misses on a background HandlerThread, handing each result back through a
 * handler bound to the constructing thread. Package icons are read from the owning package's
 * resources at a chosen density, with PackageManager's default icon as the fallback.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.sybedor.mediaapp_launcher.common.utils.PackageManagerUtils;
import tv.sybedor.mediaapp_launcher.common.utils.ResourceUtils;

public class ApplicationIconStore extends BroadcastReceiver {
  private final PackageManager packageManager;

  private final LruCache<String, Drawable> icons;

  private final Context context;

  private final Handler handler;

  private final CustomIconsBundle customIconsBundle;

  private final IconLoader iconLoader;

  public static final String ABOUT_ITEM = "tv.mitevik.hophop_launcher.about_item";

  public static final String REMOTE_CONTROL_ITEM = "tv.mitevik.hophop_launcher.remote_control_item";

  public ApplicationIconStore(Context context) {
    // Max heap in kilobytes. An LruCache without sizeOf counts each entry as 1, so the limit is a
    // number of icons: a 256 MB heap gives 262144 / 8 = 32768 entries.
    int maxMemory =
        (int)
            (Runtime.getRuntime().maxMemory() / 1024L);

    icons = new LruCache<>(maxMemory / 8);

    this.context = context;
    packageManager = context.getPackageManager();

    // Handler() binds to the looper of the thread running the constructor, so construction needs a
    // looper thread such as the main thread; loaded icons are delivered there.
    handler = new Handler();
    iconLoader = new IconLoader("icon_loader");
    // IconLoader creates its handler in onLooperPrepared, or in an earlier post once the looper is
    // ready.
    iconLoader.start();

    customIconsBundle = new CustomIconsBundle(context);
  }

  public void registerReceiver(Context context) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
    intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    // Package broadcasts carry a package: URI, so the filter matches them only with this data
    // scheme.
    intentFilter.addDataScheme("package");

    context.registerReceiver(this, intentFilter);
  }

  public void unregisterReceiver(Context context) {
    // Android throws IllegalArgumentException here if the receiver was not registered first.
    context.unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null) {
      return;
    }

    String action = intent.getAction();
    // Data looks like package:com.example.app; without data the name stays empty, and add and
    // remove then fall back to scanning the installed list.
    String packageName = "";
    String data = intent.getDataString();
    if (data != null) {
      packageName = data.replace("package:", "").trim();
    }

    switch (action) {
      case Intent.ACTION_PACKAGE_ADDED:
        addIcon(packageName);
        break;
      case Intent.ACTION_PACKAGE_REMOVED:
        removeIcon(packageName);
        break;
      case Intent.ACTION_PACKAGE_CHANGED:
      // Changed and replaced both reload the icon of a package that stays installed.
      case Intent.ACTION_PACKAGE_REPLACED:
        updateIcon(packageName);
        break;
    }
  }

  public void loadIcons() {
    // Only packages with a launcher activity are cached; a package with several launcher
    // activities is put again under the same key.
    Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
    queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    List<ResolveInfo> installedApplications =
        packageManager.queryIntentActivities(queryIntent, 0);
    for (ResolveInfo info : installedApplications) {
      String packageName = info.activityInfo.packageName;
      Drawable icon;
      if (customIconsBundle.hasIcon(packageName)) {
        icon = customIconsBundle.getIcon(packageName);
      } else {
        icon = getAppDrawable(packageName);
      }

      icons.put(packageName, icon);
    }

    // The about item shows this launcher's own package icon.
    String myPackage = "tv.mitevik.hophop_launcher";
    Drawable myIcon = getAppDrawable(myPackage);
    icons.put(ABOUT_ITEM, myIcon);

    Drawable remoteControlItem =
        ResourceUtils.getDrawableResourceByName(context, "remote_control_connection");
    // Falls back to the launcher icon when no remote_control_connection drawable resource exists.
    if (remoteControlItem == null) {
      icons.put(REMOTE_CONTROL_ITEM, myIcon);
    } else {
      icons.put(REMOTE_CONTROL_ITEM, remoteControlItem);
    }
  }

  public Drawable getIcon(String packageName) {
    // Null or empty names return null without touching the cache.
    if (TextUtils.isEmpty(packageName)) {
      return null;
    }

    return icons.get(packageName);
  }

  /**
   * A cache hit is set synchronously. A miss is loaded at 120 dpi on the icon_loader thread, then
   * cached and shown on the handler thread. A package that is gone by then shows no icon and is
   * not cached.
   */
  public void getIcon(ViewHolder viewHolder, int position, String packageName) {
    // A null name clears the icon the holder shows rather than leaving the previous one.
    if (packageName == null) {
      viewHolder.icon.setIcon(null);
      return;
    }

    Drawable icon = icons.get(packageName);

    if (icon != null) {
      viewHolder.icon.setIcon(icon);
    } else {
      // position is kept with the listener for when the background load finishes.
      IconLoaderListener iconLoaderListener = new IconLoaderListener(viewHolder, position);

      Runnable loadIconTask =
          () -> {
            Drawable drawable = getAppDrawable(packageName, DisplayMetrics.DENSITY_LOW);
            handler.postAtFrontOfQueue(
                () -> {
                  if (drawable != null) {
                    icons.put(packageName, drawable);
                  }
                  iconLoaderListener.showIcon(drawable);
                });
          };

      iconLoader.post(loadIconTask);
    }
  }

  /**
   * Picks the highest density the SDK defines: 640 dpi from API 18, 480 from API 16, else 320.
   * From API 15 the drawable is read from the other package's resources at that density, and a
   * missing resource falls back to the PackageManager default icon. A package that is not
   * installed returns null.
   */
  private Drawable getAppDrawable(String packageName) {
    PackageInfo packageInfo;
    int dpi;

    try {
      packageInfo = packageManager.getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }

    if (packageInfo == null) {
      return null;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      dpi = DisplayMetrics.DENSITY_XXXHIGH;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      dpi = DisplayMetrics.DENSITY_XXHIGH;
    } else {
      dpi = DisplayMetrics.DENSITY_XHIGH;
    }

    Drawable icon;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      try {
        Context otherContext =
            context.createPackageContext(
                packageInfo.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // API 21 adds the theme argument; null applies no theme.
          icon =
              otherContext
                  .getResources()
                  .getDrawableForDensity(packageInfo.applicationInfo.icon, dpi, null);
        } else {
          icon =
              otherContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, dpi);
        }
      } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
        icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
      }
    } else {
      icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
    }

    return icon;
  }

  /**
   * Same lookup as the other overload but at a density the caller gives; getIcon passes 120 dpi.
   */
  private Drawable getAppDrawable(String packageName, int dpi) {
    PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }

    if (packageInfo == null) {
      return null;
    }

    Drawable icon;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      try {
        Context otherContext =
            context.createPackageContext(
                packageInfo.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          icon =
              otherContext
                  .getResources()
                  .getDrawableForDensity(packageInfo.applicationInfo.icon, dpi, null);
        } else {
          icon =
              otherContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, dpi);
        }
      } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
        icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
      }
    } else {
      icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
    }

    return icon;
  }

  private Drawable getDefaultAppDrawable(String packageName) {
    try {
      return packageManager.getApplicationIcon(packageName);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  private void addIcon(String packageName) {
    Drawable icon = null;

    // With no name, or no icon for it, the first installed package missing from the cache is taken
    // as the new one. Only one entry is added per broadcast. Custom bundle icons win over package
    // icons, as in loadIcons and updateIcon.
    if (packageName != null && !packageName.isEmpty()) {
      if (customIconsBundle.hasIcon(packageName)) {
        icon = customIconsBundle.getIcon(packageName);
      } else {
        icon = getAppDrawable(packageName);
      }
      if (icon != null) {
        icons.put(packageName, icon);
        return;
      }
    }

    // Example: the cache holds a and b and the installed list is [a, c, b]; c is the first one
    // missing and gets cached. snapshot copies the cache, so the scan reads a fixed view in
    // whatever order getPackagesList returns.
    List<String> installedPackages = PackageManagerUtils.getPackagesList(context);
    if (installedPackages.isEmpty()) {
      return;
    }

    String newPackageName = null;

    Map<String, Drawable> currApps = icons.snapshot();
    for (String installedPackage : installedPackages) {
      if (!currApps.containsKey(installedPackage)) {
        newPackageName = installedPackage;
        break;
      }
    }

    if (newPackageName != null) {
      icon = getAppDrawable(newPackageName);
      icons.put(newPackageName, icon);
    }
  }

  /**
   * An empty name does nothing, and a null icon lookup leaves the old cached icon in place.
   */
  private void updateIcon(String packageName) {
    Drawable icon;
    if (packageName != null && !packageName.isEmpty()) {
      // The installed list is only checked for emptiness here; an empty list skips the update.
      List<String> installedPackages = PackageManagerUtils.getPackagesList(context);
      if (installedPackages.isEmpty()) {
        return;
      }

      if (customIconsBundle.hasIcon(packageName)) {
        icon = customIconsBundle.getIcon(packageName);
      } else {
        icon = getAppDrawable(packageName);
      }

      if (icon == null) {
        return;
      }

      icons.put(packageName, icon);
    }
  }

  /**
   * A named package is dropped directly. Without a name, the first cached key missing from the
   * installed list is taken as the removed package and evicted, so at most one entry goes per
   * broadcast.
   */
  private void removeIcon(String packageName) {
    if (packageName != null && !packageName.isEmpty()) {
      icons.remove(packageName);
      return;
    }

    List<String> installedPackages = PackageManagerUtils.getPackagesList(context);
    if (installedPackages.isEmpty()) {
      return;
    }

    Map<String, Drawable> currApps = icons.snapshot();
    Set<String> cachedPackages = currApps.keySet();
    String removedPackageName = null;
    for (String cachedPackage : cachedPackages) {
      if (!installedPackages.contains(cachedPackage)) {
        removedPackageName = cachedPackage;
        break;
      }
    }

    if (removedPackageName != null) {
      icons.remove(removedPackageName);
    }
  }

  private class IconLoader extends HandlerThread {
    /**
     * volatile because onLooperPrepared writes it on the loader thread while callers of post read
     * it on other threads.
     */
    private volatile Handler handler;

    public IconLoader(String name) {
      super(name);
    }

    @Override
    protected void onLooperPrepared() {
      handler = new Handler(getLooper());
    }

    /**
     * Front-of-queue posting makes the most recent request load first. Before onLooperPrepared has
     * run, the handler is made here; getLooper waits until the looper is ready.
     */
    public void post(Runnable runnable) {
      if (handler == null) {
        handler = new Handler(getLooper());
      }
      handler.postAtFrontOfQueue(runnable);
    }
  }
}
