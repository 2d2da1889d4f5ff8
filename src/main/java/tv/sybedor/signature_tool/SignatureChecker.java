package tv.sybedor.signature_tool;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks an SHA256withRSA signature made over raw data, with an RSA public key in X.509
 * (SubjectPublicKeyInfo) DER form.
 */
public class SignatureChecker {
    private static final String ALGORITHM = "SHA256withRSA";

    /** Hears why a check failed. */
    public interface Logger {
        void log(String message);
    }

    private final Logger logger;

    /** @param logger may be null */
    public SignatureChecker(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return true when signature is a valid signature of data under the key; false for a wrong
     * signature or a key or signature that cannot be read
     * @throws NoSuchProviderException when a named security provider is missing (the default
     * providers are used here)
     */
    public boolean verifySignature(byte[] data, byte[] publicKeyDer, byte[] signature)
            throws NoSuchProviderException {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyDer));
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            if (logger != null) {
                logger.log("signature check failed: " + e);
            }
            return false;
        }
    }
}
