package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.signature_tool.SignatureChecker;

/**
 * Downloads the firmware update list and its signature and verifies the list against the bundled
 * public key. The verified bytes stay available through getDownloadedData.
 */
public class FirmwareSignatureChecker {
    private final Loader loader;
    private final SignatureChecker signatureChecker;
    private final String versionFileUrl;
    private final String signatureFileUrl;
    private final byte[] publicKey;
    private byte[] downloadedData;

    private FirmwareSignatureChecker(Builder builder) {
        loader = builder.loader;
        signatureChecker = builder.signatureChecker;
        versionFileUrl = builder.versionFileUrl;
        signatureFileUrl = builder.signatureFileUrl;
        publicKey = builder.publicKey;
    }

    /**
     * @param component log tag
     * @return true only when both files were loaded and the signature matches the list
     */
    public boolean check(String component) {
        downloadedData = null;
        byte[] data = loader.loadData(versionFileUrl);
        if (data == null) {
            ScreenLog.message(component, "failed to download: " + versionFileUrl);
            return false;
        }
        byte[] signature = loader.loadData(signatureFileUrl);
        if (signature == null) {
            ScreenLog.message(component, "failed to download: " + signatureFileUrl);
            return false;
        }

        boolean isValid = false;
        try {
            isValid = signatureChecker.verifySignature(data, publicKey, signature);
        } catch (Exception e) {
            ScreenLog.message(component, "verify error: " + e);
        }
        if (isValid) {
            downloadedData = data;
        }
        return isValid;
    }

    /**
     * @return the list bytes of the last successful check, or null
     */
    public byte[] getDownloadedData() {
        return downloadedData;
    }

    public static class Builder {
        private Loader loader;
        private SignatureChecker signatureChecker;
        private String versionFileUrl;
        private String signatureFileUrl;
        private byte[] publicKey;

        public Builder loader(Loader loader) {
            this.loader = loader;
            return this;
        }

        public Builder signatureChecker(SignatureChecker signatureChecker) {
            this.signatureChecker = signatureChecker;
            return this;
        }

        public Builder versionFileUrl(String versionFileUrl) {
            this.versionFileUrl = versionFileUrl;
            return this;
        }

        public Builder signatureFileUrl(String signatureFileUrl) {
            this.signatureFileUrl = signatureFileUrl;
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public FirmwareSignatureChecker build() {
            return new FirmwareSignatureChecker(this);
        }
    }
}
