/*
 * Banner ad backed by UnifiedBannerView, which this class also listens to. doLoad builds a fresh
 * view for the stored unit and starts its request. The view's callbacks are forwarded to handler
 * as load, error, show, click and close events, and request timing is reported to StatReporter.
 * getEcpm reads the view's price, and for ads whose bid type is not 1 the bidding outcome methods
 * pass the result of BannerLoader's selection back to the view.
 */
package com.elvatix.adunion.banner;

import android.view.View;
import android.view.ViewGroup;

import lib.common.kit.util.Log2;
import lib.common.kit.util.MainThread;

import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.message.AdMessages;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class GdtBannerAd extends AbstractBannerAd implements UnifiedBannerADListener {

  private static final String TAG = "b$c";

  private UnifiedBannerView bannerView = null;

  /**
   * Builds a new view on every call. A previous view is destroyed first, and detached if it is
   * still attached.
   */
  private UnifiedBannerView createBannerView() {
    if (bannerView != null) {
      if (bannerView.getParent() != null) {
        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
      }
      bannerView.destroy();
    }
    Log2.print(TAG, "load unityId = " + adInfo.unitId);

    bannerView = new UnifiedBannerView(activity, adInfo.unitId, this);
    bannerView.setRefresh(0);
    return bannerView;
  }

  @Override
  public void biddingSuccess(int lastBiddingEcpm, int dymCallBackRank, String dynCallBackUrl) {
    // type 1 ads are not bidding ads and get no notification
    if (getBidType() != 1) {
      if (bannerView != null) {
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("expectCostPrice", lastBiddingEcpm);
        mapParams.put("highestLossPrice", dymCallBackRank);
        bannerView.sendWinNotification(mapParams);//传入优量汇bidding上报的参数
      }
    }
  }

  @Override
  public View getView() {
    return bannerView;
  }


  @Override
  public void biddingFail(AdStatus adStatus) {
    if (getBidType() != 1) {
      if (bannerView != null) {
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("winPrice", adStatus.winPrice);
        // lossReason is 1 when this view reported a positive ecpm and 2 otherwise;
        // adStatus.lossReason is not read.
        mapParams.put("lossReason", getEcpm() > 0 ? 1 : 2);
        mapParams.put("adnId", 2);
        bannerView.sendLossNotification(mapParams);//传入优量汇bidding上报的参数
      }
    }
  }

  @Override
  public int getEcpm() {
    // Gives 0 before the first doLoad.
    return bannerView != null ? bannerView.getECPM() : 0;
  }

  @Override
  protected String getTag() {
    return "com.qq.e.ads.banner2.UnifiedBannerView";
  }

  @Override
  protected void doLoad() {
    createBannerView().loadAD();
  }

  @Override
  public void onADClicked() {
    handler.onClick();
  }

  @Override
  public void onADClosed() {
    handler.onClose();
  }

  @Override
  public void onADExposure() {
    handler.onShow();
    Log2.print(TAG, "onADExposure");
  }

  /**
   * Leaving the app is reported to the caller as a click.
   */
  @Override
  public void onADLeftApplication() {
    handler.onClick();
  }

  @Override
  public void onADReceive() {
    // Result handling is posted to the main thread, and handler receives onLoaded there.
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        long duration = System.currentTimeMillis() - intervalMillis;
        StatReporter.reportGdtRequestSuccess(adInfo, duration, getEcpm());
        // Type 1 ads report their configured defaultEcpm; others report the price the view
        // returned.
        if (adInfo.type == 1) {
          handler.setEcpm(adInfo.defaultEcpm);
        } else {
          handler.setEcpm(getEcpm());
        }
        handler.onLoaded(bannerView);
      }
    });
  }

  @Override
  public void onNoAD(AdError adError) {
    long duration = System.currentTimeMillis() - intervalMillis;
    StatReporter.reportGdtRequestError(adInfo, duration);
    // A null error still records the failed request, but handler is not told.
    if (adError == null) {
      return;
    }
    String msg = AdMessages
        .loadFailedMessage("Banner", adError.getErrorCode(), adError.getErrorMsg());
    Log2.print(TAG, msg);
    handler.onError(msg);
  }
}
