/*
 * Holds the ad configuration parsed from the server response in static concurrent maps and mirrors
 * each ad position into AdPositionStore. ConfigLoader calls parseData, which first wipes memory
 * and the stored copies, then fills platform credentials from "channels" and ad positions from
 * "adInfo". Each ad unit becomes an AdPositionMeta carrying its waterfall and competitive AdConfig
 * lists. getAdPosition reads memory first and falls back to the stored copy under the same key, so
 * positions saved by an earlier parse can still be served while memory is empty.
 */
package com.elvatix.adunion.h.config;

import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.h.platform.AdPlatform;
import com.elvatix.adunion.h.platform.AdPositionNames;

import lib.common.kit.util.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告配置数据缓存
 */
class AdDataCache{

    /**
     * key: 广告类型_广告单元id
     */
    private static Map<String, AdPositionMeta> positionsByKey = new ConcurrentHashMap<>();//保存转换之后的数据

    /**
     * key: 广告单元id
     */
    private static Map<String, AdPositionMeta> positionsByChannel = new ConcurrentHashMap<>();

    /**
     * key: 广告平台对应的平台信息
     */
    private static Map<String, PlatformData> platformsByName = new ConcurrentHashMap<>();//保存转换之后的数据

    /**
     * 内存中没有时从本地存储读取
     */
    public static AdPositionMeta getAdPosition(String adControllerName, String adUnitId){
        // Same key format that parseAdInfo writes, e.g. ("video", "u1") gives "video_u1", so both
        // memory and the store are looked up with the key they were saved under.
        String key = buildKey(adControllerName, adUnitId);
        AdPositionMeta adPositionMeta = positionsByKey.get(key);
        // Returns null when neither memory nor the store holds the key.
        return adPositionMeta == null ?
               AdPositionStore.getPosition(key) : adPositionMeta;
    }


    public static PlatformData getPlatform(String platform){
        // Only platforms parsed from the last "channels" object are present, so this returns null
        // for any other code or before parseData has run.
        return platformsByName.get(platform);
    }


    /**
     * 解析SDK配置
     */
    private static List<AdConfig> parseChannels(String adUnitId, JSONArray channelJsonArray){
        // A missing "competitive" or "waterfall" array yields an empty list rather than null, so
        // AdPositionMeta always receives a list.
        if(channelJsonArray == null){
            return new ArrayList<>();
        }
        int channelCount = channelJsonArray.length();
        List<AdConfig> channelDataList = new ArrayList<>();
        for(int cind = 0; cind < channelCount; cind++){
            JSONObject channelJson = channelJsonArray.optJSONObject(cind);
            Log2.debug("apiservice", String.format("channelJson = auPosId =%s, platform = %s, position= %s, limitTime = %d, category = %d, ecpm = %d", adUnitId,
                                               channelJson.opt("channel"),
                                               channelJson.opt("channelPosId"),
                                               channelJson.optLong("timeLimit"),
                                               channelJson.optInt("category"),
                                               channelJson.optInt("ecpm")
                                              ));
            // Absent fields take org.json defaults: "" for the strings and 0 for category, ecpm
            // and timeLimit; the ad unit key from adInfo is passed to every AdConfig in the list.
            String platform = channelJson.optString("channel");
            String pid = channelJson.optString("channelPosId");
            String unionPosId = channelJson.optString("channelPlacementId");
            int category = channelJson.optInt("category");
            int ecpm = channelJson.optInt("ecpm");
            long limitTime = channelJson.optLong("timeLimit");
            channelDataList.add(new AdConfig(platform, pid, adUnitId, unionPosId, limitTime, category, ecpm));
        }
        return channelDataList;
    }

    private static void clearCache(){
        // The stored copies are wiped together with memory, so a position missing from the new
        // response is not served later through the stored fallback.
        AdPositionStore.clearPositions();
        positionsByKey.clear();
        positionsByChannel.clear();
        platformsByName.clear();
    }

    private static void parseAdInfo(String adControllerName, JSONObject adInfoJson){
        JSONObject adUnitInfoJson = adInfoJson.optJSONObject(adControllerName);
        if(adUnitInfoJson == null){
            return;
        }
        // Each key under the ad-type object is an ad unit id; entries whose value is not a JSON
        // object are skipped.
        Iterator<String> keyIterator = adUnitInfoJson.keys();
        while(keyIterator.hasNext()){
            String adUnitKey = String.valueOf(keyIterator.next());
            JSONObject adUnitJson = adUnitInfoJson.optJSONObject(adUnitKey);
            if(adUnitJson == null){
                continue;
            }
            List<AdConfig> competitivePlatforms = parseChannels(adUnitKey, adUnitJson.optJSONArray("competitive"));
            List<AdConfig> waterfallPlatforms = parseChannels(adUnitKey, adUnitJson.optJSONArray("waterfall"));
            String key = buildKey(adControllerName, adUnitKey);
            AdPositionMeta temp = new AdPositionMeta(adUnitKey, waterfallPlatforms, competitivePlatforms);
            positionsByKey.put(key, temp);
            // Keyed by unit id alone, so when two ad types list the same unit id, the type parsed
            // later in AdPositionNames order replaces the earlier entry here.
            positionsByChannel.put(adUnitKey, temp);
            AdPositionStore.savePosition(key, temp);//存起来了
        }
    }

    /**
     * 生成key
     */
    private static String buildKey(String adControllerName, String adUnitId){
        return adControllerName + "_" + adUnitId;
    }

    /**
     * 解析接口返回的配置数据
     */
    protected static void parseData(JSONObject dataJson){
        Log2.debug("parseJson parse data start ");
        // Clearing first makes each parse a full replacement; platforms are parsed before
        // positions, and either section may be missing without failing the parse.
        clearCache();
        JSONObject channelJson = dataJson.optJSONObject("channels");//channels
        parsePlatforms(channelJson);

        JSONObject adInfoJson = dataJson.optJSONObject("adInfo");
        parseAdInfos(adInfoJson);
        Log2.debug("parseJson parse data end ");
    }

    private static void parsePlatforms(JSONObject channelJson){
        if(channelJson == null){
            return;
        }
        // Only these codes are read; other keys in "channels" are ignored, and a listed code
        // without an object is skipped.
        String[] platforms = AdPlatform.getPlatformCodes();//只处理这4个平台
        for(String platform : platforms){
            JSONObject platformJson = channelJson.optJSONObject(platform);
            if(platformJson == null){
                continue;
            }

            String channelAppId = platformJson.optString("channelAppId");
            String channelSecret = platformJson.optString("channelSecret");
            PlatformData temp = new PlatformData(platform, channelAppId, channelSecret);
            platformsByName.put(platform, temp);
            Log2.debug("apiservice", "platformData=" + temp.toString());
        }
    }


    private static final void parseAdInfos(JSONObject adInfoJson){
        if(adInfoJson == null){
            return;
        }
        // Only ad types returned by AdPositionNames are parsed; a type absent from adInfo is
        // skipped inside parseAdInfo.
        String[] adTypes = AdPositionNames.getPositionNames();
        for(String adType : adTypes){
            parseAdInfo(adType, adInfoJson);
        }
    }
}
