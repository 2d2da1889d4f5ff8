package tv.sybedor.mediaapp_launcher;

import android.app.Activity;

/**
 * Fixes for data that older launcher versions left on the box, applied when the main screen
 * starts. This version reads nothing in an older form, so there is nothing to fix yet.
 */
public class Migration {
    private Migration() {
    }

    public static void applyFixes(Activity activity) {
    }
}
