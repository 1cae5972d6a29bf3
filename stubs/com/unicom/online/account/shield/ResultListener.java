// Stand-in for China Unicom's one-key login SDK: the JSON answer of a request.
package com.unicom.online.account.shield;

public interface ResultListener {
    void onResult(String json);
}
