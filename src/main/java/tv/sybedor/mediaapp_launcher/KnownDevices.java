/*
 * Identifies which set-top box the app runs on from android.os.Build fields, mainly Build.DISPLAY,
 * which is split on whitespace and expected to hold at least three tokens: box name, board or
 * factory, and build number. Operator predicates such as isMTSBox match the first token against
 * their own name lists when the manufacturer is Lifestream, and otherwise fall back to
 * isModelWithUnifiedName combined with an ApplicationConfig check. getModel folds the many branded
 * names into one Model value, and getAppInstallMethod turns that Model into an install strategy.
 * Firmware helpers parse the third token or, on Megafon boxes, Build.VERSION.INCREMENTAL. Nothing
 * is cached, so every call reads and splits the Build strings again.
 */
package tv.sybedor.mediaapp_launcher;

import android.os.Build;
import android.text.TextUtils;

/**
 * Static-only helper class; the same name can appear in several predicates, so a box may satisfy
 * both an operator check and a model check at once.
 */
public class KnownDevices {
    /**
     * Expected first tokens of Build.DISPLAY on Lifestream boxes; the prefix carries the operator
     * branding and the suffix the hardware model, which getModel strips away by mapping several
     * prefixes onto one Model.
     */
    public static final String MTSTVBOX_317_RA = "mtstvbox317RA";
    public static final String MTSTVBOX_316_RA = "mtstvbox316RA";

    private static final String SMBOX_110 = "smbox110";
    private static final String SMBOX_111 = "smbox111";
    private static final String SMBOX_115_NA = "smbox115NA";
    private static final String SMBOX_212 = "smbox212";
    private static final String SMBOX_212_L = "smbox212L";
    private static final String SMBOX_213 = "smbox213";
    private static final String SMBOX_213_L = "smbox213L";
    private static final String SMBOX_213_LA = "smbox213LA";
    private static final String SMBOX_303_NA = "smbox303NA";
    private static final String SMBEAM_310_L = "sp310L";
    private static final String SMBOX_305_NA = "smbox305NA";
    private static final String SMBOX_310_NA = "smbox310NA";
    private static final String SMBOX_313_MA = "smbox313MA";
    private static final String SMBOX_315_NA = "smbox315NA";
    private static final String SMBOX_306_RA = "smbox306RA";
    private static final String SMBOX_316_RA = "smbox316RA";
    private static final String SMBOX_317_N = "smbox317N";
    private static final String SMBOX_412_NA = "smbox412NA";
    private static final String SMBOX_413_NA = "smbox413NA";
    private static final String SMBOX_323_L = "smbox323L";
    private static final String SMBOX_N_1 = "smboxn1";

    private static final String MTSTVBOX = "mtstvbox";
    /**
     * Unlike the other names, isMTSBox accepts this one without checking the manufacturer, while
     * getModel maps it to BOX115NA only when the manufacturer is Lifestream.
     */
    private static final String MTS_BAD_REDBOX = "cheetah_oversea_p1-eng";
    private static final String MTSTVBOX_213 = "mtstvbox213";
    private static final String MTSTVBOX_303_NA = "mtstvbox303NA";
    private static final String MTSTVBOX_213_L = "mtstvbox213L";
    private static final String MTSTVBOX_213_LA = "mtstvbox213LA";
    private static final String MTSTVBOX_317_N = "mtstvbox317N";
    private static final String MTSTVBOX_315_NA = "mtstvbox315NA";

    private static final String OTVBOX_303_NA = "otvbox303NA";
    private static final String OTVBOX_306_RA = "otvbox306RA";
    private static final String OTVBOX_317_N = "otvbox317N";

