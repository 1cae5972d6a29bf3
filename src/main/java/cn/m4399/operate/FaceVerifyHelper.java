/*
 * Runs one face verification at a time: a precheck, a server request for verification arguments,
 * then the WbCloudFaceVerifySdk flow, whose outcome is uploaded before the caller's callback
 * fires. The static verifyState is shared by every step and is advanced in order: request and
 * start, precheck result, enterVerify, the detection response, prepare, then update or finish. The
 * callback receives a code, a message and a third value. That value is the request code, null, or
 * the arguments' agreementNo, depending on the path.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class FaceVerifyHelper {
    /**
     * Public and non-final, so other code can read or replace this logger.
     */
    public static Logger2 log = LoggerFactory.getLogger("FaceVerify");

    private static final FaceVerifyPrecheck precheck = new FaceVerifyPrecheck();
    private static final FaceVerifyState verifyState = new FaceVerifyState();

    /**
     * A call made while verifyState.inProgress is set returns without invoking the callback at
     * all.
     */
    public static void startFaceVerify(
            final Activity activity, final FaceVerifyRequest request, final FaceVerifyCallback callback) {
        if (verifyState.inProgress) {
            log.debug("Face Verify already in processing, ignore this time");
            return;
        }

        verifyState.setRequest(request);
        verifyState.start();

        final FaceVerifyManager manager = FaceVerifyManager.getInstance();
        final FaceConfig config = manager.getConfig();
        // A failed precheck is recorded in verifyState and passed to the callback with the request
        // code, and the server is never contacted.
        final Result<Void> checkResult = precheck.precheck(activity, config, request);
        verifyState.setResult(checkResult);
        if (!checkResult.isSuccess()) {
            callback.onResult(checkResult.getCode(), checkResult.getMessage(), request.orderNo);
            return;
        }

        verifyState.enterVerify();
        manager.verify(request, new ResultCallback<FaceVerifyArgs>() {
            @Override
            public void onResult(final Result<FaceVerifyArgs> result) {
                verifyState.onDetected(result);
                final int code = result.getCode();
                // Code 201 and invalid arguments pass null as the third callback value. Code 200
                // with valid arguments defers the callback until the SDK flow ends. Any other code
                // forwards the server message with the request code.
                if (code == 201) {
                    // Previously verified, report verified already.
                    callback.onResult(code, activity.getString(ResUtils.getStringId("fv_success_history")), null);
                } else if (code == 200) {
                    // Arguments received, start the face verify sdk.
                    final FaceVerifyArgs args = result.getData();
                    if (args == null || !args.isValid()) {
                        // 431 is raised locally when the server answers 200 without usable
                        // arguments.
                        callback.onResult(431, activity.getString(ResUtils.getStringId("fv_error_3rd_args")), null);
                        return;
                    }
                    startSdk(activity, config, args, callback);
                } else {
                    callback.onResult(code, result.getMessage(), request.orderNo);
                }
            }
        });
    }

    /**
     * Passes a new default FaceVerifyOptions, so options cannot be set through this entry point.
     */
    public static void init(Context app, FaceConfig config) {
        FaceVerifyManager.getInstance().init(app, config, new FaceVerifyOptions());
    }

    /**
     * Initializes the SDK with a bundle built from args and the manager's options; verification
     * starts only after login succeeds.
     */
    private static void startSdk(
            final Activity activity, final FaceConfig config, final FaceVerifyArgs args, final FaceVerifyCallback callback) {
        log.info("1.0 FaceVerify: init WbCloudFaceVerifySdk: {0}", args);
        verifyState.prepare();
        final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
        sdk.initSdk(activity,
                args.buildBundle(FaceVerifyManager.getInstance().getOptions()),
                new WbCloudFaceVerifyLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        verifyState.update(args, FaceDetectResult.SUCCESS);

                        log.info("2.0 FaceVerify: start wbFaceVerifySdk");
                        verifyState.bindActivity(activity);
                        // Initialized sdk successfully, start verify face.
                        sdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                            @Override
                            public void onFinish(WbFaceVerifyResult verifyResult) {
                                // Release memory immediately.
                                sdk.release();
                                final FaceDetectResult result = FaceDetectResult.fromResult(verifyResult);
                                reportResult(result);
                                verifyState.finish(args, result);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailed(WbFaceError error) {
                        log.info("2.1 FaceVerify: onLoginFailed: {0}", error);
                        // Login failed, report the error result.
                        final FaceDetectResult result = FaceDetectResult.fromError(error);
                        reportResult(result);
                        verifyState.update(args, result);
                    }

                    private void reportResult(final FaceDetectResult result) {
                        // Upload the detect result.
                        log.info("3.0 FaceVerify result: {0}", result);
                        FaceResultUploader.uploadResult(
                                result, config, args, new ResultCallback<FaceUploadResponse>() {
                            @Override
                            public void onResult(Result<FaceUploadResponse> submitResult) {
                                // dispatch runs only on a successful upload, but the caller's
                                // callback is invoked either way, with the detection code and the
                                // agreement number.
                                if (FaceUploadResponse.isCreated(submitResult.getCode())) {
                                    result.dispatch();
                                }
                                callback.onResult(result.code, result.getMessage(), args.agreementNo);
                            }
                        });
                    }
                }
        );
    }
}
