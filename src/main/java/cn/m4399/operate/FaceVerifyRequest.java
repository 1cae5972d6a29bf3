/*
 * Carries the user id and order number of one face-verify request, with an optional passthrough
 * string.
 */
package cn.m4399.operate;

public class FaceVerifyRequest {
    public final String uid;
    public final String orderNo;

    private String passthrough;

    public FaceVerifyRequest(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }

    public String getPassthrough() {
        // An unset passthrough reads as the empty JSON object "{}", while toString prints it as
        // null.
        return passthrough == null ? "{}" : passthrough;
    }

    @Override
    public String toString() {
        return "FvWorkOrder{" +
                "uid='" + uid + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", passthrough='" + passthrough + '\'' +
                '}';
    }
}
