/*
 * Holds the arguments of a face verification session and parses the two server responses involved.
 * A code 200 response supplies the session fields, which isValid checks and which toInputData and
 * buildBundle pass to the face verification SDK. A code 201 response only records the outcome in
 * verifySuccess. toParams sends the fields, mode and outcome back as string parameters. isSuccess
 * must run before parse, because parse branches on the code it stores.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.util.ParamMap;

public class FaceVerifyArgs implements ResponseParser {

    /**
     * Public and non-final; each instance copies it when created, so changing it affects only
     * later instances.
     */
    public static FaceVerifyStatus.Mode DEFAULT_MODE = FaceVerifyStatus.Mode.GRADE;

    private FaceVerifyStatus.Mode verifyMode = DEFAULT_MODE;

    public String faceId;

    public String agreementNo;

    public String openApiAppId;

    public String openApiAppVersion;

    public String openApiNonce;

    public String openApiUserId;

    public String openApiSign;

    public String keyLicence;

    public int verifySuccess;

    public int code;

    /**
     * Success and failure pages are turned off and logging is disabled; language, color mode,
     * video recording and voice come from options.
     */
    public Bundle buildBundle(FaceVerifyOptions options) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("inputData", toInputData());
        bundle.putString("WBFaceVerifyLanguage", options.language);
        bundle.putBoolean("showSuccessPage", false);
        bundle.putBoolean("showFailPage", false);
        bundle.putString("colorMode", options.color);
        bundle.putBoolean("videoUpload", options.isRecordVideo);
        bundle.putBoolean("playVoice", options.isPlayVoice);
        bundle.putString("customerLongTip", "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！");
        bundle.putString("compareType", "idCard");
        bundle.putBoolean("isEnableLog", false);

        return bundle;
    }

    /**
     * openApiAppVersion and openApiNonce are not checked; an instance that has parsed only a 201
     * response fails here because its session fields are still null.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(faceId) && !TextUtils.isEmpty(agreementNo)
                && !TextUtils.isEmpty(openApiAppId) && !TextUtils.isEmpty(openApiUserId)
                && !TextUtils.isEmpty(openApiSign) && !TextUtils.isEmpty(keyLicence);
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(
                faceId, agreementNo, openApiAppId, openApiAppVersion, openApiNonce,
                openApiUserId, openApiSign, verifyMode, keyLicence);
    }

    /**
     * verifyMode is sent as the enum name, e.g. "GRADE", and isSuccess as integer text, which
     * stays 0 until a 201 response is parsed.
     */
    public ParamMap<String, String> toParams() {
        return new ParamMap<String, String>()
                .with("faceId", faceId)
                .with("agreementNo", agreementNo)
                .with("openApiAppId", openApiAppId)
                .with("openApiAppVersion", openApiAppVersion)
                .with("openApiNonce", openApiNonce)
                .with("openApiUserId", openApiUserId)
                .with("openApiSign", openApiSign)
                .with("verifyMode", String.valueOf(verifyMode))
                .with("keyLicence", keyLicence)
                .with("isSuccess", String.valueOf(verifySuccess));
    }

    @Override
    public boolean isSuccess(int i, JSONObject result) {
        // Stored for parse; optInt gives 0 when code is absent, which matches neither branch and
        // so fails.
        code = result.optInt("code");
        // A 201 response carries only the outcome, so it is accepted without further checks.
        if (code == 201) {
            return true;
        } else if (code == 200) {
            // A 200 response must have a non-empty result that contains faceId and agreementNo.
            return new JsonValidator()
                    .addNotEmpty("result")
                    .addNotEmpty("result", "faceId")
                    .addNotEmpty("result", "agreementNo")
                    .check(result);
        }

        return false;
    }

    @Override
    public void parse(JSONObject result) {
        if (code == 200) {
            // optString turns any absent field into an empty string rather than null.
            faceId = result.optString("faceId");
            agreementNo = result.optString("agreementNo");
            openApiAppId = result.optString("openApiAppId");
            openApiAppVersion = result.optString("openApiAppVersion");
            openApiNonce = result.optString("openApiNonce");
            openApiUserId = result.optString("openApiUserId");
            openApiSign = result.optString("openApiSign");
            // A missing verifyMode falls back to GRADE; a value that is not a Mode constant name
            // makes valueOf throw IllegalArgumentException.
            verifyMode = FaceVerifyStatus.Mode.valueOf(result.optString("verifyMode", "GRADE"));
            keyLicence = result.optString("keyLicence");
        } else if (code == 201) {
            // Only the outcome changes; session fields from an earlier 200 parse are kept.
            verifySuccess = result.optInt("isSuccess");
        }
    }

    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + verifySuccess +
                '}';
    }
}
