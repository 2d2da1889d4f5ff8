/*
 * Holds a numeric id for each launcher application variant and a selected id in app, with
 * predicates that compare app against those ids. Every field is a mutable static int, so ids and
 * selection are read when a predicate is called, not fixed at compile time. isMegafon combines
 * three of the single-variant checks.
 */
package tv.sybedor.mediaapp_launcher;

/**
 * Only static members are declared, so the class is used without an instance.
 */
public class ApplicationConfig {
    /**
     * Ids run from 1 to 59 in steps of one with no duplicates, so each id picks out one variant; a
     * new variant needs an unused number to keep the equality checks unambiguous.
     */
    public static int APPLICATION_SMOTRESHKA = 1;
    public static int APPLICATION_KION = 2;
    public static int APPLICATION_ACTIVTV = 3;
    public static int APPLICATION_ALMATV = 4;
    public static int APPLICATION_INSYS = 5;
    public static int APPLICATION_LOVIT = 6;
    public static int APPLICATION_N3 = 7;
    public static int APPLICATION_N3_SMOTRESHKA = 8;
    public static int APPLICATION_SEVENSKYTV = 9;
    public static int APPLICATION_TELEKARTA = 10;
    public static int APPLICATION_ALTELTV = 11;
    public static int APPLICATION_CELLCARDTV = 12;
    public static int APPLICATION_BEELINETV = 13;
    public static int APPLICATION_TELE2TV = 14;
    public static int APPLICATION_MTSTV = 15;
    public static int APPLICATION_MTSHOTELS = 16;
    public static int APPLICATION_TATTELEKOMTV = 17;
    public static int APPLICATION_BEETV = 18;
    public static int APPLICATION_TTKTV = 19;
    public static int APPLICATION_RZD = 20;
    public static int APPLICATION_BEELINEAMTV = 21;
    public static int APPLICATION_OTV = 22;
    public static int APPLICATION_ALMAGROUP = 23;
    public static int APPLICATION_NTVPLUS = 24;
    public static int APPLICATION_GALAMTV = 25;
    public static int APPLICATION_VIRGIN = 26;
    public static int APPLICATION_UFANET = 27;
    public static int APPLICATION_AKADOTV = 28;
    public static int APPLICATION_ZELENAYATV = 29;
    public static int APPLICATION_QWERTY = 30;
    public static int APPLICATION_MGTS = 31;
    public static int APPLICATION_PROGTEH = 32;
    public static int APPLICATION_GPM = 33;
    public static int APPLICATION_CHANNELONE = 34;
    public static int APPLICATION_TNT = 35;
    public static int APPLICATION_KAZTELEKOM = 36;
    public static int APPLICATION_KAZTELEKOMB2B = 37;
    public static int APPLICATION_METROSET = 38;
    public static int APPLICATION_RTVI = 39;
    public static int APPLICATION_VOLNA = 40;
    public static int APPLICATION_LETAI = 41;
    public static int APPLICATION_GETT = 42;
    public static int APPLICATION_RUMO = 43;
    public static int APPLICATION_UZTELECOMB2B = 44;
    public static int APPLICATION_UZTELECOM_GENERAL = 45;
    public static int APPLICATION_UZTELECOM_GENERAL_BT = 46;
    public static int APPLICATION_MEGAFON = 47;
    public static int APPLICATION_MEGAFON_VIDEOSTRONG_WITH_SHARED_USER_ID = 48;
    public static int APPLICATION_MEGAFON_VIDEOSTRONG_WITHOUT_SHARED_USER_ID = 49;
    public static int APPLICATION_MEGAFON_Q5 = 50;
    public static int APPLICATION_MEGACOM = 51;
    public static int APPLICATION_AZERCONNECT = 52;
    public static int APPLICATION_KRISTALL = 53;
    public static int APPLICATION_SARKOR = 54;
    public static int APPLICATION_INTERSV = 55;
    public static int APPLICATION_AVANTA = 56;
    public static int APPLICATION_ORION = 57;
    public static int APPLICATION_AJOYIB = 58;
    public static int APPLICATION_HOPHOP = 59;

    /**
     * Selects the active variant; set to 59 here, so every predicate below returns false, since
     * none tests that id. Being non-final, it can be reassigned at run time and the predicates
     * follow the new value.
     */
    public static int app = APPLICATION_HOPHOP;

    /**
     * Each predicate is a plain int equality against the current app value, so while the ids stay
     * distinct at most one single-id check is true at a time.
     */
    public static boolean isSmotreshka() {
        return app == APPLICATION_SMOTRESHKA;
    }

    public static boolean isMetroset() {
        return app == APPLICATION_METROSET;
    }

    public static boolean isKristall() {
        return app == APPLICATION_KRISTALL;
    }

    public static boolean isAlmaTV() {
        return app == APPLICATION_ALMATV;
    }

    public static boolean isMTSTV() {
        return app == APPLICATION_MTSTV;
    }

    public static boolean isChannelOne() {
        return app == APPLICATION_CHANNELONE;
    }

    public static boolean isOTV() {
        return app == APPLICATION_OTV;
    }

    public static boolean isTTKTV() {
        return app == APPLICATION_TTKTV;
    }

    public static boolean isVirgin() {return app == APPLICATION_VIRGIN;}

    public static boolean isAvanta() {return app == APPLICATION_AVANTA;}

    /**
     * Paired with the next predicate; app = 48 makes only this one and isMegafon true.
     */
    public static boolean isMegafonVideostrongWithSharedUserId() {
        return app == APPLICATION_MEGAFON_VIDEOSTRONG_WITH_SHARED_USER_ID;
    }

    public static boolean isMegafonVideostrongWithoutSharedUserId() {
        return app == APPLICATION_MEGAFON_VIDEOSTRONG_WITHOUT_SHARED_USER_ID;
    }

    public static boolean isMegafonQ5() {
        return app == APPLICATION_MEGAFON_Q5;
    }

    /**
     * True when app is 48, 49 or 50; for example app = 50 fails the first two checks and passes
     * isMegafonQ5. APPLICATION_MEGAFON (47) is not among them, so app = 47 yields false.
     */
    public static boolean isMegafon() {
        return isMegafonVideostrongWithSharedUserId() || isMegafonVideostrongWithoutSharedUserId() || isMegafonQ5();
    }
}
