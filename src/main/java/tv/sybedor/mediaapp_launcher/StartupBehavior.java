package tv.sybedor.mediaapp_launcher;

import android.content.Intent;

import tv.sybedor.mediaapp_launcher.common.utils.ActivityUtils;

/**
 * What the launcher does once the first environment check passes: it starts the media app by
 * itself, once per launcher start and only while that is still wanted, or else shows READY.
 */
public class StartupBehavior {
    // MainActivity.onActivityResult turns the title READY when the media app returns this code.
    private static final int MEDIAAPP_REQUEST_CODE = 1;

    private boolean mIsNeedProcess = true;

    public void setIsNeedProcessStartupBehavior(boolean isNeed) {
        mIsNeedProcess = isNeed;
    }

    public void process(MainActivity activity) {
        Intent intent = mIsNeedProcess
                ? ActivityUtils.launchIntent(activity, MediaAppPackage.GetPackageName()) : null;
        // Only the first call of a launcher start may start the media app.
        mIsNeedProcess = false;

        if (intent == null) {
            activity.setReadyState();
            return;
        }
        ScreenLog.message("StartupBehavior", "Starting the media app");
        activity.startActivityForResult(intent, MEDIAAPP_REQUEST_CODE);
    }
}
