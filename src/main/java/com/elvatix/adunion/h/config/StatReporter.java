/*
 * Builds ad event reports and sends them as GET query strings through StatSender. Each public
 * method fixes a platform code (AdPlatform.TOUTIAO, the literal "3" or AdPlatform.GDT) and an
 * event name, then passes fields of the given AdConfig. Per-source events such as request success
 * or error, show, click and video outcomes go through sendLog to statistics/log.js, while
 * whole-request results go through sendWaterfallLog to statistics_waterfall/log.js, which carries
 * no adPositionId. Both senders read app and device fields from AdSdkConfig and Build on every
 * call and return early when EnvConfig.isTestEnv() is true.
 */
package com.elvatix.adunion.h.config;

import android.os.Build;

import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.h.platform.AdPlatform;

import lib.common.kit.util.Log2;
import lib.common.kit.util.QueryBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：此类提供数据上传的接口，只需传入参即可.内部会做处理
 *
 */
public class StatReporter{


    public static void reportToutiaoRequestSuccess(AdConfig adConfig, long last_request_time, int rewardEcpm){
        // Category 1 reports the AdConfig's own ecpm; any other category reports the caller's
        // rewardEcpm. E.g. with ecpm 120 and rewardEcpm 300, category 1 sends 120 and category 2
        // sends 300. The same rule is used by every show, click, video and per-source success
        // method below.
        if(adConfig.category == 1){
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, adConfig.ecpm);
        }else{
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportToutiaoRequestError(AdConfig adConfig, long last_request_time){
        // Request errors report ecpm 0 whatever the category; the request time is sent as
        // returnTime.
        sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_error", adConfig.category + "", adConfig.adId, 0);
    }


    public static void reportToutiaoAllRequestSuccess(AdConfig adConfig, long last_request_time, int rewardEcpm){
        Log2.debug("StatApiUtils", "statAllAdVideoLoadSuccess");
        // Whole-request success sends rewardEcpm regardless of category, unlike the per-source
        // success methods.
        sendWaterfallLog(AdPlatform.TOUTIAO, adConfig.channel, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, rewardEcpm);
    }


    public static void reportToutiaoAllRequestError(String id, long last_request_time){
        Log2.debug("StatApiUtils", "statAllAdVideoLoadSuccess");
        // With no AdConfig for a total failure, channel and category go as empty strings and the
        // caller's id fills adId.
        sendWaterfallLog(AdPlatform.TOUTIAO, "", "" + last_request_time, "req_error", "", id, 0);
    }


    /**
     * 说明：以下接口是广告播放过程中需要上报的点记
     *
     * @param adConfig
     */
    public static void reportToutiaoShow(AdConfig adConfig, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            // Playback events pass "0" as returnTime instead of a request time.
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "0", "show", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "0", "show", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportToutiaoClick(AdConfig adConfig, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "0", "click", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "0", "click", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportToutiaoVideoNotComplete(AdConfig adConfig, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            // Same category rule as show and click; only the event name tells the video outcome
            // reports apart.
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "0", "video_not_complete", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "0", "video_not_complete", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportToutiaoVideoReward(AdConfig adConfig, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "0", "video_reward", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog(AdPlatform.TOUTIAO, adConfig.channel, adConfig.adPositionId, "0", "video_reward", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportPlatform3Show(AdConfig adConfig, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            // This group reports under the literal code "3" and follows the same structure and
            // category rule as the TOUTIAO group.
            sendLog("3", adConfig.channel, adConfig.adPositionId, "0", "show", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog("3", adConfig.channel, adConfig.adPositionId, "0", "show", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportPlatform3Click(AdConfig adConfig, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            sendLog("3", adConfig.channel, adConfig.adPositionId, "0", "click", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog("3", adConfig.channel, adConfig.adPositionId, "0", "click", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportPlatform3AllRequestSuccess(AdConfig adConfig, long last_request_time, int rewardEcpm){
        sendWaterfallLog("3", adConfig.channel, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, rewardEcpm);
    }

    public static void reportPlatform3AllRequestError(String id, long last_request_time){
        // Same empty channel and category as the other total-failure reports, with ecpm 0.
        sendWaterfallLog("3", "", "" + last_request_time, "req_error", "", id, 0);
    }

    public static void reportPlatform3RequestError(AdConfig adConfig, long last_request_time){
        sendLog("3", adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_error", adConfig.category + "", adConfig.adId, 0);
    }

    public static void reportPlatform3RequestSuccess(AdConfig adConfig, long last_request_time, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            sendLog("3", adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog("3", adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportGdtShow(AdConfig adConfig, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            // Same structure as the other groups, reported under AdPlatform.GDT.
            sendLog(AdPlatform.GDT, adConfig.channel, adConfig.adPositionId, "0", "show", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog(AdPlatform.GDT, adConfig.channel, adConfig.adPositionId, "0", "show", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportGdtClick(AdConfig adConfig, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            sendLog(AdPlatform.GDT, adConfig.channel, adConfig.adPositionId, "0", "click", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog(AdPlatform.GDT, adConfig.channel, adConfig.adPositionId, "0", "click", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    public static void reportGdtAllRequestSuccess(AdConfig adConfig, long last_request_time, int rewardEcpm){
        sendWaterfallLog(AdPlatform.GDT, adConfig.channel, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, rewardEcpm);
    }

    public static void reportGdtAllRequestError(String id, long last_request_time){
        sendWaterfallLog(AdPlatform.GDT, "", "" + last_request_time, "req_error", "", id, 0);
    }

    public static void reportGdtRequestError(AdConfig adConfig, long last_request_time){
        sendLog(AdPlatform.GDT, adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_error", adConfig.category + "", adConfig.adId, 0);
    }

    public static void reportGdtRequestSuccess(AdConfig adConfig, long last_request_time, int rewardEcpm){
        if(adConfig.category == 1){
            int ecpm = adConfig.ecpm;
            sendLog(AdPlatform.GDT, adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, ecpm);
        }else{
            sendLog(AdPlatform.GDT, adConfig.channel, adConfig.adPositionId, "" + last_request_time, "req_suc", adConfig.category + "", adConfig.adId, rewardEcpm);
        }
    }

    /**
     * @param platform        广告类型
     * @param adChannelId     广告平台Id
     * @param return_time     返回时间
     * @param event           广告动作，曝光，点击等
     * @param category        广告分类
     * @param adId            adId
     * @param ecpm            ecpm
     */
    private static void sendWaterfallLog(String platform, String adChannelId, String return_time, String event, String category, String adId, int ecpm){
        // In ENV_TEST or ENV_OFFICIAL2 nothing is built or sent.
        if(EnvConfig.isTestEnv()){
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("imei", AdSdkConfig.getAppKey());
        params.put("oaid", AdSdkConfig.getChannelId());
        params.put("uid", AdSdkConfig.getChannelName());
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("deviceId", Build.MODEL);
        params.put("sdkVersion", AdSdkConfig.getSdkVersion());
        params.put("gameId", AdSdkConfig.getAppId());
        params.put("adType", platform);
        // Trigger time is in whole seconds: a currentTimeMillis of 12345 gives "12"; returnTime is
        // passed through as the caller gave it.
        params.put("triggerTime", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("returnTime", return_time);
        params.put("event", event);
        params.put("adChannelId", adChannelId);
        params.put("category", category);
        params.put("adId", adId);
        params.put("ecpm", String.valueOf(ecpm));
        // QueryBuilder turns the map into the query after "?"; the base URL follows the
        // environment at call time, unlike ConfigLoader's URLs fixed at class load.
        StatSender.sendStatRequest(EnvConfig.buildUrl("statistics_waterfall/log.js") + "?" + QueryBuilder.build(params));
    }

    /**
     * @param adType          广告类型
     * @param adChannelId     广告平台Id
     * @param adPositionId    广告位id
     * @param return_time     返回时间
     * @param event           广告动作，曝光，点击等
     * @param category        广告分类
     * @param adId            adId
     * @param ecpm            ecpm
     */
    private static void sendLog(String adType, String adChannelId, String adPositionId, String return_time, String event, String category, String adId, int ecpm){
        if(EnvConfig.isTestEnv()){
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("imei", AdSdkConfig.getAppKey());
        params.put("oaid", AdSdkConfig.getChannelId());
        params.put("uid", AdSdkConfig.getChannelName());
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("deviceId", Build.MODEL);
        params.put("sdkVersion", AdSdkConfig.getSdkVersion());
        params.put("gameId", AdSdkConfig.getAppId());
        params.put("adType", adType);
        // Only this sender includes adPositionId; otherwise its parameters match sendWaterfallLog.
        params.put("adPositionId", adPositionId);
        params.put("triggerTime", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("returnTime", return_time);
        params.put("event", event);
        params.put("adChannelId", adChannelId);
        params.put("category", category);
        params.put("adId", adId);
        params.put("ecpm", String.valueOf(ecpm));
        // StatSender only logs the result, so a failed report never reaches the ad flow.
        StatSender.sendStatRequest(EnvConfig.buildUrl("statistics/log.js") + "?" + QueryBuilder.build(params));
    }

}
