package cn.m4399.operate.provider;

import android.app.Activity;

import cn.m4399.operate.account.LoginResult;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Holds the logged-in user; observers are told of each change with the new user (an empty one
 * after a logout).
 */
public class UserManager extends java.util.Observable {
    UserModel user;

    public void setUser(UserModel user) {
        this.user = user;
        setChanged();
        notifyObservers(user);
    }

    /** Keeps the user without telling the observers. */
    public void saveUser(UserModel user) {
        this.user = user;
    }

    public void logout() {
        setUser(new UserModel());
    }

    /** Tells the observers of the current user again and answers it. */
    public void refreshUser(ResultCallback<UserModel> callback) {
        UserModel current = user == null ? new UserModel() : user;
        setChanged();
        notifyObservers(current);
        callback.onResult(new Result<UserModel>(current.isValid() ? Result.SUCCESS : Result.FAILURE, current));
    }

    /** Answers the user when one is logged in, else a failure. */
    public void checkLogin(Activity activity, ResultCallback<UserModel> callback) {
        boolean valid = user != null && user.isValid();
        callback.onResult(new Result<UserModel>(valid ? Result.SUCCESS : Result.FAILURE, valid ? user : new UserModel()));
    }

    /** Logs in again with a token and uid (the quick-login and web-login answers). */
    public void refreshWithToken(String token, String uid, String extras, ResultCallback<LoginResult> callback) {
        ParamMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("refresh_token", token);
        params.put("uid", uid);
        params.put("ext", extras);
        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/oauth.html")
                .addBodyParams(params)
                .sendAs(LoginResult.class, callback);
    }
}
