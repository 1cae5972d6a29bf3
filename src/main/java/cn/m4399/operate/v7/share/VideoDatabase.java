/*
 * Stores VideoRecord rows in one SQLite table whose file and table names come from the caller,
 * using Support's context. insert flattens a record through toValues in COLUMNS order, and query
 * rebuilds records through VideoRecord.fromCursor, always sorted on createdAt descending. Every
 * lookup and delete either matches one argument against both key and mp4, or filters on the
 * published flag.
 */
package cn.m4399.operate.v7.share;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.m4399.operate.util.Support;

import java.util.ArrayList;
import java.util.List;

/**
 * The video table: one VideoRecord per row, newest first. Rows are found by their key or by their
 * video path, as the callers hand either.
 */
class VideoDatabase extends SQLiteOpenHelper {
    /**
     * insert pairs these names with the array from VideoRecord.toValues by index, so the two
     * orders must match.
     */
    private static final String[] COLUMNS = {"key", "type", "uid", "mp4", "duration", "thumbnail",
            "createdAt", "updatedAt", "published", "origin"};
    private final String table;

    VideoDatabase(String file, String table) {
        // The schema version is 1 and onUpgrade is empty, so changing the schema means raising
        // this number and filling in onUpgrade. The null factory uses the default cursor.
        super(Support.getContext(), file, null, 1);
        this.table = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key TEXT, type INTEGER, uid TEXT, mp4 TEXT, duration INTEGER, thumbnail TEXT, "
                + "createdAt INTEGER, updatedAt INTEGER, published INTEGER, origin TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    VideoRecord find(String key) {
        // One argument is checked against both the key and the mp4 columns. If several rows match,
        // the newest is returned because query sorts on createdAt DESC.
        VideoRecord[] found = query("key = ? OR mp4 = ?", new String[]{key, key}, null);
        return found.length > 0 ? found[0] : null;
    }

    void insert(VideoRecord record) {
        Object[] values = record.toValues();
        ContentValues row = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            // Each non-null value is stored as its string form. SQLite's INTEGER affinity turns
            // numeric text such as "1500" back into a number in those columns.
            row.put(COLUMNS[i], values[i] == null ? null : String.valueOf(values[i]));
        }
        getWritableDatabase().insert(table, null, row);
    }

    void deleteByKey(String key) {
        // Deletes every row whose key or mp4 equals the argument, which can be more than one row.
        getWritableDatabase().delete(table, "key = ? OR mp4 = ?", new String[]{key, key});
    }

    void remove(String key) {
        deleteByKey(key);
    }

    /** published 0 lists every row, otherwise only the rows with that published flag. */
    VideoRecord[] list(int published) {
        return published == 0 ? query(null, null, null)
                : query("published = ?", new String[]{String.valueOf(published)}, null);
    }

    VideoRecord[] listLatest() {
        // A limit of "1" with the createdAt DESC order yields at most the single newest row.
        return query(null, null, "1");
    }

    private VideoRecord[] query(String where, String[] args, String limit) {
        List<VideoRecord> records = new ArrayList<>();
        // Null columns select every column. Null where and args select every row.
        Cursor c = getReadableDatabase().query(table, null, where, args, null, null, "createdAt DESC", limit);
        try {
            while (c.moveToNext()) {
                records.add(VideoRecord.fromCursor(c));
            }
        } finally {
            c.close();
        }
        return records.toArray(new VideoRecord[0]);
    }
}
