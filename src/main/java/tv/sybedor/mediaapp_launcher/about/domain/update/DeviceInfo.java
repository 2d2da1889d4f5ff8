/*
 * Gathers device facts for display: Android release, model, firmware version, serial number and
 * firmware build date. The constructor computes all of them once through parseDeviceInfo and
 * stores them in a ResultDeviceInfoData holder, which the getters only read. Each parse step fills
 * one holder field and picks its source from KnownDevices checks or from system properties, with
 * fallbacks for the serial number and the build date.
 */
package tv.sybedor.mediaapp_launcher.about.domain.update;

import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.common.SystemPropertiesProxy;
import tv.sybedor.mediaapp_launcher.common.utils.UIUtils;

public class DeviceInfo
{
    private static final String BUILD_DATE = "ro.build.date";
    private static final String BUILD_DATE_UTC = "ro.build.date.utc";
    private static final String VIDEOSTRONG = "videostrong";

    /**
     * Filled only by the constructor's parse pass; later getter calls see the values as they were
     * at construction.
     */
    ResultDeviceInfoData resultDeviceInfoData = new ResultDeviceInfoData();

    public DeviceInfo() {
        parseDeviceInfo();
    }

    public String getFirmwareVersion() {
        return resultDeviceInfoData.firmwareVersion;
    }

    public String getFirmwareBuildDate() {
        return resultDeviceInfoData.firmwareBuildDate;
    }

    public String getModel() {
        return resultDeviceInfoData.model;
    }

    public String getAndroidVersion() {
        return resultDeviceInfoData.androidVersion;
    }

    public String getSerialNumber() {
        return resultDeviceInfoData.serialNumber;
    }

    /**
     * Each step writes only its own holder field and reads no other field, so the steps have no
     * order dependency between them.
     */
    private void parseDeviceInfo() {
        parseAndroidVersion();
        parseModel();
        parseFirmwareVersion();
        parseSerialNumber();
        parseFirmwareBuildDate();
    }

    private void parseAndroidVersion() {
        resultDeviceInfoData.androidVersion = Build.VERSION.RELEASE;
    }

    private void parseModel() {

        // The first matching KnownDevices check wins, so a device that matches several checks
        // takes the earliest branch.
        if (KnownDevices.isMegafonVideostrongBox()) {
            resultDeviceInfoData.model = VIDEOSTRONG;
        } else if (KnownDevices.isMegafonQ5Box()) {
            resultDeviceInfoData.model = Build.BRAND;
        } else if (KnownDevices.isUnknownModel()) {
            resultDeviceInfoData.model = Build.MODEL;
        } else {
            resultDeviceInfoData.model = UIUtils.formatString(parseDeviceModel());
        }

        // Runs after every branch, so even the fixed "videostrong" value and the raw Build values
        // go through this mapping.
        resultDeviceInfoData.model = UIUtils.changeMTSBoxModelIfNeeded(resultDeviceInfoData.model);
    }

    private void parseFirmwareVersion() {
        // One device type passes INCREMENTAL through formatFirmwareVersion, two others use it raw,
        // and every remaining device gets its version from UIUtils.parseFirmwareVersion.
        if (KnownDevices.isMegafonVideostrongBox()) {
            resultDeviceInfoData.firmwareVersion = UIUtils.formatFirmwareVersion(Build.VERSION.INCREMENTAL);
        } else if (KnownDevices.isMegafonQ5Box() || KnownDevices.isUnknownModel()) {
            resultDeviceInfoData.firmwareVersion = Build.VERSION.INCREMENTAL;
        } else {
            resultDeviceInfoData.firmwareVersion = UIUtils.parseFirmwareVersion();
        }
    }

    private void parseFirmwareBuildDate() {
        String date = SystemProperties.get(BUILD_DATE_UTC);

        // TextUtils.isEmpty is true for both null and "", so a missing UTC property also falls
        // back to ro.build.date.
        if(TextUtils.isEmpty(date)) {
            date = SystemProperties.get(BUILD_DATE);
        }

        resultDeviceInfoData.firmwareBuildDate = UIUtils.formatString(date);
    }

    /**
     * Tries four system properties in order and then Build.SERIAL, keeping the first non-empty
     * value. The literal "unknown" becomes null before formatting. If a property read throws, the
     * trace is printed and whatever value was found so far is passed to formatString.
     */
    private void parseSerialNumber() {
        String serialNumber = null;
        try {
            serialNumber = SystemPropertiesProxy.get(SerialNumber.GSM_SN1);
            if (TextUtils.isEmpty(serialNumber)) {
                serialNumber = SystemPropertiesProxy.get(SerialNumber.RIL_SERIALNUMBER);
            }
            if (TextUtils.isEmpty(serialNumber)) {
                serialNumber = SystemPropertiesProxy.get(SerialNumber.RO_SERIALNO);
            }
            if (TextUtils.isEmpty(serialNumber)) {
                serialNumber = SystemPropertiesProxy.get(SerialNumber.SYS_SERIALNUMBER);
            }
            if (TextUtils.isEmpty(serialNumber)) {
                serialNumber = Build.SERIAL;
            }
            if (serialNumber != null && serialNumber.equals("unknown")) {
                serialNumber = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        resultDeviceInfoData.serialNumber = UIUtils.formatString(serialNumber);
    }

    /**
     * Models with a unified name report Build.MODEL as is; others take the branded name from
     * KnownDevices. The caller formats either result.
     */
    private static String parseDeviceModel() {
        if (KnownDevices.isModelWithUnifiedName()) {
            return Build.MODEL;
        }
        return KnownDevices.getBrandedModel();
    }

    private static class SerialNumber {
        private static final String GSM_SN1 = "gsm.sn1";
        private static final String RIL_SERIALNUMBER = "ril.serialnumber";
        private static final String RO_SERIALNO = "ro.serialno";
        private static final String SYS_SERIALNUMBER = "sys.serialnumber";
    }

    /**
     * Each field starts as an empty string and is overwritten by its parse step during
     * construction.
     */
    private static class ResultDeviceInfoData {
        String serialNumber = "";
        String firmwareVersion = "";
        String androidVersion = "";
        String firmwareBuildDate = "";
        String model = "";
    }
}
