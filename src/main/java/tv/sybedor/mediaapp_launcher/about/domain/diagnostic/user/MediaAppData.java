package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;

/**
 * Reads the user from the media app's content provider, content://&lt;media app package&gt;.user/user,
 * first row, columns login and operator.
 */
public class MediaAppData {

    private final Context context;

    public MediaAppData(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Emits the user, or completes empty when the media app has no such provider or no user.
     * Read on the io scheduler, delivered on the main thread.
     */
    public Maybe<User> getUserData() {
        return Maybe.fromCallable(this::readUser)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private User readUser() {
        Uri uri = Uri.parse("content://" + MediaAppPackage.GetPackageName() + ".user/user");
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new User(cursor.getString(cursor.getColumnIndexOrThrow("login")),
                    cursor.getString(cursor.getColumnIndexOrThrow("operator")));
        }
    }
}
