package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.SharedPreferences;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

/**
 * Which app the launcher starts as its media app in the Smotreshka build. The native one is the
 * build's own media app; the user may choose another from the configuration's list, and that
 * choice is kept in the launcher's preferences.
 */
public class DefaultAppUpdater {
    private static final String DEFAULT_APP_KEY = "defaultAppPackageId";

    private static String nativeDefaultAppPackageId = MediaAppPackage.GetPackageName();
    private MainActivity activity;

    public void SetActivity(MainActivity activity) {
        this.activity = activity;
    }

    public static synchronized void SetNativeDefaultAppPackageId(String packageId) {
        nativeDefaultAppPackageId = packageId;
    }

    public static synchronized String GetNativeDefaultAppPackageId() {
        return nativeDefaultAppPackageId;
    }

    public static boolean IsNativePackageDefaultApp() {
        return GetNativeDefaultAppPackageId().equals(MediaAppPackage.GetPackageName());
    }

    /**
     * Applies the saved choice while that app is installed, otherwise the native app.
     */
    public void SetDefaultApp() {
        String chosen = preferences().getString(DEFAULT_APP_KEY, "");
        if (!chosen.isEmpty() && InstalledApplicationsList.app(activity, chosen) != null) {
            apply(chosen);
        } else {
            apply(GetNativeDefaultAppPackageId());
        }
    }

    /**
     * Saves the user's choice and applies it.
     */
    public void SetDefaultApp(String packageId) {
        preferences().edit().putString(DEFAULT_APP_KEY, packageId).apply();
        SetDefaultApp();
    }

    /**
     * Forgets the choice and goes back to the native app.
     */
    public void ResetToNativeLauncherPackageId() {
        preferences().edit().remove(DEFAULT_APP_KEY).apply();
        apply(GetNativeDefaultAppPackageId());
    }

    private void apply(String packageId) {
        MediaAppPackage.SetPackageName(packageId);
        if (IsNativePackageDefaultApp()) {
            activity.ResetResources();
        } else {
            activity.SetResources();
        }
    }

    private SharedPreferences preferences() {
        return ((LauncherApp) activity.getApplicationContext()).getPreferences();
    }
}
