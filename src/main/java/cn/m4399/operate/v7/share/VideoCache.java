/*
 * Keeps recorded videos on disk under an op_video folder in the app's external files directory and
 * tracks them as VideoRecord rows in a local database. Every database read and write goes through
 * one static lock, so all instances serialize their access. prepareVideoPath creates a fresh
 * timestamp-named .mp4 for recording and remembers it. generateThumbnail later reads a video on a
 * background pool, grabs a cover frame, writes it next to the video and inserts the record. The
 * other methods list, fetch, remove or delete records and their files.
 */
package cn.m4399.operate.v7.share;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoCache {
    private final String videoDir;
    private final VideoDatabase database;
    /**
     * Static, so this one lock is shared by every VideoCache instance rather than held per object.
     */
    private static final Object lock = new Object();
    /**
     * Last path handed out by prepareVideoPath(true), and null until then; newVideoPath does not
     * change it.
     */
    private String currentPath;

    public VideoCache() {
        videoDir = FileUtils.join(Support.getContext().getExternalFilesDir(null)
                .getAbsolutePath(), "op_video");
        database = new VideoDatabase("OpVideo.db", "op_video");
    }

    public VideoRecord getByKey(String key) {
        synchronized (lock) {
            return database.find(key);
        }
    }

    public String newVideoPath() {
        return FileUtils.join(videoDir, System.currentTimeMillis() + ".mp4");
    }

    public String formatDuration(long msec) {
        // Rounds to whole seconds first, then splits. For example, 3723400 ms rounds to 3723 s,
        // giving 1 h, 2 min, 3 s and "1:02:03". 65499 ms rounds to 65 s and, with no hours, prints
        // "01:05".
        long time = Math.round(msec / 1000f);
        long secs = time % 60;
        long mins = time % 3600 / 60;
        long hour = time / 3600;

        return hour <= 0 ?
                String.format(Locale.CHINA, "%02d:%02d", mins, secs) :
                String.format(Locale.CHINA, "%d:%02d:%02d", hour, mins, secs);
    }

    public String prepareVideoPath(boolean remake) {
        if (remake) {
            // With remake=true a new file is started: the folder is created if needed, and null is
            // returned when either the folder or the file can't be created.
            boolean result = FileUtils.ensureDir(videoDir);
            if (result) {
                //使用视频的时候使用时间来确定文件名字。
                currentPath = FileUtils.join(videoDir, System.currentTimeMillis() + ".mp4");
                try {
                    // createNewFile returns false if the name already exists, for example after
                    // two calls in the same millisecond, which also yields null.
                    result = new File(currentPath).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
                if (result) {
                    LoggerFactory.logger.log("use video file: {0}", currentPath);
                    return currentPath;
                }
            }
            return null;
        }
        // With remake=false this just returns the last prepared path, or null if no path was
        // prepared yet.
        return currentPath;
    }

    void saveRecord(VideoRecord record) {
        synchronized (lock) {
            database.insert(record);
        }
    }

    public void delete(VideoRecord record, boolean deleteFile) {
        // Files are removed outside the lock; only the database row deletion is serialized.
        if (deleteFile) {
            FileUtils.delete(record.mp4Path);
            FileUtils.delete(record.thumbnailPath);
        }
        synchronized (lock) {
            database.deleteByKey(record.key);
        }
    }

    public void generateThumbnail(String outPath, int type) {
        // The type travels as a string because all AsyncTask params here are String, and the task
        // parses it back. The task runs on the shared thread pool, so several thumbnails can be
        // made in parallel.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, outPath,
                String.valueOf(type));
    }

    public void removeByKey(String key) {
        synchronized (lock) {
            database.remove(key);
        }
    }

    public boolean exists(VideoRecord record) {
        return new File(record.mp4Path).exists();
    }

    public VideoRecord[] listPublished() {
        synchronized (lock) {
            return database.list(1);
        }
    }

    public VideoRecord getLatest() {
        synchronized (lock) {
            VideoRecord[] data = database.listLatest();
            // Returns the first entry of listLatest, or null when that array is empty.
            return data.length <= 0 ? null : data[0];
        }
    }

    public VideoRecord[] listAll() {
        synchronized (lock) {
            return database.list(0);
        }
    }

    public String getDirectory() {
        return videoDir;
    }

    /**
     * Clear the directory the videos are stored in.
     *
     * @return Directory, the records located.
     */
    public String clearVideoDir() {
        FileUtils.clearDir(videoDir);
        return videoDir;
    }

    // Save a thumbnail for the video and store its record in the database.
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {

        /**
         * Writes the frame as a full-quality JPEG beside the video, so "123.mp4" becomes
         * "123-thumbnail.jpg", then saves a record in every case. When the bitmap is null the
         * thumbnail path stays empty; when writing fails after the name is set, the path is still
         * stored.
         */
        private void saveThumbnail(String path, long duration, int status, Bitmap bitmap) {
            String thumbPath = "";
            if (bitmap != null) {
                FileOutputStream out = null;
                try {
                    // String.replace swaps every ".mp4" occurrence in the path, not just the
                    // suffix.
                    thumbPath = path.replace(".mp4", "-thumbnail.jpg");
                    File file = new File(thumbPath);
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    LoggerFactory.logger.log("write thumbnail {0} success", thumbPath);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The record's owner uid comes from the current SDK user at save time.
            VideoRecord model = new VideoRecord(path, thumbPath, duration, status, SdkProvider.getInstance()
                    .getUser().uid);
            saveRecord(model);
        }

        @Override
        protected Void doInBackground(String... path) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                String videoPath = path[0];
                media.setDataSource(videoPath);
                // The second param is the type given to generateThumbnail.
                int flag = Integer.parseInt(path[1]);

                long duration;
                int status = flag;
                // Type 2 takes the duration from RecordSettings, scaled by 1000 to ms, instead of
                // reading it from the file metadata, and is then stored as type 0. Any other type
                // is stored as given.
                if (flag == 2) {
                    duration = RecordSettings.getDuration() * 1000L;
                    status = 0;
                } else {
                    // If the metadata holds no duration, parseLong throws, the catch below logs it
                    // and no record is saved.
                    duration = Long.parseLong(
                            media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                // 每隔 0.5 秒取一帧，最多取 5 次，第一张非空的作为封面。
                if (duration > 0) {
                    // Reached only for a positive duration; otherwise neither a thumbnail nor a
                    // record is saved.
                    Bitmap thumb = null;
                    int pick = 5;
                    // Times are in microseconds: i from 0 to 4 gives 0, 0.5, 1, 1.5 and 2 s. When
                    // all five frames are null, the record is still saved without a cover.
                    for (int i = 0; i < pick; i++) {
                        thumb = media.getFrameAtTime(500000 * i, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (thumb != null) {
                            break;
                        }
                    }
                    saveThumbnail(videoPath, duration, status, thumb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Release runs on every path, including after a failed setDataSource.
                    media.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
