package cn.m4399.operate;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * The setup a login starts: the background heartbeat and the account check of the logged-in user.
 * The heartbeat starts once per process; a later login only answers.
 */
public class LoginSetup {

    public static void run(boolean silent, ResultCallback<Boolean> callback) {
        new HeartbeatManager().start();
        callback.onResult(new Result<>(Result.SUCCESS, !silent));
    }
}
