/*
 * Holds the state that listeners use for statistics: whether the ad auto-refreshes, its position
 * config, and an integer count set through setEcpm. Subclasses read these fields directly.
 */
package com.elvatix.adunion.base;

import com.elvatix.adunion.core.model.AdConfig;

public class AdBase {

    protected boolean autoRefresh;
    protected AdConfig adPosition;
    protected int errorCount;

    public AdBase() {

    }

    public AdBase(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * Writes errorCount, which BannerListener passes to StatReporter.
     */
    public void setEcpm(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setAdPosition(AdConfig adPosition) {
        this.adPosition = adPosition;
    }
}
