// Stand-in for China Unicom's one-key login SDK (a sign-in service, not rebuilt). The SIM's number
// is the system property "carrier.sim.number"; without it, or before init, the request fails.
// cuGetToken answers the masked number and an access code made from the number (exp: absolute ms).
package com.unicom.online.account.shield;

import android.content.Context;

public class UniAccountHelper {
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();
    private String secret;

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    public void setUseCacheFlag(boolean useCache) {
    }

    public void init(Context context, String secret, boolean debug) {
        this.secret = secret;
    }

    public void clearCache() {
    }

    public void cuGetToken(int timeoutMs, ResultListener listener) {
        String number = System.getProperty("carrier.sim.number", "");
        if (secret == null || number.length() < 7) {
            listener.onResult("{\"resultCode\":1,\"resultMsg\":\"" + (secret == null ? "not init" : "no sim number") + "\"}");
            return;
        }
        listener.onResult("{\"resultCode\":100,\"resultMsg\":\"success\",\"seq\":\"" + System.nanoTime()
                + "\",\"resultData\":{\"accessCode\":\"cu-" + Integer.toHexString((number + secret).hashCode())
                + "\",\"fakeMobile\":\"" + number.substring(0, 3) + "****" + number.substring(number.length() - 4)
                + "\",\"exp\":" + (System.currentTimeMillis() + 180000) + ",\"operator\":3}}");
    }
}
