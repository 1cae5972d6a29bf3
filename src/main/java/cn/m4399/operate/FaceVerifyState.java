/*
 * Tracks the running face verification as a step label plus whether it may go on. Each step setter
 * can clear inProgress on failure, and finish always clears it and drops the activity.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.util.Result;

/**
 * The steps of the current face verification; inProgress holds from start until it ends.
 */
class FaceVerifyState {
    boolean inProgress;
    FaceVerifyRequest request;
    String step;
    Activity activity;

    void setRequest(FaceVerifyRequest request) {
        this.request = request;
    }

    void start() {
        inProgress = true;
        step = "start";
    }

    void setResult(Result<Void> result) {
        step = "precheck";
        // A failed precheck ends the run.
        inProgress = result.isSuccess();
    }

    void enterVerify() {
        step = "verify";
    }

    void onDetected(Result<FaceVerifyArgs> result) {
        step = "detected";
        // The run continues only on code 200 with arguments that are present and valid.
        inProgress = result.getCode() == 200 && result.getData() != null && result.getData().isValid();
    }

    void prepare() {
        step = "prepare";
    }

    void bindActivity(Activity activity) {
        this.activity = activity;
    }

    void update(FaceVerifyArgs args, FaceDetectResult result) {
        step = "sdk " + result.code;
        // Only SDK code 0 keeps the run going.
        inProgress = result.code == 0;
    }

    void finish(FaceVerifyArgs args, FaceDetectResult result) {
        step = "finish " + result.code;
        inProgress = false;
        activity = null;
    }
}
