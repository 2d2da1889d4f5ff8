/*
 * Full-screen overlay listing the configured apps by name, one focusable line each under a title,
 * added to the activity's Root view. Clicking a line saves that package as the default app through
 * the activity's DefaultAppUpdater and asks the activity to close the choice; BACK asks the same
 * without changing anything. The list is set with SetDefaultAppsList and read only when show()
 * builds the views.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.mitevik.hophop_launcher.R;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;

/**
 * The default-app choice: lists the configuration's apps over the launcher; picking one makes it
 * the default app and closes the list, BACK closes it unchanged.
 */
public class DefaultAppView implements IFragmentView {
    private MainActivity activity;
    /**
     * Starts empty, in which case show() adds only the title and nothing takes focus.
     */
    private ArrayList<AppConfiguration.PackageDefaultAppData> apps = new ArrayList<>();
    private LinearLayout layout;

    public void SetActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void SetDefaultAppsList(ArrayList<AppConfiguration.PackageDefaultAppData> apps) {
        this.apps = apps;
    }

    @Override
    public String getTag() {
        return "DefaultAppView";
    }

    @Override
    public void show() {
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(activity.getResources().getColor(R.color.updaters_overlay));

        TextView title = new TextView(activity);
        title.setText(R.string.default_app_choice_title);
        layout.addView(title);

        for (AppConfiguration.PackageDefaultAppData app : apps) {
            TextView item = new TextView(activity);
            item.setText(app.GetName());
            item.setFocusable(true);
            // Focused lines get the highlight colour; 0 clears the background to transparent.
            item.setOnFocusChangeListener((v, hasFocus) ->
                    v.setBackgroundColor(hasFocus ? activity.getResources().getColor(R.color.updaters_focused) : 0));
            // Saves and applies the chosen package first, then leaves closing the overlay to the
            // activity.
            item.setOnClickListener(v -> {
                activity.getDefaultAppUpdater().SetDefaultApp(app.GetPackageId());
                activity.closeDefaultAppChoice();
            });
            layout.addView(item);
        }

        ViewGroup root = activity.findViewById(R.id.Root);
        root.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The first app takes the focus; the title is not focusable.
        if (layout.getChildCount() > 1) {
            layout.getChildAt(1).requestFocus();
        }
    }

    @Override
    public void hide() {
        if (layout != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
            layout = null;
        }
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        // Only BACK is consumed; every other key returns false for the caller to handle.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.closeDefaultAppChoice();
            return true;
        }
        return false;
    }
}
