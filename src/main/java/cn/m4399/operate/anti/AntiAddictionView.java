/*
 * Contract between the anti-addiction logic and its UI. It has one method for each popup kind,
 * each taking its data and a params map. It also has status hooks for blocked dialogs, forced
 * popups, enabling, restriction, interval changes, finished checks, request start and a duration
 * query.
 */
package cn.m4399.operate.anti;

import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.StartNoticeInfo;
import cn.m4399.operate.TextPopup;
import cn.m4399.operate.WebPopup;
import cn.m4399.operate.faceverify.FaceVerifyData;

import java.util.Map;

interface AntiAddictionView {

    void showOfflinePopup(StartNoticeInfo noticeInfo, Map<String, Object> bbsInfo,
                    PopupConfig.CountdownConfig config, int popupType);

    /**
     * This PopupInfo is the faceverify type, not the cn.m4399.operate.PopupInfo that
     * showImagePopup takes.
     */
    void showSecondWidget(cn.m4399.operate.faceverify.PopupInfo text, Map<String, Object> params);

    void showTextPopup(TextPopup text, Map<String, Object> params);

    void showPopup(StartNoticeInfo noticeInfo, Map<String, Object> params);

    void showHint(Map<String, Object> params);

    void showWebPopup(WebPopup popupConfig, Map<String, Object> params);

    void showImagePopup(PopupInfo item, Map<String, Object> params);

    void showActionPopup(NoticeInfo noticeInfo, Map<String, Object> params);

    void showWidget(FaceVerifyData payStatus, Map<String, Object> params);

    boolean isDialogBlocked();

    void prepareForcedPopup();

    void setEnabled(boolean enabled);

    void onRestricted();

    void onIntervalChanged();

    void onCheckFinished();

    void onRequestStart(boolean loading);

    int getDuration();
}
