/*
 * Sends a stat URL as a GET through the shared HttpClient and only logs the outcome under the
 * "STAT" tag; nothing is returned to the caller and failures are not retried.
 */
package com.elvatix.adunion.h.config;

import lib.common.kit.net.HttpClient;
import lib.common.kit.net.RequestCallback;
import lib.common.kit.net.error.RequestError;
import lib.common.kit.util.Log2;

/**
 * 说明: 此类提供接口, 只管发送
 *
 */
public class StatSender{

    public static void sendStatRequest(String url){
        HttpClient.getInstance().get(url, new RequestCallback<String>(){
            @Override
            public void onError(RequestError error){
                Log2.e("STAT", error.getMessage());
            }

            @Override
            public void onSuccess(String response){
                Log2.e("STAT", response);
            }
        });
    }

}
