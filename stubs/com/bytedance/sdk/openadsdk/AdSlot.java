// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk); the SDK is not rebuilt.
package com.bytedance.sdk.openadsdk;

/**
 * Only the code id and ad count are kept here. The size, deep link, load type and user id setters
 * are ignored.
 */
public class AdSlot {
    public final String codeId;
    public final int adCount;

    AdSlot(Builder b) {
        codeId = b.codeId;
        adCount = b.adCount;
    }

    public static class Builder {
        String codeId;
        int adCount = 1;

        public Builder setCodeId(String v) { codeId = v; return this; }
        public Builder setSupportDeepLink(boolean v) { return this; }
        public Builder setAdCount(int v) { adCount = v; return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { return this; }
        public Builder setImageAcceptedSize(int w, int h) { return this; }
        public Builder setAdLoadType(TTAdLoadType v) { return this; }
        public Builder setUserID(String v) { return this; }
        public AdSlot build() { return new AdSlot(this); }
    }
}
