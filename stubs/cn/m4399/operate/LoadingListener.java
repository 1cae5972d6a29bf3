// Stand-in for China Mobile's one-key login SDK (CmUnionSdk): shown while the login runs.
package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

public interface LoadingListener {
    void onLoadingStart(Context context, JSONObject json);

    void onLoadingEnd(Context context, JSONObject json);
}
