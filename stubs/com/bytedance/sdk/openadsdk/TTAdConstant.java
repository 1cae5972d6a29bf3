// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk); the SDK is not rebuilt.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public enum RitScenes { GAME_GIFT_BONUS }
}
