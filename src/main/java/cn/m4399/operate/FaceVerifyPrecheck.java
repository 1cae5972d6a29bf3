/*
 * Validates the inputs of a face-verify request and returns the first failure found. Each failure
 * is a Result with code 411 and a message; Result.SUCCESS is returned when all checks pass.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;

class FaceVerifyPrecheck {

    private Result<Void> failure(String message) {
        return new Result<Void>(411, false, message);
    }

    /**
     * Checks run in a fixed order: live activity, then client and uid, then order number. A caller
     * sees only the earliest problem.
     */
    public Result<Void> precheck(Activity activity, FaceConfig client, FaceVerifyRequest request) {
        if (!Checks.isActivityAlive(activity)) {
            return failure("Activity not valid");
        }

        Result<Void> result = checkClient(client, request.uid);
        if (!result.isSuccess()) {
            return result;
        }
        if (TextUtils.isEmpty(request.orderNo)) {
            return failure("Face Verify order number not provided");
        }
        return Result.SUCCESS;
    }

    public Result<Void> checkClient(FaceConfig client, String uid) {
        // A missing SDK context is reported before any client field is looked at.
        if (Support.getContext() == null) {
            return failure("Face Verify SDK not initialized");
        }
        if (client == null) {
            return failure("FvClient not provided");
        }
        if (TextUtils.isEmpty(client.id)) {
            return failure("FvClient.id not provided");
        }
        if (TextUtils.isEmpty(client.bsType)) {
            return failure("FvClient.bsType not provided");
        }
        // The user id is checked last, after every client field has passed.
        if (TextUtils.isEmpty(uid)) {
            return failure("Platform user id not provided");
        }

        return Result.SUCCESS;
    }
}
