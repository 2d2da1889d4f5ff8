/*
 * Wraps a BaseSignatureChecker that the constructor builds once from a public key read from assets
 * and the version file URL, both named by the updater settings. If the asset loader, base loader
 * or settings is null, no checker is built, and the public methods fall back to null data and an
 * invalid signature. The logger is optional.
 */
package tv.sybedor.mediaapp_launcher.common;

import tv.sybedor.mediaapp_launcher.IUpdaterSettings;
import tv.sybedor.mediaapp_launcher.common.interfaces.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;

public class SignatureCheckerHelper {
    private final IAssetLoader assetLoader;
    private final IUpdaterSettings updaterSettings;
    private final IBaseLoader baseLoader;
    private final ILogCallback logger;
    private BaseSignatureChecker baseSignatureChecker;

    public SignatureCheckerHelper(IAssetLoader assetLoader, IBaseLoader baseLoader, IUpdaterSettings updaterSettings, ILogCallback logger) {
        this.assetLoader = assetLoader;
        this.baseLoader = baseLoader;
        this.updaterSettings = updaterSettings;
        this.logger = logger;


        makeSignatureChecker();
    }

    /**
     * The early returns leave baseSignatureChecker null, which both public methods handle.
     */
    private void makeSignatureChecker() {
        if (assetLoader == null) {
            return;
        }

        if (baseLoader == null) {
            return;
        }

        if (updaterSettings == null) {
            return;
        }

        // The key bytes are read from the asset named in the settings and passed to the builder as
        // they are.
        byte[] publicKey = assetLoader.getByteData(updaterSettings.getPublicKeyName());

        baseSignatureChecker = new BaseSignatureChecker.Builder()
                .loader(baseLoader)
                .signedFileUrl(updaterSettings.getVersionFileUrl())
                .publicKey(publicKey)
                .build();
    }

    public byte[] getDownloadedData() {
        return baseSignatureChecker != null ? baseSignatureChecker.getDownloadedData() : null;
    }

    /**
     * Returns false with no checker, and logs the outcome only when a logger was given.
     */
    public boolean isSignatureValid() {
        if (baseSignatureChecker == null) {
            return false;
        }
        boolean isValid = baseSignatureChecker.isSignatureValid();
        if (logger != null) logger.onLog("is signature valid: " + isValid);
        return isValid;
    }
}
