package cn.m4399.operate;

import cn.m4399.operate.ffmpeg.FfmpegNative;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Cuts length ms starting at offset ms out of src into dst with the loaded ffmpeg library.
 */
public class VideoClipper {
    public static void clip(String src, long offset, long length, String dst, ResultCallback<Void> callback) {
        String[] command = new FfmpegCommandBuilder().overwrite().seek(offset).input(src).duration(length)
                .arg("-c").arg("copy").arg(dst).build();
        int code;
        try {
            code = FfmpegNative.run(command);
        } catch (Throwable e) {
            e.printStackTrace();
            code = -1;
        }
        callback.onResult(code == 0 ? Result.SUCCESS : new Result<Void>(3, false, "clip failed: " + code));
    }
}
