// Stand-in for China Telecom's one-key login SDK (a sign-in service, not rebuilt). The SIM's
// number is the system property "carrier.sim.number"; without it the SIM cannot be reached.
// requestPreLogin answers the masked number, requestLogin a token made from the number.
package cn.com.chinatelecom.account.sdk;

import cn.com.chinatelecom.account.api.CtSetting;

public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        String number = System.getProperty("carrier.sim.number", "");
        listener.onResult(number.length() < 7 ? "{\"result\":80000,\"msg\":\"no sim number\"}"
                : "{\"result\":0,\"msg\":\"success\",\"data\":{\"number\":\"" + number.substring(0, 3) + "****"
                + number.substring(number.length() - 4) + "\",\"operatorType\":\"CT\"}}");
    }

    public void requestLogin(CtSetting setting, ResultListener listener) {
        String number = System.getProperty("carrier.sim.number", "");
        listener.onResult(number.isEmpty() ? "{\"result\":80000,\"msg\":\"no sim number\"}"
                : "{\"result\":0,\"msg\":\"success\",\"data\":{\"accessCode\":\"ct-" + Integer.toHexString(number.hashCode())
                + "-" + System.currentTimeMillis() + "\",\"operatorType\":\"CT\"}}");
    }
}
