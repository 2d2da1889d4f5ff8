/*
 * Holds the media app's package name, which can be replaced at run time; both static accessors
 * lock on the class.
 */
package tv.sybedor.mediaapp_launcher;

public class MediaAppPackage {
    private static String PACKAGE = "tv.hophop_stb";

    public synchronized static void SetPackageName(String packageName) {
        PACKAGE = packageName;
    }

    public synchronized static String GetPackageName() {
        return PACKAGE;
    }
}
