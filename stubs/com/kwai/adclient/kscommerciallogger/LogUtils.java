// Stand-in for the Kuaishou commercial logger's checks (com.kwai.adclient.kscommerciallogger.LogUtils); not rebuilt.
package com.kwai.adclient.kscommerciallogger;

import android.util.Log;

final class LogUtils {
    static void inspect(Object value) {
        if (value == null) {
            Log.w("CommercialLogger", "empty event part");
        }
    }
}
