/*
 * Shows a 40 sp TextClock in the top end corner of the root view, 24-hour "HH:mm" or 12-hour "h:mm
 * a" as the system setting picks, and takes it off again. The view is built on the first show()
 * and then reused, so its settings are applied once.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextClock;

import tv.mitevik.hophop_launcher.R;

/**
 * The running clock in the top right corner of the title screen. show() puts it on the root
 * view, hide() takes it off; both may be called again and again.
 */
public class Clock {
    private final Activity mActivity;
    private final ViewGroup mRoot;
    private TextClock mView;

    public Clock(Activity activity, ViewGroup root) {
        mActivity = activity;
        mRoot = root;
    }

    public void show() {
        // Creating the view only when it is null keeps one TextClock for the object's whole life,
        // whatever the number of show() calls.
        if (mView == null) {
            mView = new TextClock(mActivity);
            mView.setFormat24Hour("HH:mm");
            mView.setFormat12Hour("h:mm a");
            mView.setTextColor(mActivity.getResources().getColor(R.color.clock_text));
            mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            mView.setTypeface(((LauncherApp) mActivity.getApplicationContext()).getFontsProvider().getThin());
        }
        // Adding only while the view has no parent makes a second show() do nothing, where a
        // second addView would throw.
        if (mView.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END);
            int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.clock_margin);
            params.setMargins(margin, margin, margin, margin);
            mRoot.addView(mView, params);
        }
    }

    public void hide() {
        // A hide() before any show(), or a second hide(), finds no view or no parent and does
        // nothing.
        if (mView != null && mView.getParent() != null) {
            mRoot.removeView(mView);
        }
    }
}
