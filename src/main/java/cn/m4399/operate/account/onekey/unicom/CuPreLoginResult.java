/*
 * Holds one Unicom pre-login response. parse reads the SDK's JSON, turning code 100 into 0 and any
 * JSON error into code 185. toJson writes a subset back out, and toSdkStatus converts the response
 * into the SDK's PreLoginStatus with its own operator numbering.
 */
package cn.m4399.operate.account.onekey.unicom;

import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import org.json.JSONException;
import org.json.JSONObject;

class CuPreLoginResult {
    int resultCode;
    String resultMsg;
    String seq;
    int operator;
    String fakeMobile;
    // masked accessCode
    String accessCode;
    long expireTime;
    // whether current phone number is a new one.
    boolean newPhoneNo;

    /**
     * 80104 is the code an instance carries until parse or a caller sets another one.
     */
    CuPreLoginResult() {
        this.resultCode = 80104;
    }

    CuPreLoginResult(Result<?> result) {
        this.resultCode = result.getCode();
        this.resultMsg = result.getMessage();
    }

    static CuPreLoginResult parse(String data) {
        CuPreLoginResult ret = new CuPreLoginResult();
        try {
            JSONObject json = new JSONObject(data);
            ret.resultCode = json.optInt("resultCode");
            // 100 is normalized to 0, the success code that isValid and the callers check.
            if (ret.resultCode == 100) {
                ret.resultCode = 0;
            }
            ret.resultMsg = json.optString("resultMsg");
            ret.seq = json.optString("seq");
            JSONObject content = json.optJSONObject("resultData");
            if (content != null) {
                ret.accessCode = content.optString("accessCode");
                ret.fakeMobile = content.optString("fakeMobile");
                // exp defaults to 180 when absent. If resultData is missing, accessCode,
                // fakeMobile, expireTime and operator keep their Java defaults.
                ret.expireTime = content.optLong("exp", 180);
                ret.operator = content.optInt("operator");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret.resultCode = 185;
            ret.resultMsg = ResUtils.getString(ResUtils.getStringId("m4399_network_error_parse"));
        }
        return ret;
    }

    boolean isValid() {
        return this.resultCode == 0 && System.currentTimeMillis() < this.expireTime;
    }

    /**
     * Writes code, msg and seq at the top level, and fakeMobile, accessCode and exp under
     * response. putOpt skips null values, so unset strings are left out.
     */
    String toJson() {
        JSONObject origin = new JSONObject();
        try {
            origin.putOpt("code", resultCode);
            origin.putOpt("msg", resultMsg);
            origin.putOpt("seq", seq);
            JSONObject data = new JSONObject();
            data.putOpt("fakeMobile", fakeMobile);
            data.putOpt("accessCode", accessCode);
            data.putOpt("exp", expireTime);
            origin.putOpt("response", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return origin.toString();
    }

    /**
     * Renumbers the operator for PreLoginStatus: 1 becomes 0, 2 stays 2, 3 becomes 1 and anything
     * else becomes 3. These are the values CuLoginActivity.initBrand maps to mobile, telecom,
     * unicom and other.
     */
    PreLoginStatus toSdkStatus() {
        int subType;
        switch (operator) {
            case 1:
                subType = 0;
                break;
            case 2:
                subType = 2;
                break;
            case 3:
                subType = 1;
                break;
            default:
                subType = 3;
        }
        return new PreLoginStatus(
                this.resultCode, subType, 1,
                this.fakeMobile, newPhoneNo);
    }

    @Override
    public String toString() {
        return "CuPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", operator=" + operator +
                ", resFakeMobile='" + fakeMobile + '\'' +
                ", resAccessCode='" + accessCode + '\'' +
                ", resExp=" + expireTime +
                ", seq='" + seq + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
