package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.mitevik.hophop_launcher.R;

/**
 * One row of the Diagnostic tab: a title, then either a value or a progress bar in its place.
 * The title may come from the layout (itemTitle attribute).
 */
public class DiagnosticItemView extends LinearLayout {

    private final TextView titleView;
    private final TextView valueView;
    private final FrameLayout progressBarPlace;

    public DiagnosticItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.tv_sybedor_mediaapp_launcher_diagnostic_item, this);
        titleView = findViewById(R.id.DiagnosticItemTitle);
        valueView = findViewById(R.id.DiagnosticItemValue);
        progressBarPlace = findViewById(R.id.DiagnosticItemProgress);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiagnosticItemView);
        titleView.setText(a.getString(R.styleable.DiagnosticItemView_itemTitle));
        a.recycle();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Shows the value in place of the progress bar. */
    public void setValue(String value) {
        setValue(value, false);
    }

    /** Shows the value, with the colour spans a colored one carries, in place of the progress bar. */
    public void setValue(CharSequence value, boolean colored) {
        valueView.setText(value);
        progressBarPlace.setVisibility(GONE);
        valueView.setVisibility(VISIBLE);
    }

    /** Lets a value too long for the row scroll. */
    public void setValueMarquee() {
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        valueView.setMarqueeRepeatLimit(-1);
        // A marquee only runs while its view is selected.
        valueView.setSelected(true);
    }

    public void setProgressBar(View progressBar) {
        progressBarPlace.removeAllViews();
        progressBarPlace.addView(progressBar);
    }

    /** Shows the progress bar in place of the value. */
    public void showProgressBar() {
        valueView.setVisibility(GONE);
        progressBarPlace.setVisibility(VISIBLE);
    }
}
