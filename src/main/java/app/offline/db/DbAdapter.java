/*
 * Stores and reads playback and offline-download records in one SQLite database reached through a
 * DbHelper, behind a single process-wide adapter. Public methods build ContentValues or bound
 * selection arguments and either pass them to a few private insert, update, delete and
 * single-value query helpers or query a table directly, closing each cursor before returning. Many
 * methods are synchronized on the shared instance, so those calls run one at a time; the rest
 * reach the database without that lock. Download listings merge queued entries, decoded from a
 * JSON spec, with rows of the downloads table. Auto-resume times are written and parsed with one
 * local-time pattern, so the writer and the parser must keep the same format.
 */
package app.offline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import fetch.MetaParser;

import media.MediaItemDetail;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import dash.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import records.CrashRecord;
import records.ApiUsageRecord;

import app.model.TrackKey;

import app.download.DownloadStatus;

import storage.DbHelper;

import vdo.player.util.PlayerUtils;

public class DbAdapter {
    /**
     * Created on the first getInstance call and then reused for the rest of the process.
     */
    private static DbAdapter instance;
    /**
     * Every read and write goes through this helper's readable or writable database.
     */
    private final DbHelper dbHelper;

    private DbAdapter(Context context) {
        dbHelper = new DbHelper(context);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an adapter.
     */
    public static synchronized DbAdapter getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton never
            // holds a shorter-lived context such as an Activity.
            instance = new DbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Linear scan used for status filtering; an empty array gives false.
     */
    private static boolean containsInt(final int[] arr, final int key) {
        for (int element : arr) {
            if (element == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls equals on each element, so the array must not hold null; a null key simply matches
     * nothing.
     */
    private static boolean containsString(final String[] arr, final String key) {
        for (String elem : arr) {
            if (elem.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the order a then b, which matters for positional placeholders: {"0","0"} plus
     * {"m1","m2"} gives {"0","0","m1","m2"}, lining up with "cancelled = ? AND deleted = ? AND
     * mediaId IN (?,?)".
     */
    private static String[] concatArrays(String[] a, String[] b) {
        final int lenA = a.length;
        final int lenB = b.length;
        final String[] result = new String[lenA + lenB];
        System.arraycopy(a, 0, result, 0, lenA);
        System.arraycopy(b, 0, result, lenA, lenB);
        return result;
    }

    /**
     * Uses replace-on-conflict, so if the table's constraints reject a second row for the same
     * key, the old session row is swapped for the new one instead of the insert failing. A
     * SQLiteException is logged and reported as false.
     */
    public boolean insertSession(String mediaId, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("sessionId", sessionId);
        try {
            return insertOrReplace("sessions", null, values);
        }catch (SQLiteException e){
            Logger.error("DbAdapter", Log.getStackTraceString(e));
            return false;
        }
    }
    /**
     * A plain insert: a row id of -1 from insertRow is logged here with the media id and returned
     * as false.
     */
    public boolean insertDeletionEntry(String mediaId, boolean canDelete) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("canDelete", canDelete ? 1 : 0);
        boolean success = insertRow("deletion_entry", null, values);
        if (!success) {
            Logger.error("DbAdapter", "Failed to create deletion entry for media id : " + mediaId);
            return false;
        } else {
            return true;
        }
    }
    /**
     * Returns true only when exactly one auto_resume row changed; a media id with no row yet gives
     * false, and then insertAutoResume is what creates the entry.
     */
    public boolean updateAutoResume(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        // Written with formatNow so parseDate, which uses the same pattern, can read it back in
        // getAutoResume and getLastPlayedTimes.
        values.put("last_played_at", formatNow());
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            return db.update("auto_resume", values, "mediaId = ?", new String[]{mediaId}) == 1;
        }catch (SQLiteException e){
            Logger.error("DbAdapter", Log.getStackTraceString(e));
            return false;
        }
    }
    /**
     * A plain insert with no replace, so an existing row for the media id is not overwritten here;
     * updateAutoResume handles that case.
     */
    public boolean insertAutoResume(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("position", position);
        values.put("last_played_at", formatNow());
        try {
            return insertRow("auto_resume", null, values);
        }catch (SQLiteException e){
            Logger.error("DbAdapter", Log.getStackTraceString(e));
            return false;
        }
    }
    /**
     * Nothing is returned; a failed insert is only logged inside insertOrReplace, and a
     * SQLiteException is not caught here.
     */
    public synchronized void insertPreCache(String mediaId, String fullUri, String filePath, String metaDataUrl, String languageCode, String metaData) {
        ContentValues values = new ContentValues();
        values.put("uri", fullUri);
        values.put("media_id", mediaId);
        values.put("file_path", filePath);
        values.put("meta_url", metaDataUrl);
        values.put("meta_data", metaData);
        values.put("language_code", languageCode);
        insertOrReplace("pre_cache_album_art", null, values);
    }
    /**
     * Reads one column of the first matching row and returns it boxed as String, Integer or Long
     * according to returnType. It returns null when the query finds no row or when returnType is
     * any other class.
     */
    private synchronized Object queryValue(QueryParams params, Class<?> returnType) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The projection holds only params.column, so that is the only column the cursor can
        // return.
        Cursor cursor = db.query(params.table, new String[]{params.column}, params.selection, params.selectionArgs, params.groupBy, params.having, params.orderBy);
        try {
            if (cursor.moveToFirst()) {
                if (returnType == String.class) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(params.column));
                } else if (returnType == Integer.class) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow(params.column));
                } else if (returnType == Long.class) {
                    return cursor.getLong(cursor.getColumnIndexOrThrow(params.column));
                }
            }
            return null;
        } finally {
            // The cursor is closed on every path, including the early return of a value.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * db.insert reports failure as row id -1, which becomes false; any other id is logged at debug
     * level and becomes true.
     */
    private synchronized boolean insertRow(String table, String nullColumnHack, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(table, nullColumnHack, values);
        boolean success;
        if (rowId == -1) {
            Logger.error("DbAdapter", "not created");
            success = false;
        } else {
            Logger.debug("DbAdapter", "" + rowId);
            success = true;
        }
        return success;
    }

    /**
     * CONFLICT_REPLACE makes SQLite drop any row that breaks a uniqueness constraint and insert
     * the new one, so the call succeeds where a plain insert would fail; -1 still means the row
     * was not written.
     */
    private synchronized boolean insertOrReplace(String table, String nullColumnHack, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        boolean success;
        if (rowId == -1) {
            Logger.error("DbAdapter", "not created");
            success = false;
        } else {
            Logger.debug("DbAdapter", "" + rowId);
            success = true;
        }
        return success;
    }

    /**
     * The number of deleted rows is discarded; a where clause matching nothing is a silent no-op.
     */
    private synchronized void deleteRows(String table, String whereClause, String[] whereArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * Always filters on the "mediaId" column, so it only suits tables that have one, and it
     * returns true only when exactly one row changed.
     */
    private synchronized boolean updateRow(ContentValues values, String tableName, String keyId) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(tableName, values, "mediaId = ?", new String[]{keyId}) == 1;
    }
    /**
     * This table's key column is spelled media_Id, unlike the mediaId used by the other tables, so
     * updateRow cannot be reused here. The result is true only for exactly one updated row.
     */
    public boolean setAnnotations(String mediaId, String b64Annotations) {
        ContentValues values = new ContentValues();
        values.put("b64Annotations", b64Annotations);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("media_item_detail", values, "media_Id = ?", new String[]{mediaId}) == 1;
    }
    /**
     * Returns at once; the insert runs later on AsyncTask's shared background executor, so the
     * caller never sees whether it succeeded.
     */
    public void logCrashAsync(Throwable throwable, String crashData, boolean isHandled) {
        AsyncTask.execute(() -> insertCrashLog(throwable, crashData, isHandled));
    }

    /**
     * Each crash becomes one crash_log row holding the stack trace text, the caller's data, the
     * handled flag stored as 1 or 0, a fixed SDK version string and a UTC timestamp.
     */
    public void insertCrashLog(Throwable throwable, String crashData, boolean isHandled) {
        String currentTraces = Log.getStackTraceString(throwable);
        ContentValues values = new ContentValues();
        values.put("stacktrace", currentTraces);
        values.put("crash_data", crashData);
        values.put("is_handled", isHandled ? 1 : 0);
        values.put("sdk_version", "1.28.6");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The UTC zone and the US locale keep the text independent of device settings, with ASCII
        // digits; a crash at 14:05:09 UTC produces a value ending in T14:05:09Z.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        values.put("timestamp", nowAsISO);
        try {
            // A SQLiteException is only logged, so a failed crash log cannot raise a second error
            // from the crash path.
            this.insertRow("crash_log", null, values);
        } catch (SQLiteException e) {
            Logger.error("DbAdapter", Log.getStackTraceString(e));
        }
    }
    /**
     * Maps each found mediaId to its last_played_at Date; ids with no auto_resume row are absent
     * from the map, and a value is null when its text cannot be parsed.
     */
    public Map getLastPlayedTimes(String... mediaIds) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder builder = new StringBuilder();
        // Emits one placeholder per id: three ids give "? ,? ,? ", because the comma is skipped
        // only after the last one.
        for (int i = 0; i < mediaIds.length; i++) {
            builder.append("? ");
            if (i != mediaIds.length - 1) {
                builder.append(",");
            }
        }
        String query = "select * from auto_resume where mediaId in (" + builder + ") ";
        // The ids are passed as bind arguments, not spliced into the SQL text, so their content
        // cannot change the query.
        Cursor cursor = db.rawQuery(query, mediaIds);
        Map hashMap = new HashMap();
        try {
            while (cursor.moveToNext()) {
                String dateString = cursor.getString(cursor.getColumnIndexOrThrow("last_played_at"));
                String id = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                hashMap.put(id, parseDate(dateString));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return hashMap;
    }
    /**
     * Returns a Pair of the stored position string and the parsed last-played Date for the first
     * matching row. It returns null when no row exists, and the Date is null if parsing fails.
     */
    public Pair getAutoResume(String mediaId) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] cols = new String[]{"mediaId", "position", "last_played_at"};
        Cursor cursor = db.query("auto_resume", cols, "mediaId = ?", new String[]{mediaId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                String position = cursor.getString(cursor.getColumnIndexOrThrow("position"));
                Date lastPlayed = parseDate(cursor.getString(cursor.getColumnIndexOrThrow("last_played_at")));
                return new Pair(position, lastPlayed);
            } else
                Logger.error("DbAdapter", "no rows found");
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
    /**
     * Uses the default locale and time zone and stores no zone in the text, so a value read back
     * in another zone is taken as local time there.
     */
    private String formatNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
    /**
     * Returns null when the text does not match "yyyy-MM-dd HH:mm:ss"; the failure is logged.
     */
    private Date parseDate(String dateString) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(dateString);
        } catch (ParseException e) {
            Logger.error("DbAdapter", Log.getStackTraceString(e));
        }
        return date;
    }
    /**
     * The flag is stored as 1 or 0; canDelete later reads only the value 1 as true.
     */
    public boolean setCanDelete(String mediaId, boolean canDelete) {
        ContentValues values = new ContentValues();
        values.put("canDelete", canDelete ? 1 : 0);
        // The first mark for a media id creates its deletion entry.
        return updateRow(values, "deletion_entry", mediaId) || insertDeletionEntry(mediaId, canDelete);
    }
    /**
     * Builds one ApiUsageRecord per usage_log row in query order; an empty table gives an empty
     * list.
     */
    public List getUsageLogs() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        cursor = db.query("usage_log", new String[]{"method_name", "class_name", "count"}, null, null, null, null, null);
        ArrayList result = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                String method = cursor.getString(cursor.getColumnIndexOrThrow("method_name"));
                String _class = cursor.getString(cursor.getColumnIndexOrThrow("class_name"));
                ApiUsageRecord record = new ApiUsageRecord();
                record.setClassName(_class);
                record.setMethodName(method);
                record.setCount(count);
                result.add(record);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }
    /**
     * is_handled is turned back into a boolean by comparing with 1, which mirrors the 1 or 0
     * written by insertCrashLog.
     */
    public List getCrashLogs() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        cursor = db.query("crash_log", new String[]{"stacktrace", "timestamp", "crash_data", "is_handled", "sdk_version"}, null, null, null, null, null);
        ArrayList result = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                String stacktrace = cursor.getString(cursor.getColumnIndexOrThrow("stacktrace"));
                String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
                String crashData = cursor.getString(cursor.getColumnIndexOrThrow("crash_data"));
                int isHandled = cursor.getInt(cursor.getColumnIndexOrThrow("is_handled"));
                String sdkVersion = cursor.getString(cursor.getColumnIndexOrThrow("sdk_version"));
                CrashRecord record = new CrashRecord();
                record.setStacktrace(stacktrace);
                record.setTimestamp(timestamp);
                record.setCrashData(crashData);
                record.setHandled(isHandled == 1);
                record.setSdkVersion(sdkVersion);
                result.add(record);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }
    /**
     * Removes every usage_log row, including counts recorded after they were read.
     */
    public void clearUsageLog(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from usage_log");
    }
    /** Takes the sent counts off; calls counted since they were read stay for the next upload. */
    public synchronized void clearSentUsage(List<ApiUsageRecord> sent) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (ApiUsageRecord record : sent) {
            // A row with 5 stored calls, 3 of them sent, keeps 2. Rows are matched by method and
            // class name rather than by hash.
            db.execSQL("update usage_log set count = count - ? where method_name = ? and class_name = ?",
                    new Object[]{record.count, record.getMethodName(), record.getApiName()});
        }
        // Rows brought to zero or below by the subtraction are dropped, so a fully sent row
        // disappears while a partly sent one stays.
        db.execSQL("delete from usage_log where count <= 0");
    }
    /**
     * Removes every crash_log row at once.
     */
    public void clearCrashLogs(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from crash_log");
    }
    /**
     * Empties the whole media_item_detail table, not one media id; insertMediaItemDetail relies on
     * this to keep a single current row.
     */
    public void clearMediaItemDetail(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from media_item_detail");
    }
    /**
     * Keeps a per-API call counter: it reads the count for the hash of apiName concatenated with
     * className, adds one and writes the row back with insertOrReplace. The method is
     * synchronized, so two increments through this adapter cannot read the same old count. No row
     * gives 0, so 1 is stored; a stored 4 becomes 5.
     */
    public synchronized boolean recordUsage(String apiName, String className) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        int hash = (apiName + className).hashCode();
        Cursor cursor = db.query("usage_log", new String[]{"hash", "count"}, "hash = ?", new String[]{String.valueOf(hash)}, null, null, null);
        int count = 0;
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            } else {
                // Reaching this branch means the pair has no row yet, and count stays 0.
                Logger.error("DbAdapter", "no rows found");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("method_name", apiName);
        values.put("class_name", className);
        values.put("hash", hash);
        // The pre-increment stores the value read plus one.
        values.put("count", ++count);
        try {
            return insertOrReplace("usage_log", null, values);
        }catch (SQLiteException e){
            Logger.error("DbAdapter", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Carries the arguments of SQLiteDatabase.query for queryValue; column serves both as the only
     * projected column and as the column read back.
     */
    private static final class QueryParams {
        final String table;
        final String column;
        final String selection;
        final String[] selectionArgs;
        final String groupBy;
        final String having;
        final String orderBy;

        QueryParams(String table, String column, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
            this.table = table;
            this.column = column;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.groupBy = groupBy;
            this.having = having;
            this.orderBy = orderBy;
        }
    }

    //OfflinePlayback

    public MediaItemDetail getMediaItemDetail(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] cols = new String[]{"media_Id", "cs_session_id", "meta_data", "b64Annotations"};
        String whereClause = "media_Id = ?";
        String[] args = new String[]{mediaId};
        // try-with-resources closes the cursor on both the found and the not-found return.
        try (Cursor cursor = db.query("media_item_detail", cols, whereClause, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                String retrievedMediaId = cursor.getString(cursor.getColumnIndexOrThrow("media_Id"));
                String csSessionId = cursor.getString(cursor.getColumnIndexOrThrow("cs_session_id"));
                String metaData = cursor.getString(cursor.getColumnIndexOrThrow("meta_data"));
                String b64Annotations = cursor.getString(cursor.getColumnIndexOrThrow("b64Annotations"));
                return new MediaItemDetail(retrievedMediaId, csSessionId, metaData, b64Annotations);
            } else {
                Logger.error("DbAdapter", "no rows found");
                return null;
            }
        }
    }
    /**
     * Returns the sessionId stored by insertSession for this media id, or null when none exists.
     */
    public String getSessionId(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] cols = {"mediaId", "sessionId"};
        String whereClause = "mediaId = ?";
        String[] args = {mediaId};
        try (Cursor cursor = db.query("sessions", cols, whereClause, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("sessionId"));
            } else {
                Logger.error("DbAdapter", "no rows found");
                return null;
            }
        }
    }
    /**
     * Collects the mediaId of every offline_vdos row whose deleted flag is 1; the result is empty
     * when none match.
     */
    public synchronized HashSet getDeletedMediaIds(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The flag is bound as the string "1", which matches the integer 1 written by markDeleted
        // under SQLite's type affinity.
        String[] selectionArgs = new String[]{String.valueOf(1)};
        String selection = "deleted = ?";
        String[] cols = {"mediaId"};
        try (Cursor cursor = db.query("offline_vdos", cols, selection, selectionArgs, null, null, null)) {
            HashSet ids = new HashSet();
            if (cursor.moveToFirst()) {
                do {
                    String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                    ids.add(mediaId);
                } while (cursor.moveToNext());
            }
            return ids;
        }
    }
    /**
     * Returns only the media ids of all deletion_entry rows, whatever their canDelete value;
     * canDelete tells the flag per id.
     */
    public List getDeletionEntries(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] cols = {"mediaId", "canDelete"};
        try (Cursor cursor = db.query("deletion_entry", cols, null, null, null, null, null)) {
            List ids = new ArrayList();
            while (cursor.moveToNext()) {
                String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                ids.add(mediaId);
            }
            return ids;
        }
    }
    /**
     * Like the other delete-by-id methods below, this quietly does nothing when no row matches.
     */
    public void deleteMediaItemDetail(String mediaId) {
        deleteRows("media_item_detail", "media_Id = ?", new String[]{mediaId});
    }
    public void deleteSession(String mediaId) {
        deleteRows("sessions", "mediaId = ?", new String[]{mediaId});
    }
    /**
     * vdo_queue is the table that loadPendingItems reads queued downloads from.
     */
    public void deleteQueueEntry(String mediaId) {
        deleteRows("vdo_queue", "mediaId = ?", new String[]{mediaId});
    }
    public void deleteDownload(String mediaId) {
        deleteRows("offline_vdos", "mediaId = ?", new String[]{mediaId});
    }
    /**
     * Clears all stored details first, so after this call the table holds only this media id's
     * row.
     */
    public void insertMediaItemDetail(String mediaId, String sessionId, String metaData, String b64Annotations) {
        this.clearMediaItemDetail();
        ContentValues values = new ContentValues();
        values.put("media_Id", mediaId);
        values.put("cs_session_id", sessionId);
        values.put("meta_data", metaData);
        values.put("b64Annotations", b64Annotations);
        insertOrReplace("media_item_detail", null, values);
    }
    public void deleteDeletionEntry(String mediaId){
        deleteRows("deletion_entry", "mediaId = ?", new String[]{mediaId});
    }



    /**
     * True only when a deletion_entry row exists and its canDelete is 1; a missing row counts as
     * false.
     */
    public boolean canDelete(String mediaId){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] cols = new String[]{"mediaId", "canDelete"};
        String whereClause = "mediaId = ?";
        String[] args = new String[]{mediaId};
        try (Cursor cursor = db.query("deletion_entry", cols, whereClause, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow("canDelete")) == 1;
            } else {
                Logger.error("DbAdapter", "no rows found");
                return false;
            }
        }
    }

    /**
     * Reads the download's dlspec JSON and returns its "dss.lic" parameter. It returns null when
     * no row exists or the spec is empty, and JSON problems reach the caller through the declared
     * JSONException.
     */
    public String getLicense(String mediaId) throws JSONException {
        String selection = "mediaId = ?";
        String spec = queryString(new QueryParams("offline_vdos", "dlspec", selection, new String[]{mediaId}, null, null, null));
        return Logger.isNullOrEmpty(spec) ? null : DlServiceSpec.fromJson(spec).getParam("dss.lic");
    }

    // Path of the first key of the posters JSON object inside the given directory.
    private static String firstKeyPath(String fileDirectory, String meta) {
        // Either input being null or empty yields null before any parsing.
        if (Logger.isNullOrEmpty(meta) || Logger.isNullOrEmpty(fileDirectory)) {
            return null;
        }
        JSONObject object;
        try {
            // Malformed posters JSON is logged and treated as having no poster.
            object = new JSONObject(meta);
        } catch (JSONException e) {
            Logger.error("DbAdapter", Log.getStackTraceString(e));
            return null;
        }
        Iterator<String> iterator = object.keys();
        // Takes whichever key keys() yields first: a directory "/d" and a key "p.jpg" give
        // "/d/p.jpg"; an empty object gives null.
        return iterator.hasNext() ? fileDirectory + File.separator + iterator.next() : null;
    }

    /**
     * Lists downloads that are neither cancelled nor deleted, narrowed by media ids and by status
     * codes. A null or empty mediaIds adds no id filter. A null or empty states array adds no
     * status filter and also brings in queued entries. Queued entries come first in the list,
     * followed by offline_vdos rows whose status passes the filter.
     */
    public synchronized List getDownloads(String[] mediaIds, int[] states) {
        String selection = "cancelled = ? AND deleted = ?";
        String[] selArgs = new String[]{String.valueOf(0), String.valueOf(0)};
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // For ids {"a","b"} the selection becomes "cancelled = ? AND deleted = ? AND mediaId IN
        // (?,?)" with arguments {"0","0","a","b"}.
        if (mediaIds != null && mediaIds.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            sb.append("?");
            for (int i = 1; i < mediaIds.length; i++) {
                sb.append(",").append("?");
            }
            sb.append(")");
            selection += " AND mediaId IN " + sb.toString();
            selArgs = concatArrays(selArgs, mediaIds);
        }
        String[] cols = {"mediaId", "title", "description", "durationMs", "filePath", "posters", "status", "reason", "error", "totalSize", "bytesDownloaded", "downloadPercent", "lastModTime"};
        Cursor cursor;
        cursor = db.query("offline_vdos", cols, selection, selArgs, null, null, null);
        List<DownloadStatus> retlist = new ArrayList<>();
        // A null states array is treated like an empty one, so containsInt never receives null.
        int[] tmpstates = states != null ? states : new int[0];
        try {
            // Entries with status 2 are also read from the download queue table.
            if (tmpstates.length == 0 || containsInt(tmpstates, 2)) {
                // The same database handle and the same id filter are passed, so queued entries
                // are narrowed the same way as the rows below.
                retlist.addAll(loadPendingItems(mediaIds, db));
            }

            if (cursor.moveToFirst()) {
                do {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    // Inside a do-while, continue jumps to the loop condition, so moveToNext still
                    // runs and a skipped row does not stall the loop.
                    if (tmpstates.length != 0 && !containsInt(tmpstates, status)) continue;

                    String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    long durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("durationMs"));
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                    String error = cursor.getString(cursor.getColumnIndexOrThrow("error"));
                    long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
                    long bytesRead = cursor.getLong(cursor.getColumnIndexOrThrow("bytesDownloaded"));
                    int pct = cursor.getInt(cursor.getColumnIndexOrThrow("downloadPercent"));
                    // lastModTime is read as text; a null or non-numeric value becomes 0 instead
                    // of throwing.
                    long lastModTime = parseLongOrZero(cursor.getString(cursor.getColumnIndexOrThrow("lastModTime")));
                    // The poster path is built from the download's own directory plus the first
                    // key of its posters JSON.
                    String posterlocation = firstKeyPath(filePath, cursor.getString(cursor.getColumnIndexOrThrow("posters")));

                    // Queued entries use the same first TrackKey argument, so both sources
                    // describe tracks the same way.
                    TrackKey key = new TrackKey(3, mediaId, title, description, durationMs);
                    retlist.add(new DownloadStatus(key, filePath, status, reason, error, 0L, lastModTime, bytesRead,
                            totalBytes, pct, posterlocation, false, null, null));
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return retlist;
    }

    /**
     * Returns the parsed value, or 0 for null, empty, non-numeric or out-of-range text: "1500"
     * gives 1500, and "abc" gives 0.
     */
    private static long parseLongOrZero(String s) {
        try {
            return Long.parseLong(s);
        } catch (NullPointerException | NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Turns each queued vdo_queue row into a queued DownloadStatus. It decodes the row's dlspec
     * JSON: "dss.loc" gives the file path, and "dss.meta" is handed to MetaParser for the title,
     * description and duration. The media id filter is applied in Java rather than in SQL.
     */
    private synchronized List loadPendingItems(String[] mediaIds, SQLiteDatabase db) {
        String selection = "cancelled = ? AND deleted = ?";
        String[] selArgs = new String[]{String.valueOf(0), String.valueOf(0)};
        Cursor cursor = db.query("vdo_queue", new String[]{"mediaId", "timeAdded", "dlspec"}, selection, selArgs, null, null, null);
        List<DownloadStatus> items;
        try {
            items = new ArrayList<>();
            // An empty result returns the empty list before the do-while, which would otherwise
            // read a row that does not exist.
            if (!cursor.moveToFirst()) {
                return items;
            }
            String[] filter = mediaIds != null ? mediaIds : new String[0];
            do {
                try {
                    String mediaId = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                    // As in getDownloads, this continue moves on to moveToNext, so filtered rows
                    // are skipped without ending the loop.
                    if (filter.length != 0 && !containsString(filter, mediaId)) continue;

                    String specJson = cursor.getString(cursor.getColumnIndexOrThrow("dlspec"));
                    String timeAdded = cursor.getString(cursor.getColumnIndexOrThrow("timeAdded"));
                    DlServiceSpec spec = DlServiceSpec.fromJson(specJson);
                    String filePath = spec.getParam("dss.loc");
                    String meta = spec.getParam("dss.meta");
                    MetaParser parser = new MetaParser(meta);
                    String title = parser.getTitle();
                    String desc = parser.getDescription();
                    long dur = parser.getDuration();
                    long timeAddedMs = parseLongOrZero(timeAdded);
                    TrackKey key = new TrackKey(3, mediaId, title, desc, dur);
                    items.add(DownloadStatus.forQueued(key, filePath, timeAddedMs, 0L, 0L, false));
                } catch (JSONException e) {
                    Logger.error("DbAdapter", Log.getStackTraceString(e));
                }
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) cursor.close();
        }
        return items;
    }

    /**
     * Only flags the row; it stays in offline_vdos, drops out of getDownloads and shows up in
     * getDeletedMediaIds until deleteDownload removes it.
     */
    public boolean markDeleted(String mediaId) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        return this.updateRow(values, "offline_vdos", mediaId);
    }

    /**
     * Parses dlspec directly and reads "dss.meta" with getString, which throws JSONException when
     * the key is missing; it returns null when no row exists or the spec is empty.
     */
    public String getDssMeta(String mediaId) throws JSONException {
        String mediaKey = "mediaId = ?";
        String dlSpec = queryString(new QueryParams("offline_vdos", "dlspec", mediaKey, new String[]{mediaId}, null, null, null));
        return (dlSpec == null || dlSpec.isEmpty()) ? null : new JSONObject(dlSpec).getString("dss.meta");
    }

    /**
     * An empty stored value is returned as null, the same as a missing row.
     */
    public String getKeyId(String mediaId) {
        String mediaIdKey = "mediaId = ?";
        String keyId = queryString(new QueryParams("offline_vdos", "keyId", mediaIdKey, new String[]{mediaId}, null, null, null));
        return Logger.isNullOrEmpty(keyId) ? null : keyId;
    }

    public String getFilePath(String mediaId) {
        String mediaIdKey = "mediaId = ?";
        String filePath = queryString(new QueryParams("offline_vdos", "filePath", mediaIdKey, new String[]{mediaId}, null, null, null));
        return Logger.isNullOrEmpty(filePath) ? null : filePath;
    }

    /**
     * Unlike getKeyId and getFilePath, an empty stored value is returned as is rather than turned
     * into null.
     */
    public String getDlIdentifiers(String mediaId) {
        String mediaIdKey = "mediaId = ?";
        return queryString(new QueryParams("offline_vdos", "dlIdentifiers", mediaIdKey, new String[]{mediaId}, null, null, null));
    }

    /**
     * Joins the download directory and the manifest name: "/d" and "m.mpd" give "/d/m.mpd". It
     * returns null when either part is empty or no row exists.
     */
    public synchronized String getManifestPath(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] cols = {"mediaId", "filePath", "manifest"};
        String whereClause = "mediaId = ?";
        String[] args = {mediaId};
        try (Cursor cursor = db.query("offline_vdos", cols, whereClause, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String manifest = cursor.getString(cursor.getColumnIndexOrThrow("manifest"));
                return !Logger.isNullOrEmpty(filePath) && !Logger.isNullOrEmpty(manifest) ? filePath + File.separator + manifest : null;
            } else {
                Logger.error("DbAdapter", "no rows");
                return null;
            }
        }
    }

    /**
     * Returns the "annotationCode" value from the extras JSON, or null when the column is empty or
     * lacks that key; malformed JSON throws to the caller.
     */
    public String getAnnotationCode(String mediaId) throws JSONException {
        String selection = "mediaId = ?";
        String jsonStr = queryString(new QueryParams("offline_vdos", "extras", selection, new String[]{mediaId}, null, null, null));
        String code = null;
        if (!Logger.isNullOrEmpty(jsonStr)) {
            JSONObject extras = new JSONObject(jsonStr);
            if (extras.has("annotationCode")) {
                code = extras.getString("annotationCode");
            }
        }
        return code;
    }

    /**
     * Null stands for both no matching row and a null column value.
     */
    private String queryString(QueryParams params) {
        Object result = queryValue(params, String.class);
        return result != null ? (String) result : null;
    }

    /**
     * With a language code, both the URL and the language must match. With null, any row for the
     * URL matches, and since no order is given, which one is returned is not fixed.
     */
    public synchronized String getPreCacheMetaData(String metaDataUrl, String languageCode) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection;
        String[] selectionArgs;
        if (languageCode != null) {
            selection = "meta_url = ? AND language_code = ?";
            selectionArgs = new String[]{metaDataUrl, languageCode};
        } else {
            selection = "meta_url = ?";
            selectionArgs = new String[]{metaDataUrl};
        }
        Cursor cursor = db.query("pre_cache_album_art", new String[]{"meta_data"}, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow("meta_data");
                    return cursor.getString(columnIndex);
                }
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    /**
     * A null uri returns null without running a query.
     */
    public synchronized String getPreCacheFilePath(String fullUri) {
        if (fullUri == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("pre_cache_album_art", new String[]{"file_path"}, "uri = ?", new String[]{fullUri}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow("file_path");
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * COUNT(*) yields a single unnamed column, so it is read by index 0; the count stays 0 if no
     * row comes back.
     */
    public synchronized int getPreCacheCount() {
        int count = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM pre_cache_album_art", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
    /**
     * Takes the row with the smallest _id as the oldest, deletes that row, then deletes the file
     * at its stored path. The file is only deleted when the result includes a file_path column,
     * and an empty table leaves everything unchanged.
     */
    public synchronized void removeOldestPreCache(Context context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM pre_cache_album_art ORDER BY _id ASC LIMIT 1", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    db.delete("pre_cache_album_art", "_id = ?", new String[]{String.valueOf(id)});
                    int filePathColumnIndex = cursor.getColumnIndex("file_path");
                    if (filePathColumnIndex >= 0) {
                        PlayerUtils.deleteFile(cursor.getString(filePathColumnIndex));
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

}
