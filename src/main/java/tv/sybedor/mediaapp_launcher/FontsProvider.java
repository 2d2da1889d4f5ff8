package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The launcher's Lato fonts, loaded once from the assets when the application starts.
 */
public class FontsProvider {
    private final Typeface mRegular;
    private final Typeface mThin;

    public FontsProvider(Context context) {
        mRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato_Regular.ttf");
        mThin = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Thin.ttf");
    }

    public Typeface getRegular() {
        return mRegular;
    }

    public Typeface getThin() {
        return mThin;
    }
}
