// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api); the SDK is not rebuilt.
package com.kwad.sdk.api.model;

public class AdExposureFailedReason {
    public int winEcpm;
    public int adnType;
    public String adnName;

    @Override
    public String toString() {
        return "{winEcpm=" + winEcpm + ", adnType=" + adnType + ", adnName=" + adnName + "}";
    }
}
