package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * Keeps a working keyboard selected on the box.
 */
public class KeyboardManager {
    private static final String TAG = "KeyboardManager";

    private KeyboardManager() {
    }

    /**
     * When the default input method is not among the enabled ones (for example its app was
     * removed), the first enabled one becomes the default. Writing the setting needs
     * WRITE_SECURE_SETTINGS, which the launcher holds only as a system app; without it nothing
     * changes.
     */
    public static void changeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabled = imm.getEnabledInputMethodList();
        if (enabled.isEmpty()) {
            return;
        }

        ContentResolver resolver = activity.getContentResolver();
        String current = Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD);
        for (InputMethodInfo info : enabled) {
            if (info.getId().equals(current)) {
                return;
            }
        }

        String id = enabled.get(0).getId();
        try {
            Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, id);
            ScreenLog.message(TAG, "Keyboard changed to " + id);
        } catch (SecurityException e) {
            ScreenLog.message(TAG, "Cannot change keyboard: " + e.getMessage());
        }
    }
}
