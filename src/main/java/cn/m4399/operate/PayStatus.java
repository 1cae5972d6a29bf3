/*
 * Maps a payment result code to display resources, looked up from a static table: subject text,
 * icon, color and a history status string id. setCode fills these fields, setTip or setDetailsRes
 * set the details text, and isSuccessCode treats codes 0 and 2 as success.
 */
package cn.m4399.operate;

import static cn.m4399.operate.util.ResUtils.getColorId;
import static cn.m4399.operate.util.ResUtils.getDrawableId;
import static cn.m4399.operate.util.ResUtils.getStringId;

import cn.m4399.operate.util.ResUtils;

public class PayStatus {

    public int rawCode;
    public int code;
    public String subject;
    public String details;
    public String tip;
    public int icon;
    public int color;
    public int historyStatus;
    public int retryCount;
    private String inquiryUrl;

    public PayStatus(int rawCode) {
        setCode(rawCode);
    }

    /**
     * Format: [subject, icon, color, historyStatus]
     */
    private static final int[] SUBJECTS = new int[]{
            getStringId("m4399_ope_pay_status_success_subject"),
            getDrawableId("m4399_ope_pay_status_success"),
            getColorId("m4399_color_primary"),
            getStringId("m4399_ope_pay_history_status_success")
    };
    /**
     * The row index equals the result code, so codes 0 to 4 select these rows in order.
     */
    private static final int[][] TABLE = new int[][]{
            // success: subject, icon, color, historyStatus
            SUBJECTS,
            // cancelled
            new int[]{getStringId("m4399_ope_pay_status_cancelled_subject"),
                    getDrawableId("m4399_ope_pay_status_failed"),
                    getColorId("m4399_ope_pay_status_failed_color"),
                    getStringId("m4399_ope_pay_history_status_unfinished")},
            // processing
            new int[]{getStringId("m4399_ope_pay_status_processing_subject"),
                    getDrawableId("m4399_ope_pay_status_processing"),
                    getColorId("m4399_ope_pay_status_processing_color"),
                    getStringId("m4399_ope_pay_history_status_unfinished")},
            // failed
            new int[]{getStringId("m4399_ope_pay_status_failed_subject"),
                    getDrawableId("m4399_ope_pay_status_failed"),
                    getColorId("m4399_ope_pay_status_failed_color"),
                    getStringId("m4399_ope_pay_history_status_failed")},
            // timeout
            new int[]{getStringId("m4399_ope_pay_status_timeout_subject"),
                    getDrawableId("m4399_ope_pay_status_failed"),
                    getColorId("m4399_ope_pay_status_failed_color"),
                    getStringId("m4399_ope_pay_history_status_unfinished")}
    };


    public PayStatus setCode(int code) {
        rawCode = code;
        this.code = code;
        int[] info = SUBJECTS;
        // Code 41 takes the success row directly and never reaches the range check.
        if (code != 41) {
            // Unknown codes are shown as failed
            int index = code <= -1 || code >= TABLE.length ? 3 : code;
            info = TABLE[index];
        }

        // Only the subject is resolved to text; icon, color and historyStatus stay resource ids.
        this.subject = ResUtils.getString(info[0]);
        this.icon = info[1];
        this.color = info[2];
        this.historyStatus = info[3];

        return this;
    }

    public PayStatus setTip(String tip) {
        // The text goes into details; the tip field is left as it was.
        this.details = tip;
        return this;
    }

    public PayStatus setDetailsRes(int details) {
        this.details = ResUtils.getString(details);
        return this;
    }

    /**
     * Tests code, not rawCode, though setCode sets both together; code 2 maps to the processing
     * row yet counts as success here.
     */
    public boolean isSuccessCode() {
        return code == 0 || code == 2;
    }

    @Override
    public String toString() {
        return "PayStatus{" +
                "code=" + code +
                ", subject='" + subject + '\'' +
                ", details='" + details + '\'' +
                ", tip='" + tip + '\'' +
                ", icon=" + icon +
                ", color=" + color +
                ", inquiryUrl='" + inquiryUrl + '\'' +
                '}';
    }
}
