/*
 * Contract for per-channel SDK starters. Callers set the callback before calling init, because
 * init reports its outcome only to the callback held at that time.
 */
package com.elvatix.adunion.init;

import android.content.Context;

import com.elvatix.adunion.callback.AdCallback;
import com.elvatix.adunion.core.model.PlatformData;

public interface SdkInitializer {

    void setCallback(AdCallback callback);

    void init(Context context, PlatformData platformData);
}
