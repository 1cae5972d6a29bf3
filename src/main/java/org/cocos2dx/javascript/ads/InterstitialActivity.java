/*
 * Loads and shows an interstitial ad through the AdManager singleton for one placement ID.
 * onShowInterstitial stores the singleton in adUnionInterstitial and starts the load with a
 * listener whose callbacks only log. loadAd then shows the placement and does nothing until
 * onShowInterstitial has stored the manager.
 */
package org.cocos2dx.javascript.ads;

import android.util.Log;

import com.elvatix.adunion.interstitial.AdManager;
import com.elvatix.adunion.listener.InterstitialAdListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;

public class InterstitialActivity {


    private static AdManager adUnionInterstitial;

    private static final String TAG = "插屏广告";

    public static void loadAd() {
        if (adUnionInterstitial != null) {
            adUnionInterstitial.show(AppConfig.IMAGE_INTERSTITIAL_POS_ID);
        }
    }

    public static void onShowInterstitial() {
        adUnionInterstitial = AdManager.getInstance();
        // Each call registers a new listener, and none of its callbacks signal the script side, so
        // the game gets no notice of a failure or a close.
        adUnionInterstitial.load(AppActivity._activity,
                AppConfig.IMAGE_INTERSTITIAL_POS_ID, new InterstitialAdListener() {
            @Override
            public void onFailed(String msg) {
                Log.e(TAG, msg);
            }

            @Override
            public void onLoaded() {
                Log.e(TAG, "Intertitial loaded and show");
            }

            @Override
            public void onClick() {
                Log.e(TAG, "Intertitial clicked");
            }

            @Override
            public void onShow() {
                Log.e(TAG, "Intertitial show");
            }

            @Override
            public void onClose() {
                Log.e(TAG, "Intertitial closed");
            }
        });
    }





}
