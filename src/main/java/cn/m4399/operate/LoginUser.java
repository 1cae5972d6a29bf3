package cn.m4399.operate;

import cn.m4399.operate.account.carrier.LoginResponse;

/**
 * The user a one-key login exchanged its carrier token for: uid and the refresh token that logs
 * the user in.
 */
public class LoginUser {
    private final String token;
    private final String uid;

    private LoginUser(String token, String uid) {
        this.token = token;
        this.uid = uid;
    }

    public static LoginUser from(LoginResponse response) {
        return new LoginUser(response.getRefreshToken(), response.getUid());
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
}
