/*
 * Supplies clock data for a diagnostics screen: a stream of the current local time formatted as
 * HH:mm:ss once per second, and the short standard-time name of the default time zone.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeParameters {

    private final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public Observable<String> getCurrentTime() {
        // A zero initial delay makes the first tick arrive at once. Ticks are produced on the
        // computation scheduler and delivered on the Android main thread.
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .map(ignored -> System.currentTimeMillis())
                .map(timeFormatter::format)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public String getTimeZone() {
        // Passing false requests the standard-time name even while daylight saving is in effect.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }
}
