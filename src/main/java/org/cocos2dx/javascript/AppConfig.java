package org.cocos2dx.javascript;

/**
 * The game's keys: the operate SDK's game key and the ad SDK's position ids.
 */
public class AppConfig {
    public static final String APP_ID = "139273";
    public static final String BANNER_POS_ID = "banner_main";
    public static final String IMAGE_INTERSTITIAL_POS_ID = "interstitial_main";
    public static final String REWARD_VIDEO_POS_ID = "reward_video_main";
}
