package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Holds the Resources MainActivity returns while another app than the native one is the default
 * app: that app's own resources. Null means the activity's own resources.
 */
public class DefaultAppResourcesCreator {
    private Activity activity;
    private Resources resources;

    public void SetActivity(Activity activity) {
        this.activity = activity;
    }

    public Resources GetResources() {
        return resources;
    }

    /**
     * Takes the resources of the current default app; an app that is not installed leaves none.
     */
    public void SetResources() {
        try {
            resources = activity.getPackageManager().getResourcesForApplication(MediaAppPackage.GetPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
    }

    public void ResetResources() {
        resources = null;
    }
}
