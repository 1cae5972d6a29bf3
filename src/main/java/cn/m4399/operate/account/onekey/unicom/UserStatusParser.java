/*
 * Parses a user-status response. It counts as a success only with HTTP 200, a body code of 100 and
 * a non-empty result. parse sets newer only when the newer field equals 1; a missing field counts
 * as not new.
 */
package cn.m4399.operate.account.onekey.unicom;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;

import org.json.JSONObject;

public class UserStatusParser implements ResponseParser {
    boolean newer;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return code == 200
                && new JsonValidator().addEquals(100, "code").addNotEmpty("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        newer = json.optInt("newer", 0) == 1;
    }
}
