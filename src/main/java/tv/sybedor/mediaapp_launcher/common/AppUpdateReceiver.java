package tv.sybedor.mediaapp_launcher.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Receives the package added/removed/changed/replaced broadcasts (LauncherApp registers it) and
 * passes each one on as a Report.
 */
public class AppUpdateReceiver extends BroadcastReceiver {
    private final PublishSubject<Report> changes = PublishSubject.create();

    /** One package broadcast: the package and the broadcast's action. */
    public static class Report {
        public final String packageId;
        public final String action;

        public Report(String packageId, String action) {
            this.packageId = packageId;
            this.action = action;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        changes.onNext(new Report(intent.getData().getSchemeSpecificPart(), intent.getAction()));
    }

    /** Reports of the broadcasts received from now on, on the main thread. */
    public Observable<Report> getChanges() {
        return changes;
    }
}
