/*
 * Defines the string codes of the supported ad platforms. getPlatformName maps a code to a label
 * and gives "other" for an unknown code or null, since equals is called on the constant.
 * getPlatformCodes builds a fresh array on each call, in the order AdDataCache.parsePlatforms
 * reads them.
 */
package com.elvatix.adunion.h.platform;

/**
 *
 * 广告平台
 */
public final class AdPlatform{

    /**
     * 优 量 汇
     */
    public static final String GDT = "1";
    /**
     * 穿 山 甲
     */
    public static final String TOUTIAO = "5";
    /**
     * 快    手
     */
    public static final String KUAISHOU = "6";

    /**
     * 百    度
     */
    public static final String BAIDU = "7";


    public static final String getPlatformName(String platform){
        String name;
        if(GDT.equals(platform)){
            name = "GDT";
        }else if(TOUTIAO.equals(platform)){
            name = "TOUTIAO";
        }else if(KUAISHOU.equals(platform)){
            name = "KUAISHOU";
        }else if(BAIDU.equals(platform)){
            name = "BAIDU";
        }else{
            name = "other";
        }
        return name;
    }

    public static final String[] getPlatformCodes(){
        return new String[]{
                GDT,//优量汇
                TOUTIAO,//穿山甲
                KUAISHOU,//快手
                BAIDU//百度
        };
    }

}
