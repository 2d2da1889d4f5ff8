/*
 * Serves one SQLite table of update records through Android's content provider interface. The
 * database comes from UpdatesDbHelper and is opened for each call. Two URI shapes are matched: the
 * table URI, and the table URI plus one segment that is taken as the value of the name column.
 * Each successful write notifies observers of the URI it was given, and query cursors watch that
 * URI.
 */
package tv.sybedor.mediaapp_launcher.updates_provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.UpdatesEntry;

public class UpdatesProvider extends ContentProvider {
    private static final String TAG = UpdatesProvider.class.getName();

    private static final int ALL_UPDATES = 1;
    private static final int UPDATE = 2;
    private static final UriMatcher uriMatcher;
    private UpdatesDbHelper dbHelper;

    private final ILogCallback logger = str -> Log.d(TAG, str);

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(UpdatesProviderContract.CONTENT_AUTHORITY, UpdatesEntry.TABLE_NAME, ALL_UPDATES);
        uriMatcher.addURI(UpdatesProviderContract.CONTENT_AUTHORITY, UpdatesEntry.TABLE_NAME + "/*", UPDATE);
    }


    /**
     * Returning true only reports a successful start, since the database itself opens lazily in
     * the calls below.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new UpdatesDbHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.onLog("insert function");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);

        switch (match) {
            // Only the table URI accepts inserts, and a name URI throws. replace runs SQLite
            // INSERT OR REPLACE, which returns -1 on error, so a row that conflicts on a unique
            // constraint is replaced instead of rejected.
            case ALL_UPDATES:
                long rowId = db.replace(UpdatesEntry.TABLE_NAME, null, values);
                if (rowId > 0 && getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // No row URI is returned, even on success.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logger.onLog("delete function");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);

        int count;
        switch (match) {
            // The last path segment is bound as an argument, and the caller's selection and
            // selectionArgs are not applied.
            case UPDATE:
                final String name = uri.getLastPathSegment();

                count = db.delete(UpdatesEntry.TABLE_NAME, UpdatesEntry.COL_NAME + "=?",
                        new String[]{name});
                break;
            case ALL_UPDATES:
                // On the table URI every row is deleted, because the selection arguments are not
                // passed.
                count = db.delete(UpdatesEntry.TABLE_NAME, null, null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // getContext() can be null, so notification is skipped then, and it is also skipped when
        // nothing was deleted.
        if (count > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logger.onLog("update function");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);

        int count;
        switch (match) {
            case UPDATE:
                final String name = uri.getLastPathSegment();

                count = db.update(UpdatesEntry.TABLE_NAME, values, UpdatesEntry.COL_NAME +
                        "=?", new String[]{name});
                break;
            case ALL_UPDATES:
                // Only the table URI applies the caller's own selection.
                count = db.update(UpdatesEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (count > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] selectionArgs, String sortOrder) {
        logger.onLog("query function");

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = uriMatcher.match(uri);

        Cursor cursor;
        switch (match) {
            case UPDATE:
                String name = uri.getLastPathSegment();
                cursor = db.query(UpdatesEntry.TABLE_NAME, columns,
                        UpdatesEntry.COL_NAME + "=?", new String[]{name}, null,
                        null, sortOrder);
                break;
            case ALL_UPDATES:
                cursor = db.query(UpdatesEntry.TABLE_NAME, columns, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers of the cursor are told of the changes that insert, update and delete notify.
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
