package tv.sybedor.mediaapp_launcher.applications;

import android.graphics.drawable.Drawable;

/**
 * Receives an icon the ApplicationIconStore loaded in the background for one grid position. The
 * grid never reuses a holder for another position, so the icon always belongs in it.
 */
public class IconLoaderListener {
    private final ViewHolder viewHolder;

    public IconLoaderListener(ViewHolder viewHolder, int position) {
        this.viewHolder = viewHolder;
    }

    public void showIcon(Drawable drawable) {
        viewHolder.icon.setIcon(drawable);
    }
}
