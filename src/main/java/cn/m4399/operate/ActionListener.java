package cn.m4399.operate;

import android.content.Context;

/**
 * Receives an SdkEvent along with the Context it is delivered in.
 */
public interface ActionListener {

    void onAction(Context context, SdkEvent event);
}
