package tv.sybedor.mediaapp_launcher.applications;

import android.graphics.drawable.Drawable;

/**
 * Receives an icon the ApplicationIconStore loaded in the background for one grid position.
 */
public class IconLoaderListener {
    private final ViewHolder viewHolder;
    private final int position;

    public IconLoaderListener(ViewHolder viewHolder, int position) {
        this.viewHolder = viewHolder;
        this.position = position;
    }

    /**
     * Shows the icon only while the holder still shows the position it was asked for.
     */
    public void showIcon(Drawable drawable) {
        if (viewHolder.position == position) {
            viewHolder.icon.setIcon(drawable);
        }
    }
}
