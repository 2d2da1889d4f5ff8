/*
 * Decides whether this device passes MAC filtering by checking its ethernet and Wi-Fi MACs against
 * remote filter files. For each filter file name that is set, it builds a URL from baseUrl and
 * that name and hands it, with the matching MAC, to a fresh MacFilter, which downloads and scans
 * the file. When neither file name is set the check passes without any network access; otherwise
 * it passes if any configured filter contains its MAC. Instances come only from Builder, all
 * values are fixed at build time, and each check() call repeats the downloads.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.text.TextUtils;

import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;

public class MacChecker {

    private final MacFilterLoader loader;
    private final ILogCallback logger;
    private final String baseUrl;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;
    private final String ethMac;
    private final String wifiMac;

    /**
     * Values are copied without validation; logger must be set because check() calls it on every
     * path.
     */
    private MacChecker(Builder builder) {
        this.loader = builder.loader;
        this.logger = builder.logger;
        this.baseUrl = builder.baseUrl;
        this.ethMacFilterFile = builder.ethMacFilterFile;
        this.wifiMacFilterFile = builder.wifiMacFilterFile;
        this.ethMac = builder.ethMac;
        this.wifiMac = builder.wifiMac;
    }

    public boolean check() {
        boolean hasEthFilter = !TextUtils.isEmpty(ethMacFilterFile);
        boolean hasWifiFilter = !TextUtils.isEmpty(wifiMacFilterFile);
        // With no filter configured there is nothing to match against, so the device is accepted.
        if (!hasEthFilter && !hasWifiFilter) {
            logger.onLog("there aren't mac filter files");
            return true;
        }

        // Each sub-check returns true when its filter is absent, so the hasXFilter guard is needed
        // to stop an absent filter from counting as a pass. For example, with only an ethernet
        // filter that fails, (true && false) || (false && true) gives false.
        boolean ethMacCheck = ethMacCheck(hasEthFilter);
        logger.onLog("ethMacCheck: " + (hasEthFilter && ethMacCheck));

        boolean wifiMacCheck = wifiMacCheck(hasWifiFilter);
        logger.onLog("wifiMacCheck: " + (hasWifiFilter && wifiMacCheck));

        // Either interface matching its own filter is enough; both need not match.
        boolean result = (hasEthFilter && ethMacCheck) || (hasWifiFilter && wifiMacCheck);

        logger.onLog("checker result: " + result);

        return result;
    }

    private boolean ethMacCheck(boolean hasFilter) {
        if (!hasFilter) {
            return true;
        }

        // The file name is joined with a single slash, so base "root" and file "eth.txt" give
        // "root/eth.txt"; a trailing slash on baseUrl would produce a double slash.
        String url = baseUrl + "/" + ethMacFilterFile;

        MacFilter filter = new MacFilter(loader, url, ethMac, logger);
        return filter.check();
    }

    private boolean wifiMacCheck(boolean hasFilter) {
        if (!hasFilter) {
            return true;
        }

        String url = baseUrl + "/" + wifiMacFilterFile;

        MacFilter filter = new MacFilter(loader, url, wifiMac, logger);
        return filter.check();
    }

    @Override
    public String toString() {
        return "MacChecker{" +
                "loader=" + loader +
                ", logger=" + logger +
                ", baseUrl='" + baseUrl + '\'' +
                ", ethMacFilterFile='" + ethMacFilterFile + '\'' +
                ", wifiMacFilterFile='" + wifiMacFilterFile + '\'' +
                ", ethMac='" + ethMac + '\'' +
                ", wifiMac='" + wifiMac + '\'' +
                '}';
    }

    /**
     * Fields left unset stay null; an empty or null filter file name turns that interface's check
     * off.
     */
    public static final class Builder {
        private MacFilterLoader loader;
        private ILogCallback logger;
        private String baseUrl;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private String ethMac;
        private String wifiMac;

        public Builder loader(MacFilterLoader loader) {
            this.loader = loader;
            return this;
        }

        public Builder logger(ILogCallback logger) {
            this.logger = logger;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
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

        public Builder ethMac(String ethMac) {
            this.ethMac = ethMac;
            return this;
        }

        public Builder wifiMac(String wifiMac) {
            this.wifiMac = wifiMac;
            return this;
        }

        public MacChecker build() {
            return new MacChecker(this);
        }
    }
}
