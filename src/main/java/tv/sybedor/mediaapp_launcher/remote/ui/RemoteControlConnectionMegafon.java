/*
 * Builds the pairing screen once, in the constructor, then attaches it to the given root on show
 * and detaches it on hide, with mIsShown making both calls idempotent. Showing first paints the
 * current pairing state and then starts a pairing attempt, whose callback repaints it. Key-up of
 * Back, Escape or gamepad B becomes a router BACK command rather than a direct hide.
 */
package tv.sybedor.mediaapp_launcher.remote.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import kotlin.Unit;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.bluetooth.BluetoothUtils;
import tv.sybedor.mediaapp_launcher.bluetooth.RCUPairingManager;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;
import tv.mitevik.hophop_launcher.R;

/**
 * The remote-control screen: it tells how to pair the remote and shows whether one is paired.
 * Showing it starts a pairing attempt; when the attempt ends the status is shown again. Back closes
 * it.
 */
public class RemoteControlConnectionMegafon implements IFragmentView {
    private final Activity mActivity;
    private final ViewGroup mRoot;
    private final Router mRouter;
    private final View mMainView;
    private final TextView mStatus;
    private final RCUPairingManager mPairingManager;

    /**
     * Guards show and hide so the view is added to mRoot at most once, since adding a view that
     * already has a parent throws IllegalStateException.
     */
    private boolean mIsShown = false;

    public RemoteControlConnectionMegafon(Activity activity, ViewGroup root) {
        mActivity = activity;
        mRoot = root;
        mRouter = ((LauncherApp) activity.getApplication()).getRouter();

        // Inflated against root for its layout params but not attached; show does the attaching.
        mMainView = activity.getLayoutInflater()
                .inflate(R.layout.tv_sybedor_mediaapp_launcher_remote_control, root, false);
        // One asset font is loaded here and shared by the title, hint and status texts.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato_Regular.ttf");
        ((TextView) mMainView.findViewById(R.id.RemoteControlTitle)).setTypeface(font);
        ((TextView) mMainView.findViewById(R.id.RemoteControlHint)).setTypeface(font);
        mStatus = mMainView.findViewById(R.id.RemoteControlStatus);
        mStatus.setTypeface(font);

        mPairingManager = new RCUPairingManager(activity);
        mPairingManager.setCallback(this::updateStatus);
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
        if (mIsShown) {
            return;
        }
        mIsShown = true;
        mRoot.addView(mMainView);
        mMainView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.window_appear));
        // The status is painted before pairing starts, so the screen shows the current state
        // without waiting for the attempt.
        updateStatus();
        mPairingManager.startPairing();
    }

    @Override
    public void hide() {
        if (!mIsShown) {
            return;
        }
        mIsShown = false;
        // Removed at once, with no closing animation.
        mRoot.removeView(mMainView);
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
                // The screen does not hide itself: BACK goes through the router, and true tells
                // the caller the key was used. Any other key returns false so it can be handled
                // elsewhere.
                mRouter.putCommand(Command.BACK);
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows whether a remote is paired.
     */
    private void updateStatus() {
        BluetoothUtils.Companion.isPaired(mActivity, paired -> {
            mStatus.setText(paired ? R.string.remote_control_paired : R.string.remote_control_not_paired);
            mStatus.setTextColor(mActivity.getResources().getColor(
                    paired ? R.color.remote_control_paired : R.color.remote_control_not_paired));
            // The callback is a Kotlin function type, so the Java lambda has to return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }
}
