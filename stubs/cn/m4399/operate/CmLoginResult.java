// Stand-in for China Mobile's one-key login SDK (CmUnionSdk): its login answer.
package cn.m4399.operate;

import org.json.JSONObject;

public class CmLoginResult {
    public int resultCode;
    public String desc;
    public String token;
    private boolean newPhoneNo;

    public static CmLoginResult fromJson(JSONObject json) {
        CmLoginResult r = new CmLoginResult();
        r.resultCode = json.optInt("resultCode", 80104);
        r.desc = json.optString("desc");
        r.token = json.optString("token");
        r.newPhoneNo = json.optBoolean("newPhoneNo");
        return r;
    }

    public boolean isValid() {
        return resultCode == 103000 && !token.isEmpty();
    }

    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }
}
