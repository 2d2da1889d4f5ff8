package tv.sybedor.mediaapp_launcher;

import android.util.Log;

/**
 * The launcher's log: each message is one logcat line under its tag.
 */
public class ScreenLog {

    public static void message(String tag, String text) {
        Log.i(tag, text);
    }
}
