// Stand-in for the GDT ad SDK's entry (com.qq.e.comm.managers.GDTAdSdk): start succeeds once an
// app id has been given. The SDK is not rebuilt.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GDTAdSdk {
    private static String appId;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(final OnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.isEmpty()) listener.onStartFailed(new IllegalStateException("no app id"));
            else listener.onStartSuccess();
        });
    }

    /** The price this platform bids for a slot: the number its id ends with (up to 3 digits). */
    public static int priceOf(String slotId) {
        String digits = slotId == null ? "" : slotId.replaceAll("^.*?(\\d{0,3})$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
