package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.content.Context;
import android.widget.TextView;

/**
 * A text progress bar: one to three dots, one more every step, while it is attached to a window.
 */
public class DotsProgressBar extends TextView {

    private static final long STEP_MILLIS = 400;
    private static final int MAX_DOTS = 3;

    private int dots;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            dots = dots % MAX_DOTS + 1;
            setText("...".substring(0, dots));
            postDelayed(this, STEP_MILLIS);
        }
    };

    public DotsProgressBar(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(step);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }
}
