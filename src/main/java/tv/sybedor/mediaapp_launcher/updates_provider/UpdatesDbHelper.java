package tv.sybedor.mediaapp_launcher.updates_provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.UpdatesEntry;

/**
 * The database behind UpdatesProvider: one updates row per component, unique by name, so an
 * insert with replace overwrites that component's row.
 */
public class UpdatesDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "updates.db";
    private static final int DATABASE_VERSION = 1;

    public UpdatesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + UpdatesEntry.TABLE_NAME + " ("
                + UpdatesEntry.COL_NAME + " TEXT NOT NULL UNIQUE, "
                + UpdatesEntry.COL_CUR_VERSION + " TEXT, "
                + UpdatesEntry.COL_NEW_VERSION + " TEXT, "
                + UpdatesEntry.COL_HAS_UPDATES + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The rows are seeded again on every start, so nothing is kept.
        db.execSQL("DROP TABLE IF EXISTS " + UpdatesEntry.TABLE_NAME);
        onCreate(db);
    }
}
