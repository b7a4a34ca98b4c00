/*
 * Opens the app's SQLite database and creates its single express table on first use;
 * ExpressRepository builds one of these for each database access.
 */
package app.express;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import intrinsics.Checks;

public final class ExpressDatabaseHelper extends SQLiteOpenHelper {

    public ExpressDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        Checks.checkNotNullParameter(db, "db");
        // state and category default to 0 and create_time to CURRENT_TIMESTAMP, though
        // insertRecord sets all three itself.
        db.execSQL("CREATE TABLE express (\n  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n  express_no TEXT,\n  video_path TEXT,\n  video_size TEXT,\n  video_length INTEGER,\n  camera TEXT,\n  file_size TEXT,\n  state INTEGER DEFAULT 0,\n  memo TEXT,\n  create_time TEXT DEFAULT CURRENT_TIMESTAMP,\n  category INTEGER DEFAULT 0\n)");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration runs, so raising the version leaves the existing table as it is.
        Checks.checkNotNullParameter(db, "db");
    }
}
