package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.common.AssetLoader;

/**
 * Reads the layers of the box905w2 update screen from the bundled asset
 * box905w2_updater_layers.txt: one drawable resource name a line, bottom layer first.
 */
public class Box905W2UpdaterConfigLayersParser {
    private static final String CONFIG = "box905w2_updater_layers.txt";

    private final Context context;

    public Box905W2UpdaterConfigLayersParser(Context context) {
        this.context = context;
    }

    /**
     * Blank lines are skipped; a missing asset gives an empty list.
     */
    public List<LayerParams> getLayerParams() {
        List<LayerParams> layers = new ArrayList<>();
        String config = new AssetLoader(context.getAssets()).getStringData(CONFIG);
        if (config == null) {
            return layers;
        }
        for (String line : config.split("\n")) {
            String name = line.trim();
            if (!name.isEmpty()) {
                layers.add(new LayerParams(name));
            }
        }
        return layers;
    }

    /**
     * One layer: a drawable drawn over the whole screen.
     */
    public static class LayerParams {
        private final String drawableName;

        public LayerParams(String drawableName) {
            this.drawableName = drawableName;
        }

        public String getDrawableName() {
            return drawableName;
        }
    }
}
