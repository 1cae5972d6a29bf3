/*
 * Loads rewarded video ads and reports their outcome to the game's JavaScript. loadAd runs on the
 * UI thread, keeps the RewardVideoAdManager singleton in videoAd and starts a load for one
 * placement. Errors and completed views are passed on by evaluating script calls on the GL thread.
 * showAd plays the placement only once the manager reports it ready, so it relies on loadAd having
 * stored videoAd first.
 */
package org.cocos2dx.javascript.ads;

import android.util.Log;

import com.elvatix.adunion.listener.AdCallback;
import com.elvatix.adunion.rewardvideo.RewardVideoAdManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class RewardVideoActivity {
    private static RewardVideoAdManager videoAd;
    private static boolean isLoadAndShow;

    private static final String TAG = "激励视频广告";

    public static void loadAd() {
        AppActivity._activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                isLoadAndShow = true;
                videoAd = RewardVideoAdManager.getInstance();
                videoAd.loadAd(AppActivity._activity, AppConfig.REWARD_VIDEO_POS_ID, 2,
                        new AdCallback() {
                            @Override
                            public void onLoaded() {
                                Log.e(TAG, "VideoAd loaded");
                            }

                            @Override
                            public void onShow() {

                            }

                            @Override
                            public void onError(String msg) {
                                Log.e(TAG, msg);
                                // evalString is run on the GL thread, the thread that drives the
                                // game's script engine, rather than on whichever thread delivered
                                // this callback.
                                AppActivity._activity.runOnGLThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        Cocos2dxJavascriptJavaBridge.evalString( "window.FMJava.listener_Video_Error();" );
                                    }
                                } );
                            }

                            @Override
                            public void onClick() {
                                Log.e(TAG, "VideoAd clicked");
                            }

                            @Override
                            public void onVideoAdComplete() {
                                Log.e(TAG, "VideoAd complete");
                                AppActivity._activity.runOnGLThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        // This is the only callback that tells the script the
                                        // video finished, so any reward depends on it; onClose
                                        // alone sends nothing to the script.
                                        Cocos2dxJavascriptJavaBridge.evalString( "window.FMJava.listener_Video_finish();" );
                                    }
                                } );
                            }

                            @Override
                            public void onClose() {
                                Log.e(TAG, "VideoAd closed");
                            }
                        });
            }
        } );
    }

    public static void showAd() {
        // If the ad is not ready yet, the call does nothing and the script hears nothing back.
        if (videoAd.isAdReady(AppConfig.REWARD_VIDEO_POS_ID)) {
            videoAd.showAd(AppActivity._activity, AppConfig.REWARD_VIDEO_POS_ID);
        }
    }

}
