package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one item of the applications grid. position is the item the holder shows now, so
 * an icon loaded late for another item is not put in it.
 */
public class ViewHolder {
    public final View itemView;
    public final IconView icon;
    public final TextView label;
    public int position;

    public ViewHolder(View itemView, IconView icon, TextView label) {
        this.itemView = itemView;
        this.icon = icon;
        this.label = label;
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
