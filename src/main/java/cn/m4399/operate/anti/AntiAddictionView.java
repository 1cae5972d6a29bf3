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

    void showDialog(StartNoticeInfo noticeInfo, Map<String, Object> bbsInfo,
                    PopupConfig.CountdownConfig config, int popupType);

    void showProductInfo(cn.m4399.operate.faceverify.PopupInfo text, Map<String, Object> params);

    void showPayment(TextPopup text, Map<String, Object> params);

    void showSummary(StartNoticeInfo noticeInfo, Map<String, Object> params);

    void showHint(Map<String, Object> params);

    void showBanner(WebPopup popupConfig, Map<String, Object> params);

    void showNotice(PopupInfo item, Map<String, Object> params);

    void showToast(NoticeInfo noticeInfo, Map<String, Object> params);

    void showOrder(FaceVerifyData payStatus, Map<String, Object> params);

    boolean isActive();

    void dismissView();

    void setEnabled(boolean enabled);

    void showError();

    void showLoading();

    void hideContent();

    void setLoading(boolean loading);

    int getState();
}
