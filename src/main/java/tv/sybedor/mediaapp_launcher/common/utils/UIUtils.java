package tv.sybedor.mediaapp_launcher.common.utils;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import tv.sybedor.mediaapp_launcher.KnownDevices;

/**
 * Formatting of the values shown on the About screen.
 */
public class UIUtils {
    private static final String EMPTY_VALUE = "-";

    /** @return the value, or "-" when it is null or empty */
    public static String formatString(String value) {
        return TextUtils.isEmpty(value) ? EMPTY_VALUE : value;
    }

    /**
     * MTS-branded boxes of the 316RA and 317RA hardware show the MTS model name, whatever name
     * the build gives; every other model is returned unchanged.
     */
    public static String changeMTSBoxModelIfNeeded(String model) {
        if (!KnownDevices.isMTSBox()) {
            return model;
        }
        switch (KnownDevices.getModel()) {
            case BOX316RA:
                return KnownDevices.MTSTVBOX_316_RA;
            case BOX317RA:
                return KnownDevices.MTSTVBOX_317_RA;
            default:
                return model;
        }
    }

    /** @return the build's firmware version as shown, "-" when it is empty */
    public static String formatFirmwareVersion(String version) {
        return formatString(version == null ? null : version.trim());
    }

    /** @return the firmware version, the third token of Build.DISPLAY, or "-" without one */
    public static String parseFirmwareVersion() {
        String[] buildInfo = Build.DISPLAY.split("\\s+");
        return formatString(buildInfo.length >= 3 ? buildInfo[2] : null);
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
