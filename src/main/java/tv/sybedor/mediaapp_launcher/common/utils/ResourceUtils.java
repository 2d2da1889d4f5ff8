package tv.sybedor.mediaapp_launcher.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks resources up by name in the app's own package.
 */
public class ResourceUtils {

    /** @return the string resource id, or 0 when there is none */
    public static int getStringResourceIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /** @return the string, or the name itself when there is no such resource */
    public static String getStringResourceByName(Context context, String name) {
        int id = getStringResourceIdByName(context, name);
        return id == 0 ? name : context.getString(id);
    }

    /** @return the drawable, or null when there is no such resource */
    public static Drawable getDrawableResourceByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getDrawable(id);
    }
}
