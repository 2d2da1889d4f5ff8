package tv.sybedor.mediaapp_launcher;

/**
 * Where an updater finds its signed description file and which bundled public key verifies it.
 */
public interface IUpdaterSettings {
    /** @return the asset name of the public key (X.509 DER) */
    String getPublicKeyName();

    /** @return the URL of the signed file; its signature is at the same URL plus ".sig" */
    String getVersionFileUrl();
}
