/*
 * Shows a banner ad in a container view of AppActivity and hides it again. onShowBanner gets the
 * BannerManager singleton, registers a listener and asks for a show. When onLoaded fires, the
 * banner view is detached from any old parent, kept in adView and placed in the container held in
 * flContainer. Closing the ad calls loadAd, which shows the same placement again on the UI thread,
 * and hideBanner removes the view and clears adView. All of this state is static, so one banner is
 * tracked for the whole process.
 */
package org.cocos2dx.javascript.ads;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvatix.adunion.banner.BannerManager;
import com.elvatix.adunion.listener.AdListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;

/**
 * 管理 banner广告
 */

public class Banner_Activity {

    private static View adView;
    private static BannerManager adUnionBanner;
    private static RelativeLayout flContainer;
    public static int periodTimer = 30;

    private static final String TAG = "banner广告";


    public static void hideBanner() {
        AppActivity._activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // The null check makes repeated hides harmless, and flContainer was assigned in
                // the same onLoaded call that set adView.
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                    flContainer.removeView(adView);
                    flContainer.setVisibility(View.GONE);
                    adView = null;
                }
            }
        } );
    }

    public static void loadAd() {
        AppActivity._activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (adUnionBanner != null) {
                    adUnionBanner.show(AppActivity._activity, AppConfig.BANNER_POS_ID);
                }
            }
        } );
    }

    public static void onShowBanner() {

        adUnionBanner = BannerManager.getInstance();
        adUnionBanner.load(AppConfig.BANNER_POS_ID,
                new AdListener() {
                    @Override
                    public void onLoaded(View bannerView) {
                        View view = bannerView;
                        // An Android view can have only one parent, so it must leave its old one
                        // before the addView below or addView throws IllegalStateException.
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        adView = view;
                        // banner_view container
                        flContainer = AppActivity._activity.findViewById(2131230821);
                        flContainer.removeAllViews();
                        flContainer.addView(adView);
                        flContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onShow() {
                        Log.i("AD_DEMO", "广告展示");
                    }

                    @Override
                    public void onError(String message) {
                        Log.i("AD_DEMO", "加载失败");
                    }

                    @Override
                    public void onClose() {
                        Log.i("AD_DEMO", "广告被关闭");
                        // After each close the same placement is shown again, so a closed banner
                        // is replaced rather than left empty.
                        loadAd();
                    }

                    @Override
                    public void onClick() {
                        Log.i("AD_DEMO", "广告被点击");
                    }
                });
        adUnionBanner.show(AppActivity._activity, AppConfig.BANNER_POS_ID);
    }

    /**
     * Re-attaches the last loaded banner without a new load; it is not wrapped in runOnUiThread,
     * so it touches views on the caller's thread.
     */
    protected static void showAd() {
        flContainer.removeAllViews();
        if (adView != null) {
            flContainer.addView(adView);
            flContainer.setVisibility( View.VISIBLE );
        }

    }
}
