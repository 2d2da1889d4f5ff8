package tv.sybedor.mediaapp_launcher.common;

import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;
import tv.sybedor.signature_tool.SignatureChecker;

/**
 * Downloads a signed file and its signature (by default the same URL plus ".sig") and verifies
 * the signature with the public key. The downloaded bytes are kept only when the signature is
 * valid.
 */
public class BaseSignatureChecker {
    private final IBaseLoader loader;
    private final String signedFileUrl;
    private final String signatureFileUrl;
    private final SignatureChecker signatureChecker;
    private final byte[] publicKey;
    private byte[] downloadedData;

    private BaseSignatureChecker(Builder builder) {
        this.loader = builder.loader;
        this.signedFileUrl = builder.signedFileUrl;
        this.signatureFileUrl = builder.signatureFileUrl != null ? builder.signatureFileUrl : signedFileUrl + ".sig";
        this.signatureChecker = builder.signatureChecker != null ? builder.signatureChecker : new SignatureChecker(null);
        this.publicKey = builder.publicKey;
    }

    /**
     * @return the bytes verified by the last isSignatureValid, or null
     */
    public byte[] getDownloadedData() {
        return downloadedData;
    }

    /**
     * Each call downloads the file and its signature again. A missing file, signature or key
     * gives false.
     */
    public boolean isSignatureValid() {
        downloadedData = null;

        byte[] data = loader.loadData(signedFileUrl);
        if (Utils.isEmpty(data)) {
            return false;
        }

        byte[] signature = loader.loadData(signatureFileUrl);
        if (Utils.isEmpty(signature)) {
            return false;
        }

        boolean isValid;
        try {
            isValid = signatureChecker.verifySignature(data, publicKey, signature);
        } catch (Exception e) {
            isValid = false;
        }

        if (isValid) {
            downloadedData = data;
        }
        return isValid;
    }

    public static final class Builder {
        private IBaseLoader loader;
        private String signedFileUrl;
        private String signatureFileUrl;
        private SignatureChecker signatureChecker;
        private byte[] publicKey;

        public Builder loader(IBaseLoader loader) {
            this.loader = loader;
            return this;
        }

        public Builder signedFileUrl(String signedFileUrl) {
            this.signedFileUrl = signedFileUrl;
            return this;
        }

        public Builder signatureFileUrl(String signatureFileUrl) {
            this.signatureFileUrl = signatureFileUrl;
            return this;
        }

        public Builder signatureChecker(SignatureChecker signatureChecker) {
            this.signatureChecker = signatureChecker;
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public BaseSignatureChecker build() {
            return new BaseSignatureChecker(this);
        }
    }
}
