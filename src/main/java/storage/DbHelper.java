package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's database: the tables that DbAdapter reads and writes. */
public class DbHelper extends SQLiteOpenHelper {
    private static final String NAME = "calvarix.db";
    private static final int VERSION = 1;

    public DbHelper(Context context) {
        // A null factory uses the default cursor. onCreate runs only when the database file does
        // not exist yet.
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE mediaId keeps one row per item, so a second plain insert of the same id fails.
        db.execSQL("CREATE TABLE sessions (mediaId TEXT UNIQUE, sessionId TEXT)");
        db.execSQL("CREATE TABLE deletion_entry (mediaId TEXT UNIQUE, canDelete INTEGER)");
        db.execSQL("CREATE TABLE auto_resume (mediaId TEXT UNIQUE, position TEXT, last_played_at TEXT)");
        db.execSQL("CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT UNIQUE,"
                + " media_id TEXT, file_path TEXT, meta_url TEXT, meta_data TEXT, language_code TEXT)");
        // No UNIQUE here, so one media id can have several rows.
        db.execSQL("CREATE TABLE media_item_detail (media_Id TEXT, cs_session_id TEXT, meta_data TEXT, b64Annotations TEXT)");
        db.execSQL("CREATE TABLE crash_log (stacktrace TEXT, crash_data TEXT, is_handled INTEGER, sdk_version TEXT, timestamp TEXT)");
        // hash is the unique key, giving one row per counted method.
        db.execSQL("CREATE TABLE usage_log (hash INTEGER UNIQUE, method_name TEXT, class_name TEXT, count INTEGER)");
        // cancelled and deleted default to 0, so inserts may leave them out.
        db.execSQL("CREATE TABLE offline_vdos (mediaId TEXT UNIQUE, title TEXT, description TEXT, durationMs INTEGER,"
                + " filePath TEXT, posters TEXT, status INTEGER, reason INTEGER, error TEXT, totalSize INTEGER,"
                + " bytesDownloaded INTEGER, downloadPercent INTEGER, lastModTime TEXT, cancelled INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0, dlspec TEXT, keyId TEXT, dlIdentifiers TEXT, manifest TEXT, extras TEXT)");
        db.execSQL("CREATE TABLE vdo_queue (mediaId TEXT UNIQUE, timeAdded TEXT, dlspec TEXT,"
                + " cancelled INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
