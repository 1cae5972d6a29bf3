/*
 * No-op status listener, so subclasses override only the callbacks they need.
 */
package cn.m4399.operate;

public abstract class BaseListener implements SdkHolder.StatusListener {
    @Override
    public void onToggled(boolean visible) {
    }

    @Override
    public void onStateChanged(boolean visible, StatusInfo status) {
    }
}
