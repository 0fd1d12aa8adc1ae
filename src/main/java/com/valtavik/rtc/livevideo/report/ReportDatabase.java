/*
 * Keeps report strings in one SQLite table that works as a first-in, first-out queue. open must be
 * called before any other method, because it creates the database handle they all use. Rows are
 * read and removed oldest first by their autoincrement id, and count lets the caller cap the
 * table's size.
 */
package com.valtavik.rtc.livevideo.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class ReportDatabase {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIME = "tm";
    public static final String COLUMN_INFO = "info";

    private static final String TAG = "DatabaseUtils";
    private static final String DB_NAME = "livevideo";
    private static final String TABLE_NAME = "record";
    private static final int DB_VERSION = 1;

    /**
     * autoincrement means ids are never reused, so ordering by _id is insertion order even after
     * the oldest rows are deleted.
     */
    private static final String CREATE_TABLE_SQL =
            "create table " + TABLE_NAME + " (" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_TIME + " text not null, " + COLUMN_INFO + " text not null);";

    private final Context ctx;

    private SQLiteDatabase database;
    private ReportDbHelper dbHelper;
    /**
     * loadOldest clears and refills this one list, so every call returns the same object and a
     * caller still holding an earlier result sees it change.
     */
    private List<ReportRecord> records = new ArrayList<>();

    public ReportDatabase(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * getWritableDatabase creates the file and runs onCreate on first use; returning this allows
     * chaining.
     */
    public final ReportDatabase open() {
        this.dbHelper = new ReportDbHelper(this.ctx);
        this.database = this.dbHelper.getWritableDatabase();
        return this;
    }

    private void close() {
        this.dbHelper.close();
    }

    /**
     * Returns the new row id, or -1 when SQLite reports the insert failed.
     */
    public final long insert(String timestamp, String info) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_TIME, timestamp);
        initialValues.put(COLUMN_INFO, info);
        return this.database.insert(TABLE_NAME, null, initialValues);
    }

    private Cursor queryAll() {
        return this.database.query(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_TIME, COLUMN_INFO}, null, null, null, null, null);
    }

    /**
     * Returns up to limit rows with the smallest ids; with ids 5, 6, 9 and 12 and limit 3 it gives
     * 5, 6 and 9. Only id and info are read, not the time column.
     */
    public final List<ReportRecord> loadOldest(int limit) {
        this.records.clear();
        String sql = "select " + COLUMN_ID + "," + COLUMN_INFO + " from " + TABLE_NAME + " order by " + COLUMN_ID + " asc limit " + limit;
        Cursor cursor = this.database.rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }
        while (cursor.moveToNext()) {
            records.add(new ReportRecord(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        return records;
    }

    public final void deleteOldest(int limit) {
        // The subquery picks the same oldest set that loadOldest(limit) returns. New inserts get
        // larger ids, so they do not shift which rows this removes.
        String sql = "delete from " + TABLE_NAME + " where " + COLUMN_ID + " in ( select " + COLUMN_ID + " from " + TABLE_NAME + " order by " + COLUMN_ID + " asc limit " + limit + ")";
        this.database.execSQL(sql);
    }

    /**
     * Returns 0 when the cursor is null or has no row.
     */
    public final long count() {
        String sql = "select count(" + COLUMN_ID + ") from " + TABLE_NAME;
        Cursor cursor = this.database.rawQuery(sql, null);
        long l = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                l = cursor.getLong(0);
            }
            cursor.close();
        }
        return l;
    }

    private void execute(String paramString) {
        this.database.execSQL(paramString);
    }

    private Cursor rawQuery(String paramString) {
        return this.database.rawQuery(paramString, null);
    }

    private static final class ReportDbHelper extends SQLiteOpenHelper {

        ReportDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        public final void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
