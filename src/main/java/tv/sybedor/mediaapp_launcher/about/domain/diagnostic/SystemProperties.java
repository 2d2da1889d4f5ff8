/*
 * Reads and writes Android system properties by running the getprop and setprop binaries as child
 * processes instead of calling a platform API. Both public methods absorb every failure: get falls
 * back to the caller's default and set prints the stack trace. Both end by destroying the child if
 * it has not yet exited.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemProperties {

    private static final String GETPROP_EXECUTABLE_PATH = "/system/bin/getprop";
    private static final String SETPROP_EXECUTABLE_PATH = "/system/bin/setprop";

    public static String get(String propName, String defVal) {
        if (TextUtils.isEmpty(propName)) {
            return defVal;
        }
        BufferedReader reader = null;
        Process process = null;
        try {
            // Standard error is merged into standard output, so whatever the tool prints first,
            // including an error message, becomes the returned value.
            process = new ProcessBuilder().command(GETPROP_EXECUTABLE_PATH, propName).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            // Both a null line (no output at all) and an empty line yield defVal.
            if (TextUtils.isEmpty(line)) {
                line = defVal;
            }
            // The value has already been read, so waiting only lets the child exit before the
            // cleanup in finally.
            process.waitFor();
            return line;
        } catch (Exception ignored) {
            return defVal;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            destroyProcess(process);
        }
    }

    public static void set(String propName, String val) {
        // An empty name or an empty value makes this call do nothing.
        if (TextUtils.isEmpty(propName) || TextUtils.isEmpty(val)) {
            return;
        }
        Process process = null;
        try {
            process = new ProcessBuilder()
                    .command(SETPROP_EXECUTABLE_PATH, propName, val)
                    .start();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            destroyProcess(process);
        }
    }

    private static void destroyProcess(Process process) {
        try {
            if (isAlive(process)) {
                process.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isAlive(Process process) {
        if (process == null) {
            return false;
        }
        try {
            // exitValue throws IllegalThreadStateException while the child is still running, which
            // is how liveness is detected without blocking.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
}
