// Stand-in for China Telecom's one-key login SDK: the JSON answer of a request.
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String json);
}
