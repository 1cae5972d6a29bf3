// Stand-in for the ffmpeg native library that FfmpegLoader downloads and VideoClipper runs.
// It understands only the clip command: "-ss Nms -i in -t Nms ... out", and copies the samples of
// that span from the input into the output with the platform's extractor and muxer.
package cn.m4399.operate.ffmpeg;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

public class FfmpegNative {
    public static int run(String[] args) throws Exception {
        long start = 0, length = Long.MAX_VALUE / 1000;
        String in = null;
        for (int i = 0; i < args.length - 1; i++) {
            if ("-ss".equals(args[i])) start = Long.parseLong(args[i + 1].replace("ms", ""));
            else if ("-t".equals(args[i])) length = Long.parseLong(args[i + 1].replace("ms", ""));
            else if ("-i".equals(args[i])) in = args[i + 1];
        }
        String out = args[args.length - 1];
        if (in == null || in.equals(out)) return 1;
        long fromUs = start * 1000, toUs = (start + length) * 1000;
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(in);
        MediaMuxer muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int[] tracks = new int[extractor.getTrackCount()];
        for (int t = 0; t < tracks.length; t++) {
            MediaFormat format = extractor.getTrackFormat(t);
            tracks[t] = muxer.addTrack(format);
            extractor.selectTrack(t);
        }
        muxer.start();
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            long time = extractor.getSampleTime();
            if (time >= toUs) break;
            if (time >= fromUs) {
                info.set(0, size, time - fromUs, extractor.getSampleFlags());
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
            }
            extractor.advance();
        }
        muxer.stop();
        muxer.release();
        extractor.release();
        return 0;
    }
}
