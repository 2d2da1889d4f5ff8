package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * The views of one item of the applications grid: the item and its icon.
 */
public class ViewHolder {
    public final View itemView;
    public final IconView icon;

    public ViewHolder(View itemView, IconView icon) {
        this.itemView = itemView;
        this.icon = icon;
    }

    /**
     * The item's icon; the ApplicationIconStore fills it through setIcon.
     */
    public static class IconView extends ImageView {
        public IconView(Context context) {
            super(context);
        }

        public void setIcon(Drawable icon) {
            setImageDrawable(icon);
        }
    }
}
