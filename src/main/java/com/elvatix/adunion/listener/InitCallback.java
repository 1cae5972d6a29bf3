package com.elvatix.adunion.listener;

/** Result of loading the SDK's configuration. */
public interface InitCallback {
    void onSuccess();

    void onFailed(String message);
}
