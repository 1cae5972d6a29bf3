/*
 * Parses a server response that describes which popups to show. Basic fields come first. Each
 * pop_config entry then fills a typed field chosen by its type, the countdown array builds notices
 * keyed by moment, and an offline object of type 1 fills offlinePopup. other_popups entries are
 * stored under their JSON keys, after which popup, actionPopup and textPopup are added under their
 * own ids when those ids are free. A later pop_config entry of the same type replaces an earlier
 * one.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.faceverify.FaceVerifyData;
import cn.m4399.operate.faceverify.PopupDetail;
import cn.m4399.operate.support.network.ResponseParser;

public class PopupConfig implements ResponseParser {

    public CountdownConfig countdown;
    public NoticeInfo actionPopup;
    public StartNoticeInfo offlinePopup;
    public StartNoticeInfo popup;

    public TextPopup textPopup;

    public WebPopup webPopup;

    public Map<String, Object> otherPopups;

    public int interval;

    public boolean verified;

    public String token;

    public int timeRemaining;

    public PopupInfo imagePopup;

    public cn.m4399.operate.faceverify.PopupInfo widgetSecond;

    public FaceVerifyData widget;

    /**
     * Success depends only on the integer argument being 200; the body is not inspected.
     */
    @Override
    public boolean isSuccess(int i, JSONObject result) {
        return i == 200;
    }

    @Override
    public void parse(JSONObject result) {
        token = result.optString("token");
        interval = result.optInt("interval");
        timeRemaining = result.optInt("time_remaining");
        // Both statuses must be 1; a missing field counts as 0, which makes verified false.
        verified = result.optInt("verify_status", 0) == 1
                && result.optInt("idcard_status", 0) == 1;

        JSONArray popupArray = result.optJSONArray("pop_config");
        if (popupArray != null && popupArray.length() > 0) {
            // Null entries are skipped, and types outside 1 to 7 are ignored.
            for (int i = 0, j = popupArray.length(); i < j; i++) {
                JSONObject popupObject = popupArray.optJSONObject(i);
                if (popupObject == null) {
                    continue;
                }

                int type = popupObject.optInt("type");
                if (type == 1) {
                    popup = new StartNoticeInfo();
                    popup.parse(popupObject);
                } else if (type == 2) {
                    actionPopup = new NoticeInfo();
                    actionPopup.fromJson(popupObject);
                } else if (type == 3) {
                    textPopup = new TextPopup();
                    textPopup.parse(popupObject);
                } else if (type == 4) {
                    webPopup = new WebPopup();
                    webPopup.parse(popupObject);
                } else if (type == 5) {
                    imagePopup = new PopupInfo();
                    imagePopup.parse(popupObject);
                } else if (type == 6) {
                    // Type 6 goes into widgetSecond, which is typed as the faceverify PopupInfo,
                    // while type 5 uses the PopupInfo of this package.
                    widgetSecond = new FaceVerifyResult.PopupInfo();
                    widgetSecond.parseJson(popupObject);
                } else if (type == 7) {
                    widget = new FaceVerifyData();
                    widget.parseJson(popupObject);
                }
            }
        }

        JSONArray countArray = result.optJSONArray("countdown");
        if (countArray != null && countArray.length() > 0) {
            // Created only when the array has entries; otherwise countdown stays null.
            countdown = new CountdownConfig();
            countdown.parseCountdown(countArray);
        }

        JSONObject offlineObject = result.optJSONObject("offline");
        if (offlineObject != null) {
            int type = offlineObject.optInt("type");
            // Any other offline type ends parsing here
            if (type != 1) {
                // Returning here leaves otherPopups unassigned and null, so callers must handle a
                // null map in this case.
                return;
            }
            offlinePopup = new StartNoticeInfo();
            offlinePopup.parse(offlineObject);
        }

        JSONObject otherPopupsObjects = result.optJSONObject("other_popups");
        // Created even when other_popups is missing, so from here on the map is non-null but may
        // be empty.
        otherPopups = new HashMap<>();
        if (otherPopupsObjects != null) {
            Iterator<String> keys = otherPopupsObjects.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject otherPopupsObject = otherPopupsObjects.optJSONObject(key);

                if (otherPopupsObject == null) {
                    continue;
                }

                Object popup = null;

                int type = otherPopupsObject.optInt("type");
                if (type == 1) {
                    // Type numbers map differently from pop_config: 1 is NoticeItem, 5 is
                    // StartNoticeInfo, and type 8 is accepted only here.
                    popup = new NoticeItem();
                    ((NoticeItem) popup).parse(otherPopupsObject);
                } else if (type == 2) {
                    popup = new NoticeInfo();
                    ((NoticeInfo) popup).fromJson(otherPopupsObject);
                } else if (type == 3) {
                    popup = new TextPopup();
                    ((TextPopup) popup).parse(otherPopupsObject);
                } else if (type == 4) {
                    popup = new WebPopup();
                    ((WebPopup) popup).parse(otherPopupsObject);
                } else if (type == 5) {
                    popup = new StartNoticeInfo();
                    ((StartNoticeInfo) popup).parse(otherPopupsObject);
                } else if (type == 6) {
                    popup = new FaceVerifyResult.PopupInfo();
                    ((cn.m4399.operate.faceverify.PopupInfo) popup).parseJson(otherPopupsObject);
                } else if (type == 7) {
                    popup = new FaceVerifyData();
                    ((FaceVerifyData) popup).parseJson(otherPopupsObject);
                } else if (type == 8) {
                    popup = new PopupDetail();
                    ((PopupDetail) popup).parseJson(otherPopupsObject);
                } else {
                    // Unrecognized types get no entry in the map.
                    continue;
                }

                otherPopups.put(key, popup);
            }
        }

        // This popup is the type 1 StartNoticeInfo field, not the loop variable. Keys from
        // other_popups win, because an id already present is not overwritten.
        if (popup != null && !TextUtils.isEmpty(popup.id)
                && !otherPopups.containsKey(popup.id)) {
            otherPopups.put(popup.id, popup);
        }

        if (actionPopup != null
                && !TextUtils.isEmpty(actionPopup.id)
                && !otherPopups.containsKey(actionPopup.id)) {
            otherPopups.put(actionPopup.id, actionPopup);
        }
        if (textPopup != null && !TextUtils.isEmpty(textPopup.id)
                && !otherPopups.containsKey(textPopup.id)) {
            otherPopups.put(textPopup.id, textPopup);
        }
    }

    /**
     * Countdown notices keyed by moment; moments keeps the moments in arrival order.
     */
    public static class CountdownConfig {

        public List<Integer> moments;
        public SparseArray<NoticeInfo> momentPopups;

        public CountdownConfig() {
            momentPopups = new SparseArray<>();
            moments = new ArrayList<>();
        }

        private void parseCountdown(JSONArray data) {
            for (int i = 0, j = data.length(); i < j; i++) {
                JSONObject entry = data.optJSONObject(i);
                if (entry == null) {
                    continue;
                }

                int type = entry.optInt("type");
                // Only type 2 entries are kept.
                if (type != 2) {
                    continue;
                }

                // A missing moment becomes -1. A duplicate moment is added to moments twice, while
                // the SparseArray keeps only the last notice for it.
                int moment = entry.optInt("moment", -1);
                NoticeInfo noticeInfo = new NoticeInfo();
                noticeInfo.fromJson(entry);
                moments.add(moment);
                momentPopups.put(moment, noticeInfo);
            }
        }
    }
}
