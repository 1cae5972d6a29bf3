/*
 * Binds one recorded video to a list row, showing its thumbnail through a shared bitmap cache
 * keyed by file path, and its formatted duration.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.v7.share.VideoRecord;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.adapter.ViewHolder;
import cn.m4399.operate.video.record.container.RecordManager;

class VideoItemHolder extends ViewHolder<VideoRecord> {
    private ImageView thumbnail;
    private TextView duration;

    @Override
    protected void initViews(View convertView) {
        thumbnail = convertView.findViewById(ResUtils.getIdRes("m4399_record_video_thumbnail"));
        duration = convertView.findViewById(ResUtils.getIdRes("m4399_record_video_item_duration"));
    }

    @Override
    protected void bindData(int position, VideoRecord item) {
        // thumbnail
        if (ThumbnailCache.bitmapCache == null) {
            // The shared cache is created on the first bind, so bitmapCache stays null until then.
            ThumbnailCache.init();
        }
        Bitmap b;
        // A cache miss decodes the file with the shared options; a file that cannot be decoded
        // gives a null bitmap.
        if (ThumbnailCache.bitmapCache.get(item.getThumbnailPath()) == null) {
            // 缓存不存在时，从本地文件夹获取
            b = BitmapFactory.decodeFile(item.getThumbnailPath(), ThumbnailCache.options);
        } else {
            // 缓存中存在
            b = ThumbnailCache.bitmapCache.get(item.getThumbnailPath());
        }
        // A null bitmap is not cached, and the row's image is cleared so a reused row does not
        // keep the image it showed before.
        if (b != null) {
            ThumbnailCache.bitmapCache.put(item.getThumbnailPath(), b);// 缓存中没有获取后放入缓存
            thumbnail.setImageBitmap(b);
        } else {
            thumbnail.setImageDrawable(null);
        }
        // duration
        duration.setText(RecordManager.getInstance().cache.formatDuration(item.getDuration()));
    }
}
