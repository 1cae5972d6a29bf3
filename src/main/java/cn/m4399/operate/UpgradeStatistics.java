package cn.m4399.operate;

import cn.m4399.operate.util.Logger2;

/**
 * Counts the steps of an upgrade (download, apply, the external actions) in the log.
 */
public class UpgradeStatistics {
    public static void onDownload() {
        Logger2.logDebug("upgrade: download");
    }

    public static void onApply() {
        Logger2.logDebug("upgrade: apply");
    }

    public static void onAction(int action) {
        Logger2.logDebug("upgrade: action " + action);
    }

    public static void onOpenLink() {
        Logger2.logDebug("upgrade: open link");
    }
}
