/*
 * Overlay that covers the given root with a centred indeterminate spinner and one line of text
 * while an app installs; the text is a string resource chosen with SetTextResourceId before
 * show().
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;

/**
 * Shows a spinning progress and a text over the launcher while an app is being installed
 * (Command.APP_INSTALLER).
 */
public class AppInstallerProgressView implements IFragmentView {
    private final Activity activity;
    private final ViewGroup root;
    /**
     * Read only in show(), so a change takes effect the next time the overlay is shown.
     */
    private int textResourceId;
    private LinearLayout layout;

    public AppInstallerProgressView(Activity activity, ViewGroup root) {
        this.activity = activity;
        this.root = root;
    }

    public void SetTextResourceId(int textResourceId) {
        this.textResourceId = textResourceId;
    }

    @Override
    public String getTag() {
        return "AppInstallerProgressView";
    }

    @Override
    public void show() {
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(textResourceId);
        layout.addView(text);
        root.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void hide() {
        // Does nothing when nothing is shown, and clearing the field makes a second hide harmless.
        if (layout != null) {
            root.removeView(layout);
            layout = null;
        }
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        // The overlay consumes no keys, so every key release passes on to the caller.
        return false;
    }
}
