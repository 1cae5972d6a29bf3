/*
 * Collects ffmpeg command-line arguments in call order and returns them as an array. Each option
 * method appends its flag and its value to one shared list and returns the same builder, so calls
 * can be chained. Nothing is checked or removed, so calling an option twice adds it twice. Because
 * ffmpeg reads options by position, the order of calls is the order of the command.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

public class FfmpegCommandBuilder {

    private final List<String> args = new ArrayList<>();

    /** Sets the number of worker threads. */
    public FfmpegCommandBuilder threads(int threads) {
        args.add("-threads");
        args.add(Integer.toString(threads));
        return this;
    }

    /**
     * Adds -t with the value in milliseconds; for example, 1500 becomes "1500ms".
     */
    public FfmpegCommandBuilder duration(long durationMs) {
        args.add("-t");
        args.add(formatMillis(durationMs));
        return this;
    }

    /**
     * Builds a new array from the list, so later calls to the builder don't change an array that
     * was already returned.
     */
    public String[] build() {
        return args.toArray(new String[0]);
    }

    /** Sets the audio codec. */
    public FfmpegCommandBuilder audioCodec(String codec) {
        args.add("-acodec");
        args.add(codec);
        return this;
    }

    /** Allows overwrite of any existing output file. */
    public FfmpegCommandBuilder overwrite() {
        args.add("-y");
        return this;
    }

    /**
     * Adds -ss with the same millisecond format as duration. Where it sits relative to input()
     * decides which file ffmpeg applies it to.
     */
    public FfmpegCommandBuilder seek(long durationMs) {
        args.add("-ss");
        args.add(formatMillis(durationMs));
        return this;
    }

    /** Forces key frames at the given timestamps. */
    public FfmpegCommandBuilder forceKeyFrames(String timings) {
        args.add("-force_key_frames");
        args.add(timings);
        return this;
    }

    public FfmpegCommandBuilder input(String input) {
        args.add("-i");
        args.add(input);
        return this;
    }

    /**
     * Appends one raw token with no flag and no checks, for options that have no method of their
     * own.
     */
    public FfmpegCommandBuilder arg(String arg) {
        args.add(arg);
        return this;
    }

    /** Sets the video codec. */
    public FfmpegCommandBuilder videoCodec(String codec) {
        args.add("-vcodec");
        args.add(codec);
        return this;
    }

    /** Sets the {@code -vsync} method. */
    public FfmpegCommandBuilder vsync(String value) {
        args.add("-vsync");
        args.add(value);
        return this;
    }

    private String formatMillis(long durationMs) {
        return durationMs + "ms";
    }
}
