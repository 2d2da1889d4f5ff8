package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;
import tv.mitevik.hophop_launcher.R;

/**
 * Full-screen overlay shown while UpdateEngine applies a box905w2 update: the configured layers,
 * the progress and an error text. Each progress shown below 100 asks the updater for the next
 * queued value, so the view drains the updater's progress queue. Keys are held while it is up.
 */
public class Box905W2UpdaterView implements IFragmentView {
    private static final int PROGRESS_COMPLETE = 100;

    private final MainActivity activity;
    private final Box905W2Updater updater;
    private final ViewGroup root;
    private final View mainView;
    private final ViewGroup layersPlace;
    private final ProgressBar progressBar;
    private final TextView progressText;
    private final TextView errorText;

    public Box905W2UpdaterView(MainActivity activity, Box905W2Updater updater) {
        this.activity = activity;
        this.updater = updater;
        root = activity.findViewById(android.R.id.content);
        mainView = activity.getLayoutInflater().inflate(R.layout.box905w2_updater, root, false);
        layersPlace = mainView.findViewById(R.id.Box905W2UpdaterLayers);
        progressBar = mainView.findViewById(R.id.Box905W2UpdaterProgressBar);
        progressText = mainView.findViewById(R.id.Box905W2UpdaterProgress);
        errorText = mainView.findViewById(R.id.Box905W2UpdaterError);
    }

    /**
     * Stacks the layers' drawables in list order; a name with no drawable is skipped.
     */
    public void setLayerParams(List<Box905W2UpdaterConfigLayersParser.LayerParams> layerParams) {
        layersPlace.removeAllViews();
        for (Box905W2UpdaterConfigLayersParser.LayerParams layer : layerParams) {
            int id = activity.getResources().getIdentifier(
                    layer.getDrawableName(), "drawable", activity.getPackageName());
            if (id == 0) {
                continue;
            }
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageResource(id);
            layersPlace.addView(image, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * May be called from the update engine's thread; the view is changed on the UI thread.
     */
    public void setUpdateProgress(int progress) {
        activity.runOnUiThread(() -> {
            progressBar.setProgress(progress);
            progressText.setText(activity.getString(R.string.system_software_update_progress, progress));
            if (progress < PROGRESS_COMPLETE) {
                updater.processProgressQueue();
            }
        });
    }

    public void setErrorText(int stringId, int error) {
        activity.runOnUiThread(() -> {
            errorText.setText(activity.getString(stringId, error));
            errorText.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
        if (mainView.getParent() == null) {
            root.addView(mainView);
        }
    }

    @Override
    public void hide() {
        root.removeView(mainView);
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        return true;
    }
}
