/*
 * Immutable result of a pre-login check: a status code, carrier and service types, a masked phone
 * number and whether the number is new. The string-carrier constructor maps carrier codes to the
 * same ints the other constructors take.
 */
package cn.m4399.operate;

public class PreLoginStatus {
    private final long code;

    private final int operatorType;

    private final int serviceType;

    private final String desensitisedPhone;

    // 是否为新手机号
    private final boolean newPhoneNo;

    /**
     * Leaves newPhoneNo false; use the five-argument constructor to set it.
     */
    public PreLoginStatus(long code, int operatorType, int serviceType,
                          String desensitisedPhone) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus(long code, int operatorType, int serviceType,
                          String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * Maps the carrier code through parseOperatorType, so "CU" stores 1 and an unknown code stores
     * 3.
     */
    public PreLoginStatus(long code, String operatorType, int serviceType, String desensitisedPhone) {
        this.code = code;
        this.operatorType = parseOperatorType(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    // CM -> 0, CU -> 1, CT -> 2, 其他 -> 3
    private static int parseOperatorType(String operatorType) {
        // equals on the literal makes a null code fall through to 3 without throwing.
        if ("CM".equals(operatorType)) {
            return 0;
        }
        if ("CU".equals(operatorType)) {
            return 1;
        }
        if ("CT".equals(operatorType)) {
            return 2;
        }
        return 3;
    }

    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    public int getOperatorType() {
        return operatorType;
    }

    @Override
    public String toString() {
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", serviceType=" + serviceType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
