/*
 * Wraps an AssetManager so callers get an asset's whole content as bytes or as UTF-8 text, with
 * null instead of an exception when it cannot be read.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import tv.sybedor.mediaapp_launcher.common.interfaces.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

/**
 * Reads files bundled in the app's assets.
 */
public class AssetLoader implements IAssetLoader {
    private final AssetManager assetManager;

    public AssetLoader(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    @Override
    public byte[] getByteData(String name) {
        // Any IOException, including a missing asset, gives null; the stream is closed on both
        // paths.
        try (InputStream in = assetManager.open(name)) {
            return FileUtilities.inputStreamToBytes(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getStringData(String name) {
        byte[] data = getByteData(name);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
