package tv.sybedor.mediaapp_launcher.common.interfaces;

public interface IAssetLoader {
    /** @return the asset's bytes, or null when it cannot be read */
    byte[] getByteData(String name);

    /** @return the asset's text, or null when it cannot be read */
    String getStringData(String name);
}
