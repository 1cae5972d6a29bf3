/*
 * Callback contract that receives a Context and a PublicEvent for an action.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.main.PublicEvent;

public interface ActionListener {

    void onAction(Context context, PublicEvent event);
}
