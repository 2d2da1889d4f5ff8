/*
 * Loads optional replacement icons from assets once, at construction, into a map keyed by package
 * name; hasIcon and getIcon only read that map. The config custom_icons/custom_icons.json needs a
 * boolean enable and an icons object that maps package names to file base names, so
 * {"enable":true,"icons":{"com.a":"a_icon"}} loads custom_icons/drawable/a_icon.png under com.a.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

public class CustomIconsBundle {
  private final Context context;

  private final Map<String, Drawable> customIcons;

  private static final String CONF_FILE = "custom_icons/custom_icons.json";

  private static final String ICONS_JSON_KEY = "icons";

  private static final String ENABLE_JSON_KEY = "enable";

  private static final String ICONS_PATH_TMPL = "custom_icons/drawable/%s.png";

  public CustomIconsBundle(Context context) {
    this.context = context;
    customIcons = createIconMap();
  }

  public boolean hasIcon(String packageName) {
    if (packageName == null) {
      return false;
    }

    if (customIcons.isEmpty()) {
      return false;
    }

    return customIcons.containsKey(packageName);
  }

  public Drawable getIcon(String packageName) {
    if (packageName == null) {
      return null;
    }

    return customIcons.get(packageName);
  }

  private Map<String, Drawable> createIconMap() {
    Map<String, Drawable> icons = new HashMap<String, Drawable>();
    AssetManager assetManager = context.getAssets();
    try {
      InputStream is = assetManager.open(CONF_FILE);
      try {
        String json = FileUtilities.inputStreamToString(is);
        JSONObject jsonObject = new JSONObject(json);
        // A missing enable key throws JSONException and leaves the map empty; false returns it
        // empty as well.
        boolean enable = jsonObject.getBoolean(ENABLE_JSON_KEY);
        if (!enable) {
          return icons;
        }
        JSONObject iconNames = jsonObject.getJSONObject(ICONS_JSON_KEY);
        Iterator<String> keys = iconNames.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          String iconFile = iconNames.getString(key);
          String iconPath = String.format(ICONS_PATH_TMPL, iconFile);
          Drawable icon = createDrawable(assetManager, iconPath, iconFile);
          if (key == null) {
            continue;
          }

          if (key.isEmpty()) {
            continue;
          }

          // Entries whose PNG is missing or cannot be decoded are skipped, as are empty keys.
          if (icon == null) {
            continue;
          }

          icons.put(key, icon);
        }
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Throwable ignored) {
          }
        }
      }
    } catch (IOException | JSONException | NullPointerException e) {
    }

    // A failure partway through returns the icons already added.
    return icons;
  }

  /**
   * Returns null when the asset cannot be opened; Drawable.createFromStream also returns null for
   * data it cannot decode.
   */
  private Drawable createDrawable(AssetManager assetManager, String path, String id) {
    try {
      InputStream is = assetManager.open(path);
      try {
        return Drawable.createFromStream(is, id);
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Throwable ignored) {
          }
        }
      }
    } catch (IOException | NullPointerException e) {
      return null;
    }
  }
}
