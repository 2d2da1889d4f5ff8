/*
 * Installs the settings APK already downloaded by the settings Updater, in the background and
 * without a screen. update() goes on only when that updater has a version, the settings app is
 * installed but older, and that version was not tried before; install() then streams the APK into
 * a PackageInstaller session on an IO thread and commits it.
 */
package tv.sybedor.mediaapp_launcher.app_settings;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;

/**
 * Installs the downloaded settings app by itself, without a view, through PackageInstaller when
 * its version is newer than the installed one. Each downloaded version is tried once: the version
 * tried last is kept in the app preferences.
 */
public class SettingsAppInstaller {
    private static final String TAG = "SettingsAppInstaller";
    private static final String SETTINGS_PACKAGE = "tv.mitevik.hophop.stb_settings";
    /**
     * Preference key holding the version code last handed to the installer; -1 is read when none
     * has been tried.
     */
    private static final String TRIED_VERSION_CODE = "settingsAppTriedVersionCode";
    private static final String ACTION_INSTALL_STATUS = "tv.mitevik.hophop_launcher.SETTINGS_APP_INSTALL_STATUS";

    private final LauncherApp app;

    public SettingsAppInstaller(LauncherApp app) {
        this.app = app;
    }

    /**
     * Starts the install in the background when it is due; otherwise does nothing.
     */
    public void update() {
        Updater updater = app.getSettingsUpdater();
        if (!updater.hasCurrentVersion()) {
            return;
        }
        int versionCode = updater.currentVersionCode();
        InstalledApplication installed = InstalledApplicationsList.settings(app);
        // Nothing is installed when the settings app is absent, or when it already has this
        // version or a newer one, e.g. installed 14 against downloaded 14.
        if (installed == null || installed.versionCode() >= versionCode) {
            return;
        }
        SharedPreferences preferences = app.getPreferences();
        if (preferences.getInt(TRIED_VERSION_CODE, -1) == versionCode) {
            return;
        }
        // Saved before the install starts, so a failed install still counts as tried: with 15
        // saved, later calls stop at the check above until 16 is offered.
        preferences.edit().putInt(TRIED_VERSION_CODE, versionCode).apply();

        File apk = updater.getPathToApkTargetFile();
        ScreenLog.message(TAG, "Installing settings app " + versionCode);
        Completable.fromAction(() -> install(apk))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, e -> ScreenLog.message(TAG, "Install failed: " + e));
    }

    private void install(File apk) throws IOException {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Naming the package makes the installer reject an APK staged in this session that belongs
        // to a different package.
        params.setAppPackageName(SETTINGS_PACKAGE);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                FileUtilities.copy(in, out, null);
                // fsync makes the written bytes durable before the session is committed.
                session.fsync(out);
            }
            // The result shows up as a package broadcast; nothing listens for this status intent.
            Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(app.getPackageName());
            // The session id as request code gives each session its own PendingIntent; newer
            // Android releases require a mutability flag.
            PendingIntent sender = PendingIntent.getBroadcast(app, sessionId, status, PendingIntent.FLAG_IMMUTABLE);
            // Commit comes after the write stream is closed, which the session requires.
            session.commit(sender.getIntentSender());
        }
    }
}
