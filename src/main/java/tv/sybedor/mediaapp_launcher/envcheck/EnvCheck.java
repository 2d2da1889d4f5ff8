package tv.sybedor.mediaapp_launcher.envcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;

/**
 * Checks what the launcher needs before it goes on: a network, a time server that answers and a
 * device clock that agrees with the server's. Each check runs on an io thread; its code is
 * emitted on getResult() on the main thread. Codes: 1 all fine, 2 device clock wrong, 3 no
 * network, 4 server unreachable.
 */
public class EnvCheck {
    private static final String TAG = "EnvCheck";

    private static final int RESULT_OK = 1;
    private static final int RESULT_WRONG_TIME = 2;
    private static final int RESULT_NO_NETWORK = 3;
    private static final int RESULT_NO_SERVER = 4;

    // A few minutes covers the request's own time and a clock that NTP is still correcting. A
    // larger gap means the clock is set wrong, which breaks TLS certificate checks and anything
    // shown by time, such as programme times.
    private static final long MAX_CLOCK_DIFFERENCE_MS = TimeUnit.MINUTES.toMillis(5);

    private final Context mContext;
    private final String mTimeUrl;
    private final BaseLoader mLoader;
    private final PublishSubject<Integer> mResultSubj = PublishSubject.create();

    private volatile int mResult = 0;
    private volatile long mTimestamp = 0;

    public EnvCheck(Context context, String timeUrl) {
        mContext = context;
        mTimeUrl = timeUrl;
        mLoader = new BaseLoader(((LauncherApp) context.getApplicationContext()).getHttpClient(), null);
        mLoader.setLogger(message -> ScreenLog.message(TAG, message));
    }

    public void check() {
        Observable.fromCallable(this::runCheck)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    mResult = result;
                    mResultSubj.onNext(result);
                }, e -> ScreenLog.message(TAG, "check failed: " + e));
    }

    public Observable<Integer> getResult() {
        return mResultSubj;
    }

    /**
     * The code of the last finished check, 0 before the first one.
     */
    public int result() {
        return mResult;
    }

    /**
     * The server's Unix time in seconds from the last check that reached it, 0 before that.
     */
    public long timestamp() {
        return mTimestamp;
    }

    private int runCheck() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            ScreenLog.message(TAG, "No network");
            return RESULT_NO_NETWORK;
        }

        byte[] answer = mLoader.loadData(mTimeUrl);
        if (answer == null) {
            return RESULT_NO_SERVER;
        }
        long serverSeconds;
        try {
            serverSeconds = Long.parseLong(new String(answer, StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException e) {
            ScreenLog.message(TAG, "Time server answered no time: " + e.getMessage());
            return RESULT_NO_SERVER;
        }

        mTimestamp = serverSeconds;
        long difference = Math.abs(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(serverSeconds));
        if (difference > MAX_CLOCK_DIFFERENCE_MS) {
            ScreenLog.message(TAG, "Device clock is off by " + difference / 1000 + " s");
            return RESULT_WRONG_TIME;
        }
        return RESULT_OK;
    }
}
