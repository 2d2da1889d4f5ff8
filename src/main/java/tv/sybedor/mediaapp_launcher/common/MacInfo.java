/*
 * Reads the hardware addresses of eth0 and wlan0. Each lookup first reads the interface's sysfs
 * address file and falls back to scanning NetworkInterface entries by name. Both public methods
 * return an empty string rather than null when neither source yields an address. Sysfs values keep
 * their own case with dashes turned into colons, while the fallback builds uppercase
 * colon-separated hex.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.File;
import java.io.FileInputStream;
import java.net.NetworkInterface;
import java.util.Collections;

public class MacInfo {
    private static final String TAG = "tv.sybedor.mediaapp_launcher.common.MacInfo";
    private static final boolean ENABLE_LOG = false;

    private MacInfo() {
    }

    public static String getEthMacAddress() {
        String mac = getMacFromSysfs("/sys/class/net/eth0/address");

        if (!mac.isEmpty()) {
            return mac;
        }

        return getMacFromNI("eth0");
    }

    public static String getWifiMacAddress() {
        String mac = getMacFromSysfs("/sys/class/net/wlan0/address");

        if (!mac.isEmpty()) {
            return mac;
        }

        return getMacFromNI("wlan0");
    }

    private static String getWiFiMacFromProperty() {
        try {
            return SystemPropertiesProxy.get("ro.boot.wmac");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private static String getMacFromNI(String interfaceName) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                // Names compare without case, and the first matching interface ends the search.
                if (!nif.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // A matching interface without a hardware address ends the lookup with an
                    // empty string.
                    return "";
                }

                StringBuilder sb = new StringBuilder();
                for (byte b : macBytes) {
                    // For a byte, %02X prints the unsigned value in two digits, so 0x0A gives
                    // "0A:" and -1 gives "FF:".
                    sb.append(String.format("%02X:", b));
                }

                if (sb.length() > 0) {
                    // Removes the trailing colon left by the loop.
                    sb.deleteCharAt(sb.length() - 1);
                }

                return sb.toString();
            }
        } catch (Exception ex) {
            // interfaces unavailable: fall through to an empty address
        }

        return "";
    }

    private static String getMacFromSysfs(String path) {
        File file = new File(path);

        if (!file.exists()) {
            return "";
        }

        String result = "";
        try(FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[2048];
            // One read of up to 2048 bytes; on an empty file read returns -1, the String
            // constructor throws, and the empty result is kept.
            int bytesRead = fis.read(buffer);
            result = new String(buffer, 0, bytesRead).trim().replace("-", ":");
        } catch (Exception e) {
            // unreadable or empty file: keep the empty result
        }

        return result;
    }
}
