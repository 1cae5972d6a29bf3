/*
 * Process-wide holder of the face-verify client and options. verify sends a detection request with
 * the held client and answers with the verify arguments.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.util.ResultCallback;

/**
 * Holds the face-verify client and options set at init, and asks the server for verify arguments.
 */
public class FaceVerifyManager {
    private static final FaceVerifyManager INSTANCE = new FaceVerifyManager();
    private FaceConfig config;
    /**
     * The default options stand until init replaces them, and config stays null until then.
     */
    private FaceVerifyOptions options = new FaceVerifyOptions();

    public static FaceVerifyManager getInstance() {
        return INSTANCE;
    }

    public void init(Context app, FaceConfig config, FaceVerifyOptions options) {
        this.config = config;
        this.options = options;
    }

    public FaceConfig getConfig() {
        return config;
    }

    public FaceVerifyOptions getOptions() {
        return options;
    }

    public void verify(FaceVerifyRequest request, ResultCallback<FaceVerifyArgs> callback) {
        // A new FaceDetector is made for each call, so requests share no detector state.
        new FaceDetector().requestFaceDetection(config, request, callback);
    }
}