    private static final String TTKBOX_213 = "ttkbox213";
    private static final String TTKBOX_214 = "ttkbox214";
    private static final String TTKBOX_213_L = "ttkbox213L";
    private static final String TTKBOX_303_NA = "ttkbox303NA";
    private static final String TTKBOX_315_NA = "ttkbox315NA";
    private static final String TTKBOX_316_RA = "ttkbox316RA";
    private static final String TTKBOX_317_N = "ttkbox317N";

    private static final String VCBOX_213_L = "vcbox213L";
    private static final String VCBOX_213_LA = "vcbox213LA";

    private static final String AVANTABOX_316_RA = "avantabox316RA";

    private static final String AKADOBOX_115_NA = "akadobox115NA";
    private static final String AKADOBOX_213_LA = "akadobox213LA";

    private static final String MGTSBOX_213_LA = "mgtsbox213LA";

    /**
     * The two Megafon values are not compared with Build.DISPLAY: Q5 is compared with Build.BRAND
     * and the Videostrong value with Build.MODEL.
     */
    private static final String MEGAFON_BOX_Q5 = "Sumavision_Q5";
    private static final String MEGAFON_BOX_VIDEOSTRONG = "ampere";

    private static final String ALMABOX_213_LA = "almabox213LA";
    private static final String ALMABOX_213_LR3 = "almabox213LR3";
    private static final String TVPROGTEH_213_LA = "tvprogtech213LA";

    private static final String BOX_306_RA = "box306RA";
    private static final String BOX_316_RA = "box316RA";
    private static final String BOX_IP151_N = "boxIP151N";
    /**
     * Compared with the second Build.DISPLAY token, not the first, and getModel checks it for any
     * manufacturer.
     */
    private static final String BOX905W2 = "RQ2A.210505.003";

    /**
     * Hardware model shared across operator brandings; UNKNOWN is returned by getModel when no
     * rule matches.
     */
    public enum Model {
        BOXN1,
        BOX110,
        BOX111,
        BOX115NA,
        BOXIP151N,
        BOX212,
        BOX212L,
        BOX213,
        BOX213L,
        BOX213LA,
        BOX213LR3,
        BOX214,
        BOX303NA,
        BOX305NA,
        BOX306RA,
        BOX310NA,
        BOX313MA,
        BOX315NA,
        BOX316RA,
        BOX317N,
        BOX317RA,
        BOX323L,
        BOX412NA,
        BOX413NA,
        BEAM310L,
        BOX905W2,
        BOX_MEGAFON_VIDEOSTRONG,
        BOX_MEGAFON_Q5,
        UNKNOWN
    }

    /**
     * Returned by getFirmwareVersion when Build.DISPLAY has fewer than three tokens or its third
     * token is not an integer.
     */
    private static final int INVALID_FIRMWARE_VERSION = -1;

    /**
     * Compared exactly and case-sensitively with Build.MANUFACTURER.
     */
    private static final String LIFESTREAM = "Lifestream";
    private static final String DROIDLOGIC = "Droidlogic";
    private static final String AMLOGIC = "amlogic";

    /**
     * Compared with the second Build.DISPLAY token by compareModel and isTTK213LSunchip20170605.
     */
    private static final String SUNCHIP_FACTORY = "sunchip";
    private static final String KANLEETEK_FACTORY = "kanleetek";
    private static final String OURSTONE_FACTORY = "ourstone";
    private static final String REDBOX_FACTORY = "redbox";

