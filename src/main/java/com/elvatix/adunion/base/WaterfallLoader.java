/*
 * Base for trying ad configs one at a time. The constructor copies the list, loadAt hands one
 * config to the subclass's loadAd, and next advances the index and loads the following config.
 * Subclasses set index themselves before calling loadAt.
 */
package com.elvatix.adunion.base;

import com.elvatix.adunion.core.model.AdConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class WaterfallLoader {

    protected AdConfig currentAd;
    protected int index = 0;
    protected int size = 0;
    protected List<AdConfig> ads = new ArrayList<>();
    protected int adIndex;

    /**
     * The list is copied, so later changes to the caller's list do not affect the loader. Null or
     * empty input leaves size at 0.
     */
    public WaterfallLoader(List<AdConfig> itemList) {
        if (itemList != null && !itemList.isEmpty()) {
            ads.clear();
            ads.addAll(itemList);
            size = ads.size();
        }
    }

    protected void loadAt(int index) {
        if (hasAds()) {
            loadAd(ads.get(index));
        }
    }

    protected abstract void loadAd(AdConfig adGroupItem);

    protected boolean hasAds() {
        return ads != null && !ads.isEmpty();
    }

    protected void next() {
        index++;
        // Past the end, the index wraps to 0 without loading anything, so the chain stops. With
        // size 3, next from index 2 sets index to 0.
        if (index >= size) {
            index = 0;
        } else {
            loadAt(index);
        }
    }

    /**
     * True for the final config: with size 3, index 2 gives 2 >= 2. With size 0 it is always true.
     */
    protected boolean isLast() {
        return index >= size - 1;
    }

}
