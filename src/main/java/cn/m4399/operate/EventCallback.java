/*
 * Receives one event as category and action strings plus JSON data.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface EventCallback {
    void onEvent(String category, String action, JSONObject data);
}
