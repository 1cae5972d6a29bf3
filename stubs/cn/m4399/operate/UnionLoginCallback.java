// Stand-in for China Mobile's one-key login SDK (CmUnionSdk): answer of a pre-login or login.
package cn.m4399.operate;

import org.json.JSONObject;

public interface UnionLoginCallback {
    void onResult(int actionResult, JSONObject json);
}
