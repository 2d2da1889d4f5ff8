/*
 * Installs one APK file off the UI thread and, when shown, covers the bottom of the root view with
 * a progress text. installApp() runs at most once per object and picks the method from
 * KnownDevices. A PackageInstaller session reports later through a broadcast receiver. The two pm
 * paths wait for the process and report at once. Every path ends in finish(), which moves to the
 * UI thread, unregisters any receiver, runs onDone and then closes the view. mStatusReceiver is
 * written on the io thread and cleared on the UI thread, and it must be registered before the
 * commit.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.mitevik.hophop_launcher.R;

/**
 * Installs one APK file and says so on screen while it runs. The install method comes from
 * KnownDevices: a PackageInstaller session, or "pm install" run with su or with the launcher's
 * system rights. show() starts the install; installApp() starts it without the view. When it
 * ends, onDone runs and the view closes itself.
 */
public class InstallView implements IFragmentView {
    private static final String TAG = "InstallView";
    /**
     * The same action names the receiver's filter and the status intent, so the two must stay
     * equal.
     */
    private static final String ACTION_INSTALL_STATUS = "tv.mitevik.hophop_launcher.INSTALL_STATUS";

    private final MainActivity mActivity;
    private final File mApk;
    private final ViewGroup mRoot;
    private final Runnable mOnDone;

    private TextView mView;
    private boolean mIsShown = false;
    /**
     * Separate from mIsShown, so a show() after hide() adds the view again but does not start a
     * second install.
     */
    private boolean mIsStarted = false;
    private BroadcastReceiver mStatusReceiver;

    public InstallView(MainActivity activity, File apk, ViewGroup root) {
        this(activity, apk, root, null);
    }

    public InstallView(MainActivity activity, File apk, ViewGroup root, Runnable onDone) {
        mActivity = activity;
        mApk = apk;
        mRoot = root;
        mOnDone = onDone;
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
        if (mView == null) {
            mView = new TextView(mActivity);
            mView.setText(mActivity.getString(R.string.install_progress, mApk.getName()));
            mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            mView.setTextColor(mActivity.getResources().getColor(R.color.install_text));
            mView.setBackgroundColor(mActivity.getResources().getColor(R.color.install_background));
            mView.setGravity(Gravity.CENTER);
            mView.setTypeface(((LauncherApp) mActivity.getApplicationContext()).getFontsProvider().getRegular());
            int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.install_padding);
            mView.setPadding(padding, padding, padding, padding);
        }
        // Each show() after a hide() adds the same TextView again. The mIsShown guard above
        // prevents a double add.
        mRoot.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mIsShown = true;
        installApp();
    }

    @Override
    public void hide() {
        if (!mIsShown) {
            return;
        }
        mRoot.removeView(mView);
        mIsShown = false;
    }

    /**
     * Keys do nothing while installing.
     */
    @Override
    public boolean processKeyUp(int keyCode) {
        // Returning true consumes every key, so none reaches the views below while this one is on
        // top.
        return true;
    }

    public void installApp() {
        if (mIsStarted) {
            return;
        }
        mIsStarted = true;

        KnownDevices.AppInstallMethod method = KnownDevices.getAppInstallMethod();
        ScreenLog.message(TAG, "Installing " + mApk + " with " + method);
        // The file copy and the process wait block, so the whole install runs on an io thread, and
        // results return to the UI only through finish().
        Schedulers.io().scheduleDirect(() -> {
            switch (method) {
                case PACKAGE_INSTALLER:
                    // The session's result comes later, to mStatusReceiver.
                    if (!commitSession()) {
                        // A failed session is finished here because no status broadcast will come
                        // for it. A receiver that was already registered is unregistered in
                        // finish().
                        finish(false);
                    }
                    break;
                case PM_INSTALL_WITH_SU:
                    // su's -c takes the whole command as one string, which is why the path is
                    // joined into it. The default branch instead passes separate arguments
                    // straight to pm.
                    finish(pmInstall(new String[]{"su", "-c", "pm install -r " + mApk.getAbsolutePath()}));
                    break;
                default:
                    // With the system key the launcher may run pm itself.
                    finish(pmInstall(new String[]{"pm", "install", "-r", mApk.getAbsolutePath()}));
                    break;
            }
        });
    }

    private boolean commitSession() {
        PackageInstaller installer = mActivity.getPackageManager().getPackageInstaller();
        try {
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(mApk);
                     OutputStream out = session.openWrite("base.apk", 0, mApk.length())) {
                    FileUtilities.copy(in, out, null);
                    // fsync makes the written bytes durable before the session is committed.
                    session.fsync(out);
                }
                // Registering before commit() means a status sent right after the commit cannot
                // arrive with no receiver listening.
                registerStatusReceiver(sessionId);
                Intent intent = new Intent(ACTION_INSTALL_STATUS)
                        .setPackage(mActivity.getPackageName())
                        .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
                // Mutable, so that the installer can add the status to it.
                PendingIntent statusIntent = PendingIntent.getBroadcast(mActivity, sessionId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(statusIntent.getIntentSender());
                ScreenLog.message(TAG, "Session " + sessionId + " committed");
            }
            return true;
        } catch (Exception e) {
            ScreenLog.message(TAG, "Session install failed: " + e);
            return false;
        }
    }

    private void registerStatusReceiver(int sessionId) {
        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other sessions, or ones without an id (-1), are ignored, and the
                // receiver stays registered for them.
                if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) {
                    return;
                }
                // A missing status counts as failure. Any status other than STATUS_SUCCESS, a
                // pending user action among them, finishes as not installed.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                ScreenLog.message(TAG, "Session " + sessionId + " status " + status + ": "
                        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                finish(status == PackageInstaller.STATUS_SUCCESS);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
        // The overload with RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU). Older versions
        // get the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(mStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(mStatusReceiver, filter);
        }
    }

    private boolean pmInstall(String[] command) {
        try {
            // Merging stderr into stdout lets one read collect all of pm's text for the log and
            // the "Success" test.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The output is read to its end before waitFor(), so the process cannot stall on a
            // full pipe.
            String output = FileUtilities.inputStreamToString(process.getInputStream());
            int exitCode = process.waitFor();
            ScreenLog.message(TAG, "pm install exit " + exitCode + ": " + output.trim());
            // Success needs both exit code 0 and "Success" in the output. For example, exit 0 with
            // a "Failure [...]" text returns false.
            return exitCode == 0 && output.contains("Success");
        } catch (Exception e) {
            ScreenLog.message(TAG, "pm install failed: " + e);
            return false;
        }
    }

    private void finish(boolean success) {
        // finish() is called from the io thread or from the receiver. The UI thread is needed for
        // the receiver, the onDone callback and the view stack.
        mActivity.runOnUiThread(() -> {
            ScreenLog.message(TAG, (success ? "Installed " : "Not installed ") + mApk.getName());
            // Only the session path sets a receiver, so the pm paths find null here.
            if (mStatusReceiver != null) {
                mActivity.unregisterReceiver(mStatusReceiver);
                mStatusReceiver = null;
            }
            if (mOnDone != null) {
                mOnDone.run();
            }
            close();
        });
    }

    /**
     * Only this view is taken off the stack, and only while it is the top one.
     */
    private void close() {
        // When installApp() ran without show(), or another view covers this one, nothing is
        // removed.
        if (mIsShown && mActivity.isViewInTop(InstallView.class)) {
            mActivity.removeView();
        }
    }
}
