/*
 * Records the screen into an MP4 file through a MediaRecorder fed by a MediaProjection virtual
 * display. The constructor works out a video size from the real screen metrics and the device's
 * AVC codecs, and keeps width, height and frame rate in videoParams. The caller must set the
 * output path with setOutputFile before calling start. start configures and prepares the recorder,
 * adds the microphone only when the voice switch is on, and mirrors the screen into the recorder's
 * surface. stop releases the display, then stops and releases the recorder, and leaves both fields
 * null so that a second call does nothing.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class ScreenRecorder {
    // Current output file
    String outputFile;

    // Video recorder and its virtual screen
    MediaRecorder recorder;
    VirtualDisplay virtualDisplay;

    // [width, height, fps]
    private final int[] videoParams;
    private final int densityDpi;

    public ScreenRecorder(Context context) {
        // Used as the virtual display's density in start.
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        //
        // Get screen metrics and calculate the video size, whether rotated.
        //
        DisplayMetrics dms = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dms);

        // Length of the shorter side of the video
        int minSize = 480;

        // The shorter side is 720 on API level 28 and above, and 480 below that.
        if (Build.VERSION.SDK_INT >= 28) {
            minSize = 720;
        }
        int dstWidth = minSize;
        int dstHeight = minSize;

        // Scale the longer side by the screen's aspect ratio
        if (dms.heightPixels > dms.widthPixels) {
            // For example, a 1080x2340 portrait screen on API 28 gives 720 wide and 2340 / 1080 *
            // 720 = 1560 high, while a 2340x1080 landscape screen gives 1560x720. A square screen
            // takes the else branch and keeps minSize on both sides.
            dstHeight = (int) ((float) dms.heightPixels / dms.widthPixels * minSize);
        } else {
            dstWidth = (int) ((float) dms.widthPixels / dms.heightPixels * minSize);
        }

        // Choose the best parameters for the device.
        this.videoParams = chooseVideoSize(dstWidth, dstHeight);
    }

    /**
     * Walks every codec in the regular list that supports AVC. The first codec that supports the
     * expected size, once aligned down, wins, and that size is returned with the codec's top frame
     * rate capped at 30. Otherwise the codec with the largest scale ratio is kept: the expected
     * size is scaled by that ratio (capped at 1), aligned down to the codec, and given its top
     * frame rate capped at 30. With no AVC codec at all the result is {0, 0, 30}.
     */
    private int[] chooseVideoSize(int expectedWidth, int expectedHeight) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecs = codecList.getCodecInfos();
        VideoCapabilities ideal = null;
        double idealRatio = 0;
        for (MediaCodecInfo codec : codecs) {
            for (String type : codec.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    continue;
                }

                CodecCapabilities capabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (capabilities == null || capabilities.getVideoCapabilities() == null) {
                    continue;
                }

                VideoCapabilities vc = capabilities.getVideoCapabilities();
                int maxWidth = vc.getSupportedWidths().getUpper();
                int maxHeight = vc.getSupportedHeights().getUpper();
                // Align the expected size down to the codec's alignment
                int width = (expectedWidth % vc.getWidthAlignment() != 0) ?
                        expectedWidth - expectedWidth % vc.getWidthAlignment() : expectedWidth;
                int height = (expectedHeight % vc.getHeightAlignment() != 0) ?
                        expectedHeight - expectedHeight % vc.getHeightAlignment() : expectedHeight;
                // For example, 720x1560 with alignments of 16 becomes 720x1552, since 1560 % 16 =
                // 8. That size is returned if it fits the codec's maxima and isSizeSupported
                // accepts the pair.
                if (maxWidth >= width && maxHeight >= height && vc.isSizeSupported(width, height)) {
                    int fps = vc.getSupportedFrameRatesFor(width, height).getUpper().intValue();
                    return new int[]{width, height, fps < 30 ? fps : 30};
                }

                // Resize expected to device supported.
                double ratio = Math.min((double) maxWidth / expectedWidth, (double) maxHeight / expectedHeight);
                // The raw ratio is compared, but the stored ratio is capped at 1, so the size is
                // never scaled up. For example, maxima of 1280x720 against 720x1560 give min(1.78,
                // 0.46) = 0.46.
                if (ratio > idealRatio) {
                    idealRatio = Math.min(1, ratio);
                    ideal = vc;
                }
            }
        }

        int idealWidth = (int) (expectedWidth * idealRatio), idealHeight = (int) (expectedHeight * idealRatio);
        int fps = 30;
        if (ideal != null) {
            if (idealWidth % ideal.getWidthAlignment() != 0) {
                idealWidth -= idealWidth % ideal.getWidthAlignment();
            }
            if (idealHeight % ideal.getHeightAlignment() != 0) {
                idealHeight -= idealHeight % ideal.getHeightAlignment();
            }

            // The frame rate is the upper bound the chosen codec reports for the final aligned
            // size, held to at most 30.
            fps = ideal.getSupportedFrameRatesFor(idealWidth, idealHeight).getUpper().intValue();
            if (fps >= 30) {
                fps = 30;
            }
        }

        return new int[]{idealWidth, idealHeight, fps};
    }

    /**
     * Requires setOutputFile to have been called, since the path is handed to the recorder here.
     * The calls follow MediaRecorder's order: sources, then output format and file, then size and
     * encoders, then prepare. The surface only exists after prepare, so the virtual display is
     * created last.
     */
    ScreenRecorder start(MediaProjection mediaProjection) {
        boolean acquireAudio = RecordSettings.isVoiceSwitchOn();
        //
        // Create media recorder and its output
        //
        this.recorder = new MediaRecorder();
        if (acquireAudio) {
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.recorder.setOutputFile(this.outputFile);

        //
        // Measure the video size to the device
        //
        this.recorder.setVideoSize(this.videoParams[0], this.videoParams[1]);

        this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (acquireAudio) {
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // The bit rate is width * height * fps / 30 * 6 in integer arithmetic. For example,
        // 720x1552 at 30 fps gives 720 * 1552 * 30 / 30 * 6 = 6,704,640 bits per second.
        int bps = this.videoParams[0] * this.videoParams[1] * this.videoParams[2] / 30 * 6;
        this.recorder.setVideoEncodingBitRate(bps);
        this.recorder.setVideoFrameRate(this.videoParams[2]);

        // A prepare failure is logged and rethrown with its cause.
        try {
            this.recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("MediaRecorder prepare failed", e);
        }

        // A projection callback with an empty body is registered before the virtual display is
        // created.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);

        // Create a virtual display that mirrors the screen into the recorder's surface
        this.virtualDisplay = mediaProjection.createVirtualDisplay("op-recorder",
                this.videoParams[0], this.videoParams[1], this.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                this.recorder.getSurface(), null, null);

        return this;
    }

    /**
     * Returns this so the call can be chained with start.
     */
    ScreenRecorder setOutputFile(String path) {
        this.outputFile = path;
        return this;
    }

    void stop() {
        // The display is detached and released first, so nothing is drawn into the recorder's
        // surface once the recorder's stop and release run.
        if (this.virtualDisplay != null) {
            this.virtualDisplay.setSurface(null);
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }

        if (this.recorder != null) {
            try {
                // stop throws if no valid data was recorded, for example when stopped right after
                // start. In that case the same recorder is still released below.
                this.recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.recorder.release();
            // Both fields end up null, so a repeated stop skips both blocks.
            this.recorder = null;
        }
    }
}
