/*
 * Contract for switching an ad network's personalized ads on or off.
 */
package com.elvatix.adunion.core.personalize.api;

/**
 * Description: 处理个性化设置
 */
public interface PersonalAdsSetter {

    void setPersonalAdsAllowed(boolean allowed);
}
