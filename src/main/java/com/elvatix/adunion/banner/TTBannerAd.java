/*
 * Banner ad backed by the TTAdNative express banner API. doLoad creates a TTAdNative for the
 * activity and requests one express banner for the stored unit. The first returned ad gets
 * interaction and dislike listeners, plus a download listener for download-type ads, and is then
 * rendered. Only a successful render sets the view and tells handler that the ad loaded, so a
 * request that returns ads can still fail at render time. getEcpm always gives 0, and the bidding
 * outcome methods do nothing.
 */
package com.elvatix.adunion.banner;

import android.app.Activity;
import android.view.View;

import lib.common.kit.util.Log2;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.message.AdMessages;

import java.util.List;

public class TTBannerAd extends AbstractBannerAd {

  private static final String TAG = "b$d";

  /**
   * Created again on every doLoad.
   */
  private TTAdNative adNative = null;
  /**
   * The express ad in use; a newer load result destroys it before replacing it.
   */
  private TTNativeExpressAd expressAd;
  private View adView;

  private void initAdNative(Activity activity) {
    adNative = TTAdSdk.getAdManager().createAdNative(activity);
    requestBannerAd(adInfo, activity);

  }

  /**
   * No notice is sent to the SDK on a win or a loss.
   */
  @Override
  public void biddingSuccess(int lastBiddingEcpm, int dymCallBackRank, String dynCallBackUrl) {
  }

  @Override
  public View getView() {
    return adView;
  }

  @Override
  public void biddingFail(AdStatus adStatus) {

  }

  /**
   * In BannerLoader a bidding-type (type 2) ad of this class therefore ranks at ecpm 0, while
   * other types rank by their configured defaultEcpm.
   */
  @Override
  public int getEcpm() {
    return 0;
  }

  @Override
  protected String getTag() {
    return "com.bytedance.sdk.openadsdk.TTAdNative";
  }

  @Override
  protected void doLoad() {
    initAdNative(activity);
  }

  private void requestBannerAd(final AdConfig config, final Activity activity) {
    Log2.print(TAG, "load unityId = " + config.unitId);

    // Both accepted sizes keep the same 6.4:1 ratio: 320 by 50 for the express view and 640 by 100
    // for images.
    AdSlot adSlot = new AdSlot.Builder()
        .setCodeId(config.unitId)
        .setSupportDeepLink(true)
        .setAdCount(1)
        .setExpressViewAcceptedSize(320, 50)
        .setImageAcceptedSize(640, 100)
        .build();

    adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

      @Override
      public void onError(int code, String message) {
        // Duration counts from the timestamp set when initialization finished.
        long duration = System.currentTimeMillis() - intervalMillis;
        StatReporter.reportGdtRequestError(config, duration);
        String msg = AdMessages.loadFailedMessage("Banner", code, message);
        Log2.print(TAG, msg);
        handler.onError(msg);
      }

      @Override
      public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        // An empty result is reported to handler as a load failure.
        if (ads == null || ads.size() == 0) {
          String msg = "Banner load failed: empty ad list";
          Log2.print(TAG, msg);
          handler.onError(msg);
          return;
        }
        if (expressAd != null) {
          expressAd.destroy();
        }
        expressAd = ads.get(0);
        // 30 * 1000 gives a 30000 ms slide interval.
        expressAd.setSlideIntervalTime(30 * 1000);
        bindExpressAd(activity, expressAd);
        // Listeners are bound before render so that the render outcome reaches onRenderSuccess or
        // onRenderFail.
        expressAd.render();
      }
    });
  }

  private void bindExpressAd(Activity activity, TTNativeExpressAd ad) {
    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
      @Override
      public void onAdClicked(View view, int type) {
        handler.onClick();
      }

      @Override
      public void onAdShow(View view, int type) {
        handler.onShow();
      }

      @Override
      public void onRenderFail(View view, String msg, int code) {
        long duration = System.currentTimeMillis() - intervalMillis;
        StatReporter.reportGdtRequestError(adInfo, duration);
        msg = AdMessages.loadFailedMessage("Banner", code, msg);
        Log2.print(TAG, msg);
        handler.onError(msg);
      }

      @Override
      public void onRenderSuccess(View view, float width, float height) {
        // Stored before handler is notified, so getView returns this view to whoever receives
        // onLoaded.
        adView = view;
        long duration = System.currentTimeMillis() - intervalMillis;
        StatReporter.reportGdtRequestSuccess(adInfo, duration, getEcpm());
        // The price rule matches GdtBannerAd: type 1 reports defaultEcpm, and the others report
        // getEcpm, which is 0 here.
        if (adInfo.type == 1) {
          handler.setEcpm(adInfo.defaultEcpm);
        } else {
          handler.setEcpm(getEcpm());
        }
        handler.onLoaded(view);
      }
    });
    bindDislike(activity, ad);
    // only download-type ads get a download listener
    if (ad.getInteractionType() != 4) {
      return;
    }
    // Download progress callbacks are accepted and ignored.
    ad.setDownloadListener(new TTAppDownloadListener() {
      @Override
      public void onIdle() {
      }

      @Override
      public void onDownloadActive(long totalBytes, long currBytes, String fileName,
          String appName) {
      }

      @Override
      public void onDownloadPaused(long totalBytes, long currBytes, String fileName,
          String appName) {
      }

      @Override
      public void onDownloadFailed(long totalBytes, long currBytes, String fileName,
          String appName) {
      }

      @Override
      public void onDownloadFinished(long totalBytes, String fileName, String appName) {
      }

      @Override
      public void onInstalled(String fileName, String appName) {
      }
    });
  }

  private void bindDislike(final Activity activity, TTNativeExpressAd ad) {
    ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
      @Override
      public void onSelected(int position, String value, boolean enforce) {
        handler.onClose();
      }

      @Override
      public void onShow() {
      }

      @Override
      public void onCancel() {
      }
    });
  }
}
