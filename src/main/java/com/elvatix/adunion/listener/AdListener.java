/*
 * Banner callbacks, where onLoaded also hands over the banner's view.
 */
package com.elvatix.adunion.listener;

import android.view.View;

/** Banner events. */
public interface AdListener {
    void onLoaded(View view);

    void onShow();

    void onError(String message);

    void onClick();

    void onClose();
}