    /**
     * True when a Lifestream box has a listed Smotreshka name as its first token, for example
     * manufacturer Lifestream with display "smbox213L sunchip 20170605"; otherwise a unified-name
     * box counts only when the app is configured as Smotreshka.
     */
    public static boolean isSmotreshkaBox() {
        String[] buildInfo = Build.DISPLAY.split(" ");
        // At least three tokens are required even though only the first is read, so a display
        // string with one or two tokens always goes to the fallback below.
        if (buildInfo.length >= 3 && Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
            if (buildInfo[0].compareTo(SMBOX_110) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_111) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_212) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_212_L) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_213) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_213_L) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_213_LA) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_303_NA) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_306_RA) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_316_RA) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_313_MA) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_315_NA) == 0) return true;
            if (buildInfo[0].compareTo(SMBOX_317_N) == 0) return true;
        }
        // Unified-name boxes carry no operator in their name, so the operator is taken from the
        // app configuration instead.
        return isModelWithUnifiedName() && ApplicationConfig.isSmotreshka();
    }

    /**
     * Only smboxn1 matches, and unlike isSmotreshkaBox there is no fallback to unified-name boxes.
     */
    public static boolean isSmotreshkaBoxFromNAG() {
        String[] buildInfo = Build.DISPLAY.split(" ");
        if (buildInfo.length >= 3 && Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
            if (buildInfo[0].compareTo(SMBOX_N_1) == 0) return true;
        }
        return false;
    }

    /**
     * Only sp310L on a Lifestream box matches; there is no configuration fallback.
     */
    public static boolean isSmotreshkaBeam() {
        String[] buildInfo = Build.DISPLAY.split(" ");
        if (buildInfo.length >= 3 && Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
            if (buildInfo[0].compareTo(SMBEAM_310_L) == 0) return true;
        }
        return false;
    }

    /**
     * The length check wraps both branches, so the redbox name also needs at least three tokens
     * even though it skips the manufacturer test.
     */
    public static boolean isMTSBox() {
        String[] buildInfo = Build.DISPLAY.split(" ");
        if (buildInfo.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
                if (buildInfo[0].compareTo(MTSTVBOX) == 0) return true;
                if (buildInfo[0].compareTo(MTSTVBOX_213) == 0) return true;
                if (buildInfo[0].compareTo(MTSTVBOX_213_L) == 0) return true;
                if (buildInfo[0].compareTo(MTSTVBOX_213_LA) == 0) return true;
                if (buildInfo[0].compareTo(MTSTVBOX_303_NA) == 0) return true;
                if (buildInfo[0].compareTo(MTSTVBOX_315_NA) == 0) return true;
                if (buildInfo[0].compareTo(MTSTVBOX_316_RA) == 0) return true;
                if (buildInfo[0].compareTo(MTSTVBOX_317_N) == 0) return true;
            }
            // Reached for any manufacturer, including Lifestream boxes whose name did not match
            // above.
            if (buildInfo[0].compareTo(MTS_BAD_REDBOX) == 0) return true;
        }
        return isModelWithUnifiedName() && ApplicationConfig.isMTSTV();
    }

    /**
     * Same pattern as isSmotreshkaBox with the OTV name list and the OTV configuration check.
     */
    public static boolean isOTVBox() {
        String[] buildInfo = Build.DISPLAY.split(" ");
        if (buildInfo.length >= 3 && Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
            if (buildInfo[0].compareTo(OTVBOX_303_NA) == 0) return true;
            if (buildInfo[0].compareTo(OTVBOX_306_RA) == 0) return true;
            if (buildInfo[0].compareTo(OTVBOX_317_N) == 0) return true;
        }
        return isModelWithUnifiedName() && ApplicationConfig.isOTV();
    }

    /**
     * Same pattern with the TTK list; ttkbox214 is listed here and maps to its own Model.BOX214 in
     * getModel.
     */
    public static boolean isTTKBox() {
        String[] buildInfo = Build.DISPLAY.split(" ");
        if (buildInfo.length >= 3 && Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
            if (buildInfo[0].compareTo(TTKBOX_213) == 0) return true;
            if (buildInfo[0].compareTo(TTKBOX_213_L) == 0) return true;
            if (buildInfo[0].compareTo(TTKBOX_214) == 0) return true;
            if (buildInfo[0].compareTo(TTKBOX_303_NA) == 0) return true;
            if (buildInfo[0].compareTo(TTKBOX_315_NA) == 0) return true;
            if (buildInfo[0].compareTo(TTKBOX_316_RA) == 0) return true;
            if (buildInfo[0].compareTo(TTKBOX_317_N) == 0) return true;
        }
        return isModelWithUnifiedName() && ApplicationConfig.isTTKTV();
    }

    /**
     * Matches the two vcbox names, or a unified-name box when the app is configured for Virgin.
     */
    public static boolean isVirginBox() {
        String[] buildInfo = Build.DISPLAY.split(" ");
        if (buildInfo.length >= 3 && Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
            if (buildInfo[0].compareTo(VCBOX_213_L) == 0) return true;
            if (buildInfo[0].compareTo(VCBOX_213_LA) == 0) return true;
        }
        return isModelWithUnifiedName() && ApplicationConfig.isVirgin();
    }

    /**
     * Matches avantabox316RA, or a unified-name box when the app is configured for Avanta.
     */
    public static boolean isAvantaBox() {
        String[] buildInfo = Build.DISPLAY.split(" ");
        if (buildInfo.length >= 3 && Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
            if (buildInfo[0].compareTo(AVANTABOX_316_RA) == 0) return true;
        }
        return isModelWithUnifiedName() && ApplicationConfig.isAvanta();
    }

    /**
     * Возвращает имя модели бокса из <code>Build.DISPLAY</code> или пустую строку
     * для устройств других производителей
     */
    public static String getLifestreamDevicesName() {
        // Returns before splitting, so non-Lifestream devices get an empty string whatever their
        // display string holds.
        if (Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) return "";

        String[] buildInfo = Build.DISPLAY.split(" ");
        if (buildInfo.length >= 3) return buildInfo[0];
        return "";
    }

    /**
     * Megafon boxes are tested first because they are recognised by Build.MODEL or Build.BRAND
     * rather than the display name; a Q5 box reporting Lifestream as manufacturer therefore yields
     * BOX_MEGAFON_Q5 and never reaches the switch.
     */
    public static Model getModel() {
        if (isMegafonVideostrongBox()) return Model.BOX_MEGAFON_VIDEOSTRONG;
        if (isMegafonQ5Box()) return Model.BOX_MEGAFON_Q5;

        String[] buildInfo = Build.DISPLAY.split(" ");
        final int boxNamePos = 0;
        // Any manufacturer whose second display token equals the BOX905W2 build string is
        // classified before the Lifestream check.
        if (buildInfo.length >= 3) if (buildInfo[1].equals(BOX905W2)) return Model.BOX905W2;
        // Names missing from the switch, and all non-Lifestream devices, fall through to UNKNOWN
        // because the switch has no default; for example "ttkbox213L sunchip 20170605" on a
        // Lifestream box returns BOX213L.
        if (LIFESTREAM.equals(Build.MANUFACTURER)) if (buildInfo.length >= 3)
            switch (buildInfo[boxNamePos]) {
                case SMBOX_110:
                case MTSTVBOX:
                    return Model.BOX110;
                case SMBOX_111:
                    return Model.BOX111;
                case SMBOX_212:
                    return Model.BOX212;
                case SMBOX_212_L:
                    return Model.BOX212L;
                case SMBOX_213:
                case TTKBOX_213:
                case MTSTVBOX_213:
                    return Model.BOX213;
                case SMBOX_213_L:
                case TTKBOX_213_L:
                case MTSTVBOX_213_L:
                case VCBOX_213_L:
                    return Model.BOX213L;
                case SMBOX_213_LA:
                case VCBOX_213_LA:
                case MTSTVBOX_213_LA:
                case MGTSBOX_213_LA:
                case ALMABOX_213_LA:
                case AKADOBOX_213_LA:
                case TVPROGTEH_213_LA:
                    return Model.BOX213LA;
                case ALMABOX_213_LR3:
                    return Model.BOX213LR3;
                case SMBOX_305_NA:
                    return Model.BOX305NA;
                case TTKBOX_214:
                    return Model.BOX214;
                case SMBOX_303_NA:
                case OTVBOX_303_NA:
                case TTKBOX_303_NA:
                case MTSTVBOX_303_NA:
                    return Model.BOX303NA;
                case BOX_306_RA:
                case SMBOX_306_RA:
                case OTVBOX_306_RA:
                    return Model.BOX306RA;
                case BOX_316_RA:
                case SMBOX_316_RA:
                case AVANTABOX_316_RA:
                case MTSTVBOX_316_RA:
                case TTKBOX_316_RA:
                    return Model.BOX316RA;
                case BOX_IP151_N:
                    return Model.BOXIP151N;
                case SMBOX_315_NA:
                case MTSTVBOX_315_NA:
                case TTKBOX_315_NA:
                    return Model.BOX315NA;
                case SMBOX_317_N:
                case OTVBOX_317_N:
                case MTSTVBOX_317_N:
                case TTKBOX_317_N:
                    return Model.BOX317N;
                case MTSTVBOX_317_RA:
                    return Model.BOX317RA;
                case SMBOX_115_NA:
                case AKADOBOX_115_NA:
                case MTS_BAD_REDBOX:
                    return Model.BOX115NA;
                case SMBEAM_310_L:
                    return Model.BEAM310L;
                case SMBOX_310_NA:
                    return Model.BOX310NA;
                case SMBOX_313_MA:
                    return Model.BOX313MA;
                case SMBOX_323_L:
                    return Model.BOX323L;
                case SMBOX_412_NA:
                    return Model.BOX412NA;
                case SMBOX_413_NA:
                    return Model.BOX413NA;
                case SMBOX_N_1:
                    return Model.BOXN1;
            }
        return Model.UNKNOWN;
    }

    /**
     * Every Model except BOX905W2 and UNKNOWN has a case; those two reach the default and use
     * PACKAGE_INSTALLER.
     */
    public static AppInstallMethod getAppInstallMethod() {
        AppInstallMethod installMethod;
        switch (getModel()) {
            case BOX110:
            case BOX111:
            case BOX212:
            case BOX212L:
            case BOXN1:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SU;
                break;
            case BOX213:
            case BOX213LA:
            case BOX213L:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SU;
                break;
            case BOX213LR3:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX305NA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX_MEGAFON_VIDEOSTRONG:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY_MEGAFON_VIDEOSTRONG;
                break;
            case BOX_MEGAFON_Q5:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX214:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                // A TTK 214 box defaults to the system-key method, but the exact firmware
                // "ttkbox214 sunchip 20171026" on a Lifestream box switches to su; compareModel
                // rereads Build.DISPLAY for this.
                if (compareModel(TTKBOX_214, SUNCHIP_FACTORY, "20171026", "default")) {
                    installMethod = AppInstallMethod.PM_INSTALL_WITH_SU;
                }
                break;
            case BOXIP151N:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BEAM310L:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX310NA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX313MA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX315NA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX115NA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX306RA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX316RA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX412NA:
            case BOX413NA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX303NA:
            case BOX317N:
            case BOX317RA:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX323L:
                installMethod = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            default:
                installMethod = AppInstallMethod.PACKAGE_INSTALLER;
                break;
        }

        return installMethod;
    }

    /**
     * True only when all four parts match exactly, for example manufacturer Lifestream with
     * display "ttkbox213L sunchip 20170605"; fewer than three tokens gives false.
     */
    public static boolean isTTK213LSunchip20170605(){
        String[] buildInfo = Build.DISPLAY.split(" ");

        boolean result = true;

        if (buildInfo.length < 3) {
            result = false;
        } else {

            String boxName  = buildInfo[0];
            String boxBoard = buildInfo[1];
            String boxBuild = buildInfo[2];

            // Each step ANDs into result, so one mismatch makes the final value false while the
            // later comparisons still run.
            result = result && LIFESTREAM.equals(Build.MANUFACTURER);
            result = result && TTKBOX_213_L.equals(boxName);
            result = result && SUNCHIP_FACTORY.equals(boxBoard);
            result = result && "20170605".equals(boxBuild);
        }

        return result;
    }

    /**
     * Requires a Lifestream manufacturer and exact equality of the first three display tokens with
     * boxName, boxBoard and boxBuild; the arguments must be non-null because equals is called on
     * them.
     */
    public static boolean compareModel(String boxName, String boxBoard, String boxBuild, String boxBuildType) {
        String[] buildInfo = Build.DISPLAY.split(" ");

        boolean result = true;

        if (buildInfo.length < 3) {
            result = false;
        } else {
            result = result && LIFESTREAM.equals(Build.MANUFACTURER);
            result = result && boxName.equals(buildInfo[0]);
            result = result && boxBoard.equals(buildInfo[1]);
            result = result && boxBuild.equals(buildInfo[2]);
            result = result && boxBuildType.equals("default");
        }

        return result;
    }

    /**
     * Returns the third whitespace-separated token as text for any manufacturer, or an empty
     * string when there are fewer than three tokens.
     */
    public static String getFirmwareVersionStr() {
        String firmwareVersion = "";

        // "\\s+" treats a run of spaces as one separator, so doubled spaces do not create empty
        // tokens here as they would with split(" ").
        String[] buildInfo = Build.DISPLAY.split("\\s+");
        if (buildInfo.length >= 3) {
            firmwareVersion = buildInfo[2];
        }

        return firmwareVersion;
    }

    /**
     * Megafon boxes take their version from Build.VERSION.INCREMENTAL; other devices parse the
     * third display token, so "smbox213 sunchip 20170605" gives 20170605.
     */
    public static int getFirmwareVersion() {
        int firmwareVersion = INVALID_FIRMWARE_VERSION;

        if (isMegafonVideostrongBox()) {
            // Parsed directly, so the value must already be a plain integer string.
            return Integer.parseInt(Build.VERSION.INCREMENTAL);
        } else if (isMegafonQ5Box()) {
            // Dots are removed first, so a dotted incremental version can become a single integer.
            return convertVersion(Build.VERSION.INCREMENTAL);
        }

        String[] buildInfo = Build.DISPLAY.split("\\s+");
        if (buildInfo.length >= 3) {
            // A third token that is not an integer, or that exceeds the int range, leaves the -1
            // default in place.
            try {
                firmwareVersion = Integer.parseInt(buildInfo[2]);
            } catch (NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return firmwareVersion;
    }

    /**
     * Joins the dot-separated parts and parses the result, so "1.2.30" becomes "1230" and then
     * 1230; null or empty input returns -1.
     */
    public static int convertVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return -1;
        }
        String[] versionNumbers = version.split("\\.");
        StringBuilder rez = new StringBuilder();
        for (String number : versionNumbers) {
            rez.append(number);
        }
        // More than ten joined digits, or any non-digit part, makes parseInt throw, and -1 is
        // returned.
        try {
            return Integer.parseInt(rez.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Unified-name and Megafon boxes return an empty string because their first token names no
     * operator; otherwise the first token is returned for any manufacturer with at least three
     * tokens.
     */
    public static String getBrandedModel() {
        if (isModelWithUnifiedName()) return "";

        String brandedModel = "";
        String[] buildInfo = Build.DISPLAY.split("\\s+");

        if (buildInfo.length >= 3) {
            brandedModel = buildInfo[0];

        }

        return brandedModel;
    }

    /**
     * Используется для идентификации моделей приставок с унифицированным
     * названием в <code>Build.DISPLAY</code> (box306RA, box316RA, boxIP151N),
     * а также приставок, определяемых по производителю и модели
     */
    public static boolean isModelWithUnifiedName() {
        // Megafon boxes count as unified-name boxes, so the operator predicates fall back to the
        // app configuration for them too.
        if (isMegafonVideostrongBox()) return true;
        if (isMegafonQ5Box()) return true;
        String [] buildInfo = Build.DISPLAY.split(" ");
        // Only the three generic Lifestream names qualify; branded names such as smbox316RA do
        // not, even though they map to the same Model.
        if (buildInfo.length >= 3 && Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
            if (buildInfo[0].compareTo(BOX_306_RA) == 0) return true;
            if (buildInfo[0].compareTo(BOX_316_RA) == 0) return true;
            if (buildInfo[0].compareTo(BOX_IP151_N) == 0) return true;
        }

        return false;
    }


    /**
     * True when either Megafon variant is detected.
     */
    public static boolean isMegafonBox() {
        return isMegafonVideostrongBox() || isMegafonQ5Box();
    }

    /**
     * Needs all three conditions: manufacturer Droidlogic, one of the two Videostrong
     * configurations, and Build.MODEL equal to the Videostrong model value.
     */
    public static boolean isMegafonVideostrongBox() {
        boolean result = true;
        if (Build.MANUFACTURER.compareTo(DROIDLOGIC) != 0) {
            return false;
        }
        boolean isVideostrong = ApplicationConfig.isMegafonVideostrongWithSharedUserId() || ApplicationConfig.isMegafonVideostrongWithoutSharedUserId();
        result = result && isVideostrong;
        result = result && Build.MODEL.equals(MEGAFON_BOX_VIDEOSTRONG);
        return result;
    }

    /**
     * Accepts either the amlogic or the Lifestream manufacturer, then requires the Q5
     * configuration and a Build.BRAND equal to the Q5 value.
     */
    public static boolean isMegafonQ5Box() {
        boolean result = true;

        if (!Build.MANUFACTURER.equals(AMLOGIC) && !Build.MANUFACTURER.equals(LIFESTREAM)) {
            return false;
        }

        result = result && ApplicationConfig.isMegafonQ5();
        result = result && Build.BRAND.equals(MEGAFON_BOX_Q5);

        return result;
    }

    public static boolean isDuneBox() {
        if (is316Box()) {
            return false;
        }
        return false;
    }

    /**
     * Runs the full getModel detection on each call, so any branding of the 316RA hardware, such
     * as avantabox316RA or box316RA, counts.
     */
    public static boolean is316Box() {
        return getModel().equals(Model.BOX316RA);
    }

    /**
     * BOXIP151N comes only from the boxIP151N display name on a Lifestream box.
     */
    public static boolean isHisenseBox() {
        return getModel().equals(Model.BOXIP151N);
    }

    /**
     * True for non-Lifestream devices, except the Megafon and BOX905W2 cases, and for unlisted
     * Lifestream names.
     */
    public static boolean isUnknownModel() {
        return getModel().equals(Model.UNKNOWN);
    }

    public static boolean isOranthAPI30() {
        return isOranthBox() && Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
    }

    public static boolean isOranthAPI25() {
        return isOranthBox() && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    public static boolean isOranthBox() {
        return false;
    }

    public static boolean hasBluetoothRemote() {
        return false;
    }

    /**
     * Result type of getAppInstallMethod; which value a box gets depends only on its Model plus
     * one firmware exception for BOX214.
     */
    public enum AppInstallMethod {
        // Install application using PackageInstaller
        PACKAGE_INSTALLER,
        // Install application using shell command with su
        PM_INSTALL_WITH_SU,
        /**
         * Chosen for most Lifestream models from the 213LR3 upward and for the Megafon Q5 box.
         */
        PM_INSTALL_WITH_SYSTEM_KEY,
        /**
         * Chosen only for BOX_MEGAFON_VIDEOSTRONG.
         */
        PM_INSTALL_WITH_SYSTEM_KEY_MEGAFON_VIDEOSTRONG,
        ;
    }
}
