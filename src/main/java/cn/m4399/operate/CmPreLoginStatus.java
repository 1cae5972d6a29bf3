/*
 * Parses a pre-login JSON reply into a status whose expiry time is fixed at parse time; isValid
 * then accepts it only while the result code is zero and the clock is before that time.
 */
package cn.m4399.operate;

import org.json.JSONObject;

class CmPreLoginStatus {
    int resultCode;
    String desc;
    String operatorType;
    String traceId;
    long expiresAt;

    CmPreLoginStatus() {
        // Default code before any parsing; fromJson also falls back to it when resultCode is
        // absent.
        resultCode = 80104;
    }

    static CmPreLoginStatus fromJson(JSONObject json) {
        CmPreLoginStatus status = new CmPreLoginStatus();
        try {
            status.resultCode = ResultCodes.normalize(
                    json.optInt("resultCode", 80104), 80104);
            status.desc = json.optString("desc", "false");
            status.operatorType = json.optString("operatorType", "");
            long expiresIn = json.optLong("scripExpiresIn");
            // scripExpiresIn is added straight to the millisecond clock; when it is 0 or missing,
            // a zero code gets 120000 ms (two minutes) and any other code gets 0, which isValid
            // never accepts.
            status.expiresAt = expiresIn != 0 ? System.currentTimeMillis() + expiresIn
                    : status.resultCode == 0
                            ? System.currentTimeMillis() + 120000L : 0L;
            status.traceId = json.optString("traceId", "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }

    boolean isValid() {
        return resultCode == 0 && System.currentTimeMillis() < expiresAt;
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + desc + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiresAt +
                '}';
    }
}
