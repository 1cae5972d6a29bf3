// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api); the SDK is not rebuilt.
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
    public final boolean soundEnable, landscape;

    KsVideoPlayConfig(Builder b) {
        soundEnable = b.sound;
        landscape = b.landscape;
    }

    public static class Builder {
        boolean sound, landscape;

        public Builder videoSoundEnable(boolean v) { sound = v; return this; }
        public Builder showLandscape(boolean v) { landscape = v; return this; }
        public KsVideoPlayConfig build() { return new KsVideoPlayConfig(this); }
    }
}
