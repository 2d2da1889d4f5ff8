/*
 * Holds the description of one firmware update as seven fields and moves it between a JSON file on
 * disk and memory. createFromFile reads the whole file into one string and hands it to
 * createFromJson. createFromJson either fills every field from the JSON keys declared at the
 * bottom or, on a parse failure, leaves all of them at the same defaults the constructor sets.
 * toJsonString and saveToFile write the same keys back, so a saved object can be read again.
 * isValid is the check callers use to tell a parsed description from those defaults.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

public class FirmwareInfo {

    /**
     * Starts at -1, which isValid rejects; it is stored as an int, though its getter returns it
     * widened to long.
     */
    private int firmwareVersion;

    private String firmwareFile;
    private String firmwareMd5;
    private String method;
    private boolean forced;
    private String ethMacFilterFile;
    private String wifiMacFilterFile;

    /**
     * Every field starts at a non-null placeholder, so equals, hashCode and isValid can call
     * string methods without null checks as long as the setters are never given null.
     */
    public FirmwareInfo() {
        firmwareVersion = -1;
        firmwareFile = "";
        firmwareMd5 = "";
        method = "";
        forced = false;
        ethMacFilterFile = "";
        wifiMacFilterFile = "";
    }

    /**
     * Never returns null: a null or empty path, a missing file or an IOException while reading all
     * yield a fresh default object whose isValid is false.
     */
    public static FirmwareInfo createFromFile(String filePath) {
        FirmwareInfo firmwareInfo = new FirmwareInfo();

        if (filePath == null || filePath.isEmpty()) {
            return firmwareInfo;
        }

        File infoFile = new File(filePath);
        if (!infoFile.exists()) {
            return firmwareInfo;
        }

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(infoFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            try {
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine strips line terminators, so the lines are joined with nothing between
                // them; this parses the same wherever the breaks fell between JSON tokens.
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }

                firmwareInfo = createFromJson(builder.toString());
            } finally {
                // Closing the BufferedReader also closes fileReader. The outer finally closes fileReader again,
                // and a second close of a reader has no effect.
                try {
                    bufferedReader.close();
                } catch (Throwable ignore) {
                    //NO-OP
                }
            }
        } catch (IOException ignore) {
            // read errors leave the default (invalid) info
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Throwable ignore) {
                //NO-OP
            }
        }
        return firmwareInfo;
    }

    /**
     * All seven keys are required: if any is absent or has an unusable type, the getter throws
     * JSONException and the catch resets every local. So a file lacking only wifi_mac_filter_file
     * still comes back entirely at defaults, not partly filled.
     */
    private static FirmwareInfo createFromJson(String jsonString) {
        FirmwareInfo firmwareInfo = new FirmwareInfo();

        int firmwareVersion;
        String firmwareFile;
        String firmwareMd5;
        String method;
        boolean forced;
        String ethMacFilterFile = "";
        String wifiMacFilterFile = "";

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            firmwareVersion = jsonObject.getInt(JSON_FIRMWARE_VERSION);
            firmwareFile = jsonObject.getString(JSON_FIRMWARE_FILE);
            firmwareMd5 = jsonObject.getString(JSON_FIRMWARE_FILE_MD5);
            method = jsonObject.getString(JSON_METHOD);
            forced = jsonObject.getBoolean(JSON_FORCED);
            ethMacFilterFile = jsonObject.getString(JSON_ETH_MAC_FILTER_FILE);
            wifiMacFilterFile = jsonObject.getString(JSON_WIFI_MAC_FILTER_FILE);
        } catch (JSONException | NullPointerException ignore) {
            // Also overwrites the values already read before the failure, keeping the result
            // all-or-nothing.
            firmwareVersion = -1;
            firmwareFile = "";
            firmwareMd5 = "";
            method = "";
            forced = false;
            wifiMacFilterFile = "";
            ethMacFilterFile = "";
        }

        firmwareInfo.setFirmwareVersion(firmwareVersion);
        firmwareInfo.setFirmwareFile(firmwareFile);
        firmwareInfo.setFirmwareMd5(firmwareMd5);
        firmwareInfo.setMethod(method);
        firmwareInfo.setForced(forced);
        firmwareInfo.setEthMacFilterFile(ethMacFilterFile);
        firmwareInfo.setWifiMacFilterFile(wifiMacFilterFile);
        return firmwareInfo;
    }

    public long firmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String firmwareFile() {
        return firmwareFile;
    }

    public void setFirmwareFile(String firmwareFile) {
        this.firmwareFile = firmwareFile;
    }

    public String firmwareMd5() {
        return firmwareMd5;
    }

    public void setFirmwareMd5(String firmwareMd5) {
        this.firmwareMd5 = firmwareMd5;
    }

    public String method() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public void setEthMacFilterFile(String ethMacFilterFile) {
        this.ethMacFilterFile = ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public void setWifiMacFilterFile(String wifiMacFilterFile) {
        this.wifiMacFilterFile = wifiMacFilterFile;
    }

    /**
     * forced and both MAC filter files are not checked, so they may stay at their defaults.
     * Example: version 0 with every string set is still invalid, as is the default object with
     * version -1.
     */
    public boolean isValid() {
        return firmwareVersion > 0
                && !firmwareFile.isEmpty()
                && !firmwareMd5.isEmpty()
                && !method.isEmpty();
    }

    /**
     * Uses the same key constants as createFromJson, so the output parses back into an equal
     * object; on JSONException it returns an empty string instead of partial JSON.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_FIRMWARE_VERSION, firmwareVersion);
            jsonObject.put(JSON_FIRMWARE_FILE, firmwareFile);
            jsonObject.put(JSON_FIRMWARE_FILE_MD5, firmwareMd5);
            jsonObject.put(JSON_METHOD, method);
            jsonObject.put(JSON_FORCED, forced);
            jsonObject.put(JSON_ETH_MAC_FILTER_FILE, ethMacFilterFile);
            jsonObject.put(JSON_WIFI_MAC_FILTER_FILE, wifiMacFilterFile);
        } catch (JSONException e) {
            return "";
        }

        return jsonObject.toString();
    }

    /**
     * A null or empty path does nothing; otherwise the JSON from toJsonString, which may be an
     * empty string, is handed to FileUtilities.saveFile for that path.
     */
    public void saveToFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
		
        String stringInfo = toJsonString();
        File infoFile = new File(filePath);
        FileUtilities.saveFile(infoFile, stringInfo);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FirmwareInfo{");
        sb.append("firmwareVersion=").append(firmwareVersion);
        sb.append(", firmwareFile='").append(firmwareFile).append('\'');
        sb.append(", firmwareMd5='").append(firmwareMd5).append('\'');
        sb.append(", method='").append(method).append('\'');
        sb.append(", ethMacFilterFile='").append(ethMacFilterFile).append('\'');
        sb.append(", wifiMacFilterFile='").append(wifiMacFilterFile).append('\'');
        sb.append(", forced=").append(forced);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compares all seven fields: firmwareFile, firmwareMd5 and method are dereferenced directly,
     * while the two MAC filter paths are compared in a null-tolerant way, matching hashCode.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareInfo that = (FirmwareInfo) o;

        if (firmwareVersion != that.firmwareVersion) return false;
        if (forced != that.forced) return false;
        if (!firmwareFile.equals(that.firmwareFile)) return false;
        if (!firmwareMd5.equals(that.firmwareMd5)) return false;
        if (!method.equals(that.method)) return false;
        if (ethMacFilterFile != null ? !ethMacFilterFile.equals(that.ethMacFilterFile) : that.ethMacFilterFile != null)
            return false;
        return !(wifiMacFilterFile != null ? !wifiMacFilterFile.equals(that.wifiMacFilterFile) : that.wifiMacFilterFile != null);
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields as equals with the multiply-by-31 scheme, so equal
        // objects hash alike; a null MAC filter path contributes 0.
        int result = firmwareVersion;
        result = 31 * result + firmwareFile.hashCode();
        result = 31 * result + firmwareMd5.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (ethMacFilterFile != null ? ethMacFilterFile.hashCode() : 0);
        result = 31 * result + (wifiMacFilterFile != null ? wifiMacFilterFile.hashCode() : 0);
        result = 31 * result + (forced ? 1 : 0);
        return result;
    }

    /**
     * Keys shared by the reader and the writer; changing one makes files written with the old key
     * fail to parse back.
     */
    private static final String JSON_FIRMWARE_VERSION = "firmware_version";
    private static final String JSON_FIRMWARE_FILE = "firmware_file";
    private static final String JSON_FIRMWARE_FILE_MD5 = "firmware_file_md5";
    private static final String JSON_METHOD = "method";
    private static final String JSON_FORCED = "forced";

    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";
}
