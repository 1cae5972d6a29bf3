// Stand-in for China Mobile's one-key login SDK (CmUnionSdk): events of its auth activity.
package cn.m4399.operate;

import org.json.JSONObject;

public interface ActivityResultListener {
    void onResult(String code, JSONObject data);
}
