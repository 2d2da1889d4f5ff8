package tv.sybedor.mediaapp_launcher.backgrounds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.reactivex.schedulers.Schedulers;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.mitevik.hophop_launcher.R;

/**
 * The launcher background, kept under every other view of the main screen. It starts as the
 * bundled drawable; update() replaces it with the picture published on the backgrounds server.
 */
public class Background {
    private static final String TAG = "Background";
    private static final String IMAGE_URL = MediaAppUpdateSettings.BACKGROUNDS_URL + "/background.png";

    private final Activity mActivity;
    private final BaseLoader mLoader;
    private ImageView mView;

    public Background(Activity activity) {
        mActivity = activity;
        mLoader = new BaseLoader(((LauncherApp) activity.getApplicationContext()).getHttpClient(), null);
        mLoader.setLogger(message -> ScreenLog.message(TAG, message));
    }

    public void show(ViewGroup root) {
        mView = new ImageView(mActivity);
        mView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mView.setImageResource(R.drawable.launcher_background);
        root.addView(mView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the published picture off the main thread. When there is none, or it is no image,
     * the current background stays.
     */
    public void update() {
        Schedulers.io().scheduleDirect(() -> {
            byte[] data = mLoader.loadData(IMAGE_URL);
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                mActivity.runOnUiThread(() -> mView.setImageBitmap(bitmap));
            }
        });
    }
}
