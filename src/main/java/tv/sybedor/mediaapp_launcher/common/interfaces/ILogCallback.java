/*
 * One-method sink for text log lines; loaders given one through setLogger report via onLog.
 */
package tv.sybedor.mediaapp_launcher.common.interfaces;

public interface ILogCallback {
    void onLog(String message);
}
