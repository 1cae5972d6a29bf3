package org.cocos2dx.javascript.ads;

import android.util.Log;

import com.elvatix.adunion.b_2;
import com.elvatix.adunion.i.d;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;

public class InterstitialActivity {


    private static b_2 adUnionInterstitial;

    private static final String TAG = "插屏广告";

    /**
     * Does nothing until onShowInterstitial has created adUnionInterstitial.
     */
    public static void loadAd() {
        if (adUnionInterstitial != null) {
            adUnionInterstitial.c();
        }
    }

    /**
     * Replaces adUnionInterstitial on each call. The callbacks only log under TAG, and errors log
     * the message passed in.
     */
    public static void onShowInterstitial() {
        adUnionInterstitial = new b_2(AppActivity._activity,
                AppConfig.IMAGE_INTERSTITIAL_POS_ID, new d() {
            @Override
            public void m(String msg) {
                Log.e(TAG, msg);
            }

            @Override
            public void l() {
                Log.e(TAG, "Intertitial loaded and show");
            }

            @Override
            public void e() {
                Log.e(TAG, "Intertitial clicked");
            }

            @Override
            public void d() {
                Log.e(TAG, "Intertitial show");
            }

            @Override
            public void k() {
                Log.e(TAG, "Intertitial closed");
            }
        });
    }





}
