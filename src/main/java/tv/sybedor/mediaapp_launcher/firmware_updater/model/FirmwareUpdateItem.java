/*
 * Describes one firmware update rule as an immutable value: which device and current firmware it
 * applies to, and which firmware to move to, with its file, checksum, method, MAC filter files and
 * share of users. Instances are made only through the nested Builder, whose setters replace null
 * strings with empty strings and null versions with 0. build then copies every field into the
 * final object. equals and hashCode look only at brandedModel, model, fromFirmwareVersion and
 * launcherKey, so two items for the same device and starting version count as equal even if their
 * targets differ.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

public class FirmwareUpdateItem {

    /**
     * These four fields form the identity used by equals and hashCode.
     */
    private final String brandedModel;
    private final String model;
    private final int fromFirmwareVersion;
    private final String launcherKey;

    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;

    /**
     * The remaining fields describe the target and how to apply it; equals and hashCode ignore
     * them.
     */
    private final int toFirmwareVersion;
    private final String firmwareFilePath;
    private final String firmwareFileMd5;
    private final float fractionOfUsers;

    private final String updateMethod;
    private final boolean forced;

    /**
     * Copies each builder field once, so later calls on the same Builder do not change an item
     * already built.
     */
    private FirmwareUpdateItem(Builder builder) {
        brandedModel = builder.brandedModel;
        model = builder.model;
        fromFirmwareVersion = builder.fromFirmwareVersion;
        launcherKey = builder.launcherKey;

        ethMacFilterFile = builder.ethMacFilterFile;
        wifiMacFilterFile = builder.wifiMacFilterFile;

        toFirmwareVersion = builder.toFirmwareVersion;
        firmwareFilePath = builder.firmwareFilePath;
        firmwareFileMd5 = builder.firmwareFileMd5;
        fractionOfUsers = builder.fractionOfUsers;

        updateMethod = builder.updateMethod;
        forced = builder.forced;
    }

    public String getBrandedModel() {
        return brandedModel;
    }

    public String getModel() {
        return model;
    }

    public int getFromFirmwareVersion() {
        return fromFirmwareVersion;
    }

    public String getLauncherKey() {
        return launcherKey;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public int getToFirmwareVersion() {
        return toFirmwareVersion;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public String getFirmwareFileMd5() {
        return firmwareFileMd5;
    }

    public float getFractionOfUsers() {
        return fractionOfUsers;
    }

    public String getUpdateMethod() {
        return updateMethod;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FirmwareUpdateItem{");
        sb.append("brandedModel='").append(brandedModel).append('\'');
        sb.append(", model='").append(model).append('\'');
        sb.append(", fromFirmwareVersion=").append(fromFirmwareVersion);
        sb.append(", launcherKey='").append(launcherKey).append('\'');
        sb.append(", ethMacFilterFile='").append(ethMacFilterFile).append('\'');
        sb.append(", wifiMacFilterFile='").append(wifiMacFilterFile).append('\'');
        sb.append(", toFirmwareVersion=").append(toFirmwareVersion);
        sb.append(", firmwareFilePath='").append(firmwareFilePath).append('\'');
        sb.append(", firmwareFileMd5='").append(firmwareFileMd5).append('\'');
        sb.append(", fractionOfUsers='").append(fractionOfUsers).append('\'');
        sb.append(", updateMethod='").append(updateMethod).append('\'');
        sb.append(", forced=").append(forced);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compares fromFirmwareVersion first, then the three identity strings; before comparing it
     * prints those four fields of both objects to standard output. A null brandedModel, model or
     * launcherKey on this object throws NullPointerException, which is the case when the Builder
     * setter for that field was never called.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareUpdateItem that = (FirmwareUpdateItem) o;

        System.out.println("FirmwareUpdaterItem equals: ");

        System.out.println("fromFirmwareVersion: " + fromFirmwareVersion);
        System.out.println("that.fromFirmwareVersion: " + that.fromFirmwareVersion);

        System.out.println("brandedModel: " + brandedModel);
        System.out.println("that.brandedModel: " + that.brandedModel);

        System.out.println("model: " + model);
        System.out.println("that.model: " + that.model);

        System.out.println("launcherKey: " + launcherKey);
        System.out.println("that.launcherKey: " + that.launcherKey);

        if (fromFirmwareVersion != that.fromFirmwareVersion) return false;
        if (!brandedModel.equals(that.brandedModel)) return false;
        if (!model.equals(that.model)) return false;
        return launcherKey.equals(that.launcherKey);

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals so equal items hash alike; like equals it needs
        // brandedModel, model and launcherKey to be non-null.
        int result = brandedModel.hashCode();
        result = 31 * result + model.hashCode();
        result = 31 * result + fromFirmwareVersion;
        result = 31 * result + launcherKey.hashCode();
        return result;
    }

    /**
     * Fields whose setter is never called keep Java defaults: null for strings, 0 for numbers and
     * false for forced. The null-to-empty substitution applies only through the setters.
     */
    public static class Builder {

        private String brandedModel;
        private String model;
        private int fromFirmwareVersion;
        private String launcherKey;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private int toFirmwareVersion;
        private String firmwareFilePath;
        private String firmwareFileMd5;
        private float fractionOfUsers;
        private String updateMethod;
        private boolean forced;

        public Builder brandedModel(String brandedModel) {
            this.brandedModel = brandedModel != null ? brandedModel : "";
            return this;
        }

        public Builder model(String model) {
            this.model = model != null ? model : "";
            return this;
        }

        /**
         * Takes a boxed Integer so a missing value can be passed as null; it is stored as 0, e.g.
         * fromFirmwareVersion(null) makes getFromFirmwareVersion() return 0.
         */
        public Builder fromFirmwareVersion(Integer fromFirmwareVersion) {
            this.fromFirmwareVersion = fromFirmwareVersion != null ? fromFirmwareVersion : 0;
            return this;
        }

        public Builder launcherKey(String launcherKey) {
            this.launcherKey = launcherKey != null ? launcherKey : "";
            return this;
        }

        public Builder ethMacFilterFile(String ethMacFilterFile) {
            this.ethMacFilterFile = ethMacFilterFile != null ? ethMacFilterFile : "";
            return this;
        }

        public Builder wifiMacFilterFile(String wifiMacFilterFile) {
            this.wifiMacFilterFile = wifiMacFilterFile != null ? wifiMacFilterFile : "";
            return this;
        }

        /**
         * Same null-to-0 rule as fromFirmwareVersion.
         */
        public Builder toFirmwareVersion(Integer toFirmwareVersion) {
            this.toFirmwareVersion = toFirmwareVersion != null ? toFirmwareVersion : 0;
            return this;
        }

        public Builder firmwareFilePath(String firmwareFilePath) {
            this.firmwareFilePath = firmwareFilePath != null ? firmwareFilePath : "";
            return this;
        }

        public Builder firmwareFileMd5(String firmwareFileMd5) {
            this.firmwareFileMd5 = firmwareFileMd5 != null ? firmwareFileMd5 : "";
            return this;
        }

        public Builder updateMethod(String updateMethod) {
            this.updateMethod = updateMethod != null ? updateMethod : "";
            return this;
        }

        public Builder forced(boolean forced) {
            this.forced = forced;
            return this;
        }

        /**
         * Stored as given with no range check; if never called, the item reports 0.
         */
        public Builder fractionOfUsers(float value) {
            this.fractionOfUsers = value;
            return this;
        }

        /**
         * Performs no validation, so a rule with empty paths or a 0 target version is built as
         * readily as a complete one.
         */
        public FirmwareUpdateItem build() {
            return new FirmwareUpdateItem(this);
        }
    }
}
