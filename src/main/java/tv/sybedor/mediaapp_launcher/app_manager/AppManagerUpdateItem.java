/*
 * Holds one update-list entry built only through the nested Builder: build() passes the Builder to
 * the private constructor, which copies each field once, so later Builder calls leave a built item
 * unchanged. The two int arrays are stored and returned as given rather than copied. Fields never
 * set on the Builder come out as null, 0 or false.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

/**
 * One entry of the app manager's update list: a package to install (APK path, version code and
 * md5) or to delete, with the installed versions, firmware versions and MAC filter files it
 * applies to.
 */
public class AppManagerUpdateItem {
    private final String packageId;
    /**
     * Null unless fromVersions was called on the Builder, so readers must allow for a null array.
     */
    private final int[] fromVersions;
    private final int[] firmwareVersions;
    private final String pathToApk;
    /**
     * 0 when the Builder never set it.
     */
    private final int versionCode;
    private final String md5;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;
    /**
     * False by default, so an item counts as an install entry unless deleteFromDevice(true) was
     * called.
     */
    private final boolean deleteFromDevice;

    private AppManagerUpdateItem(Builder builder) {
        packageId = builder.packageId;
        fromVersions = builder.fromVersions;
        firmwareVersions = builder.firmwareVersions;
        pathToApk = builder.pathToApk;
        versionCode = builder.versionCode;
        md5 = builder.md5;
        ethMacFilterFile = builder.ethMacFilterFile;
        wifiMacFilterFile = builder.wifiMacFilterFile;
        deleteFromDevice = builder.deleteFromDevice;
    }

    public String getPackageId() {
        return packageId;
    }

    /**
     * Returns the array itself, so a caller changing an element changes this item as well.
     */
    public int[] getFromVersions() {
        return fromVersions;
    }

    public int[] getFirmwareVersions() {
        return firmwareVersions;
    }

    public String getPathToApk() {
        return pathToApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getMd5() {
        return md5;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public boolean isDeleteFromDevice() {
        return deleteFromDevice;
    }

    /**
     * Every setter returns the same Builder for chaining; one Builder can build several items,
     * each taking the fields as they are at that build() call.
     */
    public static final class Builder {
        private String packageId;
        private int[] fromVersions;
        private int[] firmwareVersions;
        private String pathToApk;
        private int versionCode;
        private String md5;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private boolean deleteFromDevice;

        public Builder packageId(String packageId) {
            this.packageId = packageId;
            return this;
        }

        /**
         * Keeps the array passed in, not a copy.
         */
        public Builder fromVersions(int[] fromVersions) {
            this.fromVersions = fromVersions;
            return this;
        }

        public Builder firmwareVersions(int[] firmwareVersions) {
            this.firmwareVersions = firmwareVersions;
            return this;
        }

        public Builder pathToApk(String pathToApk) {
            this.pathToApk = pathToApk;
            return this;
        }

        public Builder versionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder ethMacFilterFile(String ethMacFilterFile) {
            this.ethMacFilterFile = ethMacFilterFile;
            return this;
        }

        public Builder wifiMacFilterFile(String wifiMacFilterFile) {
            this.wifiMacFilterFile = wifiMacFilterFile;
            return this;
        }

        public Builder deleteFromDevice(boolean deleteFromDevice) {
            this.deleteFromDevice = deleteFromDevice;
            return this;
        }

        /**
         * Each call creates a new item; the Builder stays usable afterward.
         */
        public AppManagerUpdateItem build() {
            return new AppManagerUpdateItem(this);
        }
    }
}
