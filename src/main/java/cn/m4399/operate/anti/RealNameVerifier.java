/*
 * Checks a name and ID number, then either submits them to the server or, for an under-18 ID with
 * the agreement flag set, first asks the user to confirm. The confirm step clears the agreement
 * flag, so the next verify call for the same ID goes to the server; this is what keeps the retry
 * path from looping. After a successful submission the user's ID fields are updated and the
 * account is re-checked, which closes the form.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.SignUtil;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.account.ResultChecker;
import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

class RealNameVerifier {
    /**
     * Takes the server path when the ID fails the local format check or isAdult returns false.
     * Only a well-formed ID for someone under 18 with the agreement set goes to the confirmation
     * instead.
     */
    static void verify(Activity activity, String name, String idCard,
                       final RealNameAuthDialog dialog, final DialogInterface dialogInterface,
                       final ResultCallback<VerifyResult> callback) {
        // 身份证是否合法
        if (!isValidIdCard(idCard) || !isAdult(idCard)) {
            final Dialog loadingDialog = new LoadingDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
            loadingDialog.show();
            final UserModel user = SdkProvider.getInstance().getUser();
            Map<String, String> args = SdkProvider.getInstance().getDeviceParams();
            args.put("state", user.state);
            // The name and ID number are encoded with SignUtil before they are sent.
            args.put("real_name", SignUtil.encode("zExv8", name));
            args.put("id_serial", SignUtil.encode("UPaGq", idCard));

            RequestBuilder.post()
                    .setUrl("https://api.example/openapiv2/oauth-realname.html")
                    .addBodyParams(args)
                    .sendAs(VerifyResult.class, new ResultCallback<VerifyResult>() {
                        @Override public void onResult(Result<VerifyResult> r) {
                            // The loading indicator is closed before any branch, so it never
                            // outlives the request.
                            loadingDialog.dismiss();
                            // On success the user model takes the four ID fields and the account
                            // is refreshed. On failure the form is re-shown, since
                            // VerifyResultCallback may have hidden it.
                            if (r.isSuccess()) {
                                // 上报通过
                                VerifyResult result = r.getData();
                                user.change(result.idCardState, result.idChecked, result.idEditable, result.validateState);
                                refreshAccount(dialog);
                            } else {
                                // 上报失败
                                dialog.show();
                            }
                            // The caller's callback runs on success and failure alike. Afterwards,
                            // any confirmation dialog that started this retry is dismissed.
                            callback.onResult(r);
                            if (dialogInterface != null) {
                                dialogInterface.dismiss();
                            }
                        }
                    });
        } else {
            // Clearing the flag makes isAdult return false from now on, so a retry from the
            // confirmation takes the server path.
            SdkProvider.getInstance().agreement.setAgreed(false);
            // 未成年提示
            showResultDialog(activity, name, idCard, dialog, callback);
        }
    }

    private static void showResultDialog(final Activity activity, final String name,
                                         final String idCard, final RealNameAuthDialog dialog,
                                         final ResultCallback<VerifyResult> callback) {
        RealNameAuth.fetchOkLabel(new VerifyResultCallback(activity, name, idCard, dialog, callback));
    }

    /**
     * Accepts only 18-character IDs that match the pattern and carry the correct check character.
     * The pattern's 15-digit form can never pass, because shorter input is rejected first.
     */
    private static boolean isValidIdCard(String idCard) {
        if (TextUtils.isEmpty(idCard) || idCard.length() < 18) return false;

        // 验证非法字符
        String regEx = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean matches = idCard.matches(regEx);
        // A non-matching ID returns false here. Past this line the ID matched, and the check
        // character is computed from its first 17 digits.
        if (!matches || idCard.length() != 18) return matches;

        // 验证校验码
        try {
            char[] charArray = idCard.toCharArray();
            int[] idCardWi = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}; //将前17位加权因子保存在数组里
            String[] idCardY = new String[]{"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"}; //身份证最后一位
            int idCardWiSum = 0;
            for (int i = 0; i < 17; i++) {
                int subStrIndex = Integer.parseInt(String.valueOf(charArray[i]));
                idCardWiSum += subStrIndex * idCardWi[i];
            }
            // The weighted sum mod 11 indexes the check table. For example, a sum of 189 gives 189
            // % 11 = 2, so the last character must be X or x.
            int idCardMod = idCardWiSum % 11;
            char idCardLast = charArray[17];
            return idCardY[idCardMod].equalsIgnoreCase(String.valueOf(idCardLast));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Re-runs the anti-addiction login for the current user. A fallback result only shows a toast
     * and leaves the form open; otherwise the form is dismissed and the anti-addiction UI cleared.
     */
    private static void refreshAccount(final RealNameAuthDialog dialog) {
        SdkProvider.getInstance().getAntiAddictionManager().loginUser(SdkProvider.getInstance().getUser(), false, false, new ResultCallback<PopupConfig>() {
            @Override
            public void onResult(Result<PopupConfig> result) {
                if (ResultChecker.shouldFallback(result)) {
                    ActivityUtils.showToast(result.getMessage());
                } else {
                    if (ResultChecker.isLoginOk(result)) {
                        ResultChecker.check();
                    }
                    dialog.dismiss();
                    SdkProvider.getInstance().getAntiAddictionManager().clearUi();
                }
            }
        });

    }

    // 判断是否未满 18 岁（且已同意协议）
    private static boolean isAdult(String idCard) {
        // Returns true only when the holder has not reached the 18th birthday and the agreement
        // flag is set; any parse error gives false. The int addition runs before string
        // concatenation, so the year digits become year plus 18 before the month and day digits
        // are appended.
        try {
            int birthYear = Integer.parseInt(idCard.substring(6, 10));
            Date birthday = new SimpleDateFormat("yyyyMMdd").parse(birthYear + 18 + idCard.substring(10, 14));
            return !new Date().after(birthday) && SdkProvider.getInstance().agreement.isAgreed();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Success needs code 200 in the body and an id_info object inside result. parse reads the four
     * ID fields from the object it is given and leaves defaults when id_info is absent.
     */
    public static class VerifyResult implements ResponseParser {

        private int idCardState;
        private boolean idChecked;
        private boolean idEditable;
        private int validateState;

        @Override public boolean isSuccess(int code, JSONObject json) {
            JSONObject result = json.optJSONObject("result");
            return json.optInt("code") == 200 && result != null && result.optJSONObject("id_info") != null;
        }

        @Override public void parse(JSONObject json) {
            if (json != null) {
                JSONObject info = json.optJSONObject("id_info");
                if (info != null) {
                    idCardState = info.optInt("idcard_state");
                    idChecked = info.optBoolean("id_checked_real");
                    idEditable = info.optBoolean("idcard_editable");
                    validateState = info.optInt("validateState");
                }
            }
        }
    }
}
