package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.BaseSignatureChecker;
import tv.sybedor.signature_tool.SignatureChecker;

/**
 * The firmware updater's BaseSignatureChecker: downloads the firmware update list and its
 * signature through the firmware Loader and verifies the list against the bundled public key.
 * The verified bytes stay available through getDownloadedData.
 */
public class FirmwareSignatureChecker {
    private final Loader loader;
    private final BaseSignatureChecker checker;

    private FirmwareSignatureChecker(Builder builder) {
        loader = builder.loader;
        checker = builder.checker.loader(builder.loader).build();
    }

    /**
     * @param component log tag of the download failures
     * @return true only when both files were loaded and the signature matches the list
     */
    public boolean check(String component) {
        loader.setLogger(message -> ScreenLog.message(component, message));
        return checker.isSignatureValid();
    }

    /**
     * @return the list bytes of the last successful check, or null
     */
    public byte[] getDownloadedData() {
        return checker.getDownloadedData();
    }

    public static class Builder {
        private final BaseSignatureChecker.Builder checker = new BaseSignatureChecker.Builder();
        private Loader loader;

        public Builder loader(Loader loader) {
            this.loader = loader;
            return this;
        }

        public Builder signatureChecker(SignatureChecker signatureChecker) {
            checker.signatureChecker(signatureChecker);
            return this;
        }

        public Builder versionFileUrl(String versionFileUrl) {
            checker.signedFileUrl(versionFileUrl);
            return this;
        }

        public Builder signatureFileUrl(String signatureFileUrl) {
            checker.signatureFileUrl(signatureFileUrl);
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            checker.publicKey(publicKey);
            return this;
        }

        public FirmwareSignatureChecker build() {
            return new FirmwareSignatureChecker(this);
        }
    }
}
