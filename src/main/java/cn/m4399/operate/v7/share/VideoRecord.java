/*
 * Holds one saved video's metadata: owner uid, mp4 and thumbnail paths, duration in milliseconds,
 * type, timestamps, a published flag, key and origin. The public constructor builds a fresh
 * record, fromCursor rebuilds one from a database row by column name, and toValues flattens it
 * into a positional array.
 */
package cn.m4399.operate.v7.share;

import android.database.Cursor;
import android.provider.BaseColumns;

public class VideoRecord implements BaseColumns {

    /**
     * Used only by fromCursor, which fills every field from the row.
     */
    private VideoRecord() {
    }

    public VideoRecord(String path, String thumbnail, long duration, int type, String uid) {
        this.type = 0;
        this.uid = uid;
        mp4Path = path;
        this.duration = duration;
        thumbnailPath = thumbnail;
        // One clock reading drives createdAt, updatedAt, key and origin, so a new record has all
        // four equal, e.g. key "123" with createdAt 123.
        long current = System.currentTimeMillis();
        createdAt = current;
        updatedAt = current;
        // New records start unpublished, with the flag at 0.
        published = 0;
        this.type = type;
        // Use the creation time as key.
        key = String.valueOf(current);
        origin = key;
    }

    static VideoRecord fromCursor(Cursor c) {
        VideoRecord model = new VideoRecord();
        // Columns are looked up by name, so their order in the row doesn't matter; a missing
        // column gives index -1, and the getter then fails.
        model.key = c.getString(c.getColumnIndex("key"));
        model.type = c.getInt(c.getColumnIndex("type"));
        model.uid = c.getString(c.getColumnIndex("uid"));
        model.mp4Path = c.getString(c.getColumnIndex("mp4"));
        model.duration = c.getLong(c.getColumnIndex("duration"));
        model.thumbnailPath = c.getString(c.getColumnIndex("thumbnail"));
        model.createdAt = c.getLong(c.getColumnIndex("createdAt"));
        model.updatedAt = c.getLong(c.getColumnIndex("updatedAt"));
        model.published = c.getInt(c.getColumnIndex("published"));
        model.origin = c.getString(c.getColumnIndex("origin"));
        return model;
    }

    @Override
    public String toString() {
        return "StorageModel{" +
                "key='" + key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + mp4Path + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnailPath + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }

    /**
     * The order is positional: key, type, uid, mp4Path, duration, thumbnailPath, createdAt,
     * updatedAt, published, origin. Reordering entries changes what each slot holds.
     */
    Object[] toValues() {
        return new Object[]{
                key, type, uid, mp4Path, duration,
                thumbnailPath, createdAt, updatedAt, published, origin
        };
    }

    public String getMp4Path() {
        return mp4Path;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    String uid;
    String origin;
    String key;
    int type;
    String mp4Path;
    long duration;
    // 视频封面
    String thumbnailPath;
    long createdAt;
    long updatedAt;
    int published;
}
