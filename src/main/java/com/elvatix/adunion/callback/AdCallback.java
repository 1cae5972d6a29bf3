/*
 * Two-outcome load callback with no arguments: one method for success, one for failure.
 */
package com.elvatix.adunion.callback;

public interface AdCallback {

  void onLoaded();

  void onFailed();
}
