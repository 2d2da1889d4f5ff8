package tv.sybedor.mediaapp_launcher.backgrounds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.reactivex.schedulers.Schedulers;

import okhttp3.Request;
import okhttp3.Response;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.mitevik.hophop_launcher.R;

/**
 * The launcher background, kept under every other view of the main screen. It starts as the
 * bundled drawable; update() replaces it with the picture published on the backgrounds server.
 */
public class Background {
    private static final String TAG = "Background";
    private static final String IMAGE_URL = MediaAppUpdateSettings.BACKGROUNDS_URL + "/background.png";

    private final Activity mActivity;
    private ImageView mView;

    public Background(Activity activity) {
        mActivity = activity;
    }

    public void show(ViewGroup root) {
        if (mView == null) {
            mView = new ImageView(mActivity);
            mView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mView.setImageResource(R.drawable.launcher_background);
        }
        if (mView.getParent() == null) {
            root.addView(mView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Loads the published picture off the main thread. When there is none, or it is no image,
     * the current background stays.
     */
    public void update() {
        Schedulers.io().scheduleDirect(() -> {
            Request request = new Request.Builder().url(IMAGE_URL).build();
            LauncherApp app = (LauncherApp) mActivity.getApplicationContext();
            try (Response response = app.getHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    ScreenLog.message(TAG, "No background: " + response.code());
                    return;
                }
                byte[] data = response.body().bytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    mActivity.runOnUiThread(() -> {
                        if (mView != null) {
                            mView.setImageBitmap(bitmap);
                        }
                    });
                }
            } catch (Exception e) {
                ScreenLog.message(TAG, "Background not loaded: " + e.getMessage());
            }
        });
    }
}
