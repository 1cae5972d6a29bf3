/*
 * Shows the cumulative-login coupon popup. showLoginReminder checks the manager's popup data and a
 * stored "do not remind" stamp, then either opens AccumulatedDialog or goes straight to
 * CouponDialogs.show(). CouponData turns the server JSON into a list of day points and a list of
 * days with their coupons, and records the first unreached day and the first day with a claimable
 * coupon. The dialog binds these through PointHolder, DayHolder and the nested CouponItemHolder. A
 * claim click posts to the coupon API and updates the button and item.status in place. Closing the
 * dialog can store the stamp that later suppresses it, and the dismiss listener then hands over to
 * CouponDialogs.show().
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.adapter.ViewHolder;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CouponAccumulated {
    /**
     * 上报类型
     */
    static int getReportName(int type) {
        // Maps the coupon type used in the click and exposure reports to a string resource id.
        // Types 2 and 3 have their own labels; any other value, 1 or unknown, falls back to the
        // single label.
        switch (type) {
            case 2:
                return ResUtils.getStringId("m4399_ope_coupon_accumulated_report_limited");
            case 3:
                return ResUtils.getStringId("m4399_ope_coupon_accumulated_report_universal");
            default:
                return ResUtils.getStringId("m4399_ope_coupon_accumulated_report_single");
        }
    }

    /**
     * 用户登录提醒 信息key
     * @param cid 活动id
     */
    static String loginReminderKey(String cid) {
        // The key is per user and per activity, so a "do not remind" choice by one account or for
        // one activity does not suppress the popup for another. The value stored under it is
        // written by AccumulatedDialog.dismiss.
        return "key_coupon_login_reminder_" + SdkProvider.getInstance().getUser().uid + "_" + cid;
    }

    /**
     * Returns without showing anything when the manager says no popup is due. Otherwise it shows
     * either this dialog or, when that is skipped, the next dialogs in CouponDialogs.
     */
    static void showLoginReminder() {
        if (!CouponManager.getInstance().shouldShowPopup()) return;
        // With no popup data there is nothing to show here, so control passes straight to the
        // other coupon dialogs.
        if (null == CouponManager.getInstance().getCouponInfo().popupData) {
            CouponDialogs.show();
            return;
        }
        // The stored value has the form "<seconds>_<days>", as written in dismiss. An empty value
        // means the user never chose not to be reminded.
        String loginReminder = PrefUtil.getString(loginReminderKey(CouponManager.getInstance().getCouponInfo().popupData.couponId), "");
        if (!TextUtils.isEmpty(loginReminder)) {
            String[] split = loginReminder.split("_");
            // Skips the popup while the quiet period lasts: a stored "T_3" skips it while now
            // minus T is under 3*86400 = 259200 seconds. A value with no "_" also skips it,
            // whatever its age.
            if (split.length <= 1
                    || System.currentTimeMillis() / 1000 - Long.parseLong(split[0]) < Integer.parseInt(split[1]) * 24L * 60 * 60) {
                CouponDialogs.show();
                return;
            }
        }

        // The dialog is built on the current top activity. The dismiss listener chains to
        // CouponDialogs.show(), so the later popups still appear after this one closes.
        AccumulatedDialog dialog = new AccumulatedDialog(SdkProvider.getInstance().getTopActivity(), CouponManager.getInstance().getCouponInfo().popupData);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                CouponDialogs.show();
            }
        });
        dialog.show();
    }

    /**
     * 获取优惠券信息
     */
    private static void requestCouponInfo(String id, final ResultCallback<JsonResponseHandler> callback) {
        // Posts the device params plus the user state and the coupon id to the claim endpoint. The
        // result arrives in the callback, whose code CouponItemHolder inspects (200, 11803,
        // 11808).
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("cid", id);
        RequestBuilder.post()
                .setUrl("https://m.coupon-api.example/openapiv2/gbcoupon-get.html")
                .enableLogging(PayManager.LOG)
                .addBodyParams(params)
                .sendAs(JsonResponseHandler.class, callback);
    }

    /**
     * Popup payload for the accumulated dialog. It combines fields from the parent's config object
     * with the "days" and "coupons" maps from the root JSON.
     */
    static class CouponData extends CouponResponse.CouponPopup {

        String couponId;
        /**
         * 1-based position in coupons of the first day that holds a coupon with status 1; 0 means
         * there is none. Used to scroll the coupon list when the dialog opens.
         */
        int firstReceivable = 0;
        String activityTime;
        String notRemindingText;
        int notRemindingDays;

        /**
         * 1-based position in days of the first entry whose value is false. 0 means every day is
         * reached or there are no days.
         */
        int firstUnreached;
        ArrayList<DayInfo> coupons = new ArrayList<>();
        ArrayList<DayEntry> days = new ArrayList<>();

        @Override
        public void load(JSONObject json) {
            // super.load must run first because it fills config, which the block below reads.
            super.load(json);
            if (config != null) {
                this.activityTime = config.optString("activity_time");
                couponId = config.optString("id");
                notRemindingText = config.optString("not_reminding");
                notRemindingDays = config.optInt("not_reminding_days");
            }
            JSONObject dayObj = json.optJSONObject("days");
            if (null != dayObj) {
                // Entries follow the order the keys() iterator yields them. Each key becomes the
                // label text and its boolean becomes the reached flag. For example,
                // {"1":true,"2":true,"3":false} gives firstUnreached = 3.
                Iterator<String> iterator = dayObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    boolean reach = dayObj.optBoolean(key);
                    DayEntry dayEntry = new DayEntry();
                    dayEntry.set(key, reach);
                    days.add(dayEntry);
                    if (firstUnreached == 0 && !reach)
                        firstUnreached = days.size();
                }
            }
            JSONObject couponObj = json.optJSONObject("coupons");
            if (null != couponObj) {
                Iterator<String> iterator = couponObj.keys();
                while (iterator.hasNext()) {

                    // Values that are not objects are skipped, so they take no slot in coupons and
                    // do not shift firstReceivable.
                    JSONObject tempObj = couponObj.optJSONObject(iterator.next());
                    DayInfo day = new DayInfo();
                    if (null != tempObj) {
                        day.parse(tempObj);
                        coupons.add(day);
                        int index = coupons.size() - 1;
                        // Scans only the day just added. Once firstReceivable is non-zero it stays
                        // fixed, so it marks the earliest such day: a status-1 coupon on the
                        // second parsed day gives 2.
                        for (int j = 0; j < coupons.get(index).coupons.size(); j++)
                            if (0 == firstReceivable && coupons.get(index).coupons.get(j).status == 1)
                                firstReceivable = coupons.size();
                    }
                }
            }

        }

        /**
         * One point on the progress track: its label and whether it is reached.
         */
        static class DayEntry {
            String text;
            boolean reached;

            public void set(String text, boolean reached) {
                this.text = text;
                this.reached = reached;
            }
        }

        /**
         * One day row: its label, its achieved flag (read from the "achieve" key) and the coupons
         * offered for that day.
         */
        static class DayInfo {
            String day;
            boolean achieved;
            ArrayList<CouponResponse.CouponPopup.CouponItem> coupons = new ArrayList<>();

            void parse(JSONObject json) {
                this.day = json.optString("day");
                this.achieved = json.optBoolean("achieve");
                JSONArray array = json.optJSONArray("coupons");
                // A missing coupons array leaves the list empty instead of failing.
                if (null == array) return;
                for (int i = 0; i < array.length(); i++) {
                    CouponResponse.CouponPopup.CouponItem temp = new CouponResponse.CouponPopup.CouponItem();
                    temp.load(array.optJSONObject(i));
                    coupons.add(temp);
                }
            }
        }
    }

    /**
     * Binds one day row: a label styled by achieved, plus a nested grid of that day's coupons.
     */
    private static class DayHolder extends ViewHolder<CouponData.DayInfo> {

        private ExpandedGridView couponGrid;
        private TextView daysText;

        @Override
        protected void initViews(View rootView) {

            daysText = rootView.findViewById(
                    ResUtils.getIdRes("m4399_ope_id_btn_days_first"));
            couponGrid = rootView.findViewById(
                    ResUtils.getIdRes("m4399_ope_coupon_accumulated_gv_list"));
        }

        @Override
        protected void bindData(int position, final CouponData.DayInfo item) {

            daysText.setText(item.day);
            // Achieved days get white text on the reach background; the others get the normal
            // label colour and background.
            daysText.setTextColor(
                    ResUtils.getColor(ResUtils.getColorId(item.achieved ?
                            "m4399_ope_color_ffffff" :
                            "m4399_ope_coupon_accumulated_days_text")));
            daysText.setBackgroundResource(
                    ResUtils.getDrawableId(item.achieved ?
                            "m4399_ope_coupon_layer_accumulated_days_label_reach_bg" :
                            "m4399_ope_coupon_layer_accumulated_days_label_bg"));

            // A fresh adapter is built on every bind because the row can be rebound to a different
            // day with a different coupon list.
            ItemAdapter<CouponResponse.CouponPopup.CouponItem> adapter = new ItemAdapter<>(couponGrid,
                    item.coupons,
                    CouponItemHolder.class,
                    ResUtils.getLayoutId("m4399_ope_coupon_accumulated_coupon_item"));
            couponGrid.setAdapter(adapter);
        }
    }

    /**
     * Binds one dot on the progress track.
     */
    private static class PointHolder extends ViewHolder<CouponData.DayEntry> {
        TextView pointText;
        View lineView;

        @Override
        protected void initViews(View rootView) {
            pointText = rootView.findViewById(ResUtils.getIdRes("m4399_ope_coupon_accumulated_point_item"));
            lineView = rootView.findViewById(ResUtils.getIdRes("m4399_ope_coupon_accumulated_view_line"));
        }

        @Override
        protected void bindData(int position, CouponData.DayEntry item) {
            pointText.setText(item.text);
            // Only reached entries are restyled; unreached ones keep the look defined by the
            // layout.
            if (item.reached) {
                pointText.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_coupon_layer_accumulated_dot_reach"));
                pointText.setTextColor(ResUtils.getColor(
                        ResUtils.getColorId("m4399_ope_coupon_accumulated_days_reach_text")));
                lineView.setBackgroundColor(
                        ResUtils.getColor(ResUtils.getColorId("m4399_ope_coupon_accumulated_days_line")));
            }

        }
    }

    /**
     * Claim button for one coupon inside a day row. The shared coupon fields are bound by
     * CouponViewHolder.
     */
    private static class CouponItemHolder extends CouponViewHolder {

        private TextView actionText;
        /**
         * 状态为9时替代按钮显示的描述
         */
        private TextView descText;

        @Override
        protected void initViews(View rootView) {
            super.initViews(rootView);
            actionText = rootView.findViewById(
                    ResUtils.getIdRes("m4399_ope_coupon_accumulated_tv_operation"));
            descText = rootView.findViewById(
                    ResUtils.getIdRes("m4399_ope_id_tv_coupon_desc"));
        }

        @Override
        protected void bindData(final int position, final CouponResponse.CouponPopup.CouponItem item) {
            // The parent binds the common coupon views first.
            super.bindData(position, item);

            // Status 3 shows the claimed label with a gradient and status 4 shows the ran-out
            // label. Any other status shows the server's button text.
            if (item.status == 3) {
                actionText.setText(ResUtils.getStringId("m4399_ope_coupon_accumulated_get_already"));
                applyGradient(actionText);
            } else if (item.status == 4) {
                actionText.setText(ResUtils.getStringId("m4399_ope_coupon_accumulated_ran_out_already"));
            } else {
                actionText.setText(item.button);
            }
            // Visibility follows item.button even when a fixed label was set above, so an empty
            // button string also hides the claimed or ran-out label.
            actionText.setVisibility(TextUtils.isEmpty(item.button) ? View.GONE : View.VISIBLE);
            // Only status 1 stays clickable. Status 9 swaps the button for checkFalseMsg; statuses
            // 4 and 5 get white text on the unused shape; every other status gets the claimed
            // style.
            if (item.status != 1) {
                if (item.status == 9) {
                    actionText.setVisibility(View.GONE);
                    descText.setVisibility(View.VISIBLE);
                    descText.setText(item.checkFalseMsg);
                }
                actionText.setClickable(false);
                actionText.setTextColor(ResUtils.getColor(ResUtils.getColorId(
                        item.status == 5 || item.status == 4 ? "m4399_ope_color_ffffff" :
                                "m4399_ope_coupon_accumulated_receive_text")));
                actionText.setBackgroundResource(ResUtils.getDrawableId(
                        item.status == 5 || item.status == 4 ? "m4399_ope_coupon_shape_accumulated_receive_unuse" :
                                "m4399_ope_coupon_layer_accumulated_receive_already"));
            }
            // The listener is recreated on each bind, so lastClickTime starts at 0 for every newly
            // bound item.
            actionText.setOnClickListener(new View.OnClickListener() {

                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    // Status is read at click time, so once a claim result sets it to 3 or 4,
                    // further clicks do nothing.
                    if (item.status != 1) return;
                    // 防止暴力连点，2秒钟响应一次
                    long now = System.currentTimeMillis();
                    // Example: for clicks at 1000 ms and 2500 ms, the second returns here because
                    // 1500 is less than 2000.
                    if (now - lastClickTime < 2000) return;
                    lastClickTime = now;

                    // 上报点击领取按钮
                    try {
                        // Report 169 records the claim click. A failure while building the JSON is
                        // only printed, and the request is still sent.
                        StatHelper.report(169,
                                new JSONObject()
                                        .put("coupon_id", item.couponIdArray)
                                        .put("coupon_name", item.name)
                                        .put("coupon_type", ResUtils.getString(getReportName(item.type)))
                                        .put("btn_type", String.valueOf(actionText.getText()))
                                        .toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the first id in couponIdArray is sent.
                    requestCouponInfo(item.couponIdArray.optString(0),
                            new ResultCallback<JsonResponseHandler>() {
                                @Override
                                public void onResult(final Result<JsonResponseHandler> result) {
                                    int code = result.getCode();
                                    // Codes 200 and 11803 take the claimed and ran-out looks
                                    // respectively. Both disable the button and write status 3 or
                                    // 4 into the item, so a later rebind shows the same state.
                                    if (result.isSuccess() && (code == 200 || code == 11803)) {
                                        actionText.setTextColor(ResUtils.getColor(ResUtils.getColorId(
                                                code == 200 ? "m4399_ope_coupon_accumulated_receive_text" :
                                                        "m4399_ope_color_ffffff")));
                                        actionText.setBackgroundResource(ResUtils.getDrawableId(
                                                code == 200 ? "m4399_ope_coupon_layer_accumulated_receive_already" :
                                                        "m4399_ope_coupon_shape_accumulated_receive_unuse"));
                                        actionText.setClickable(false);
                                        // 领取成功，设置标志位
                                        if (code == 200) {
                                            // After code 200 the manager's ready flag is set and
                                            // the SDK's coupon data is refreshed.
                                            CouponManager.getInstance().setCouponReady(true);
                                            SdkProvider.getInstance().coupon.refresh();
                                        }
                                        actionText.setText(ResUtils.getStringId(
                                                result.getCode() == 200 ? "m4399_ope_coupon_accumulated_get_already" : "m4399_ope_coupon_accumulated_ran_out_already"));
                                        if (result.getCode() == 200) applyGradient(actionText);
                                        item.status = result.getCode() == 200 ? 3 : 4;
                                    }

                                    // Code 11808 shows the message as HTML in a dialog with a
                                    // single button that closes it. Every other result, success
                                    // included, shows the message as a toast.
                                    if (code == 11808) {
                                        new AppDialog(SdkProvider.getInstance().getTopActivity(),
                                                new AbsDialog.Builder().setTitle2(Html.fromHtml(result.getMessage()))
                                                        .setNegativeButton(
                                                                ResUtils.getStringId("m4399_record_menu_introduce_btn"),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                        ).show();
                                    } else {
                                        ActivityUtils.showToast(result.getMessage());
                                    }
                                }
                            });
                }
            });
        }

        /**
         * 设置渐变色文字
         */
        void applyGradient(final TextView actionText) {
            // Paints the text with a linear gradient from (0,0) to (16dp,36dp), clamped beyond
            // that range; invalidate makes the new shader show at once. A null view is ignored.
            if (null == actionText) return;
            LinearGradient linearGradient = new LinearGradient(
                    0, 0, ResUtils.dipToPx(16), ResUtils.dipToPx(36),
                    ResUtils.getColor(ResUtils.getColorId("m4399_ope_coupon_login_receive_start")),
                    ResUtils.getColor(ResUtils.getColorId("m4399_ope_coupon_login_receive_end")),
                    Shader.TileMode.CLAMP);
            actionText.getPaint().setShader(linearGradient);
            actionText.invalidate();
        }
    }

    /**
     * Dialog holding the progress track and the per-day coupon list. It keeps the parsed data and
     * remembers which day rows were already reported.
     */
    private static class AccumulatedDialog extends cn.m4399.operate.coupon.CouponDialog {

        private final CouponData couponData;
        /**
         * Positions of the day rows already reported by reportDayCoupons in this dialog instance.
         */
        private final ArrayList<Integer> reportedDays = new ArrayList<>();
        private ItemAdapter<CouponData.DayInfo> couponAdapter;

        private AccumulatedDialog(Activity context,
                                  final CouponData couponData) {
            // Width and content layout come from resources; couponData is also handed to the
            // parent dialog.
            super(context,
                    new AbsDialog.Builder()
                            .setWidth(ResUtils.getDimenId("m4399_ope_coupon_accumulated_dialog_width"))
                            .setMessage(ResUtils.getLayoutId("m4399_ope_coupon_accumulated_login_dialog")),
                    couponData);
            this.couponData = couponData;
        }

        /**
         * 登录页面出现上报
         */
        private void reportDayCoupons(int index) {
            // getView runs again on each scroll or refresh, so this list limits exposure report
            // 168 to once per day row. The index is added before reporting, so a JSON failure part
            // way through is not retried.
            if (reportedDays.contains(index)) return;
            try {
                reportedDays.add(index);
                ArrayList<CouponResponse.CouponPopup.CouponItem> coupons = couponData.coupons.get(index).coupons;
                for (int j = 0; j < coupons.size(); j++) {
                    // Sends one report per coupon on that day, carrying the label chosen by
                    // getButtonLabel.
                    StatHelper.report(168,
                            new JSONObject()
                                    .put("coupon_id", coupons.get(j).couponIdArray)
                                    .put("coupon_name", coupons.get(j).name)
                                    .put("coupon_type", ResUtils.getString(getReportName(coupons.get(j).type)))
                                    .put("btn_type", getButtonLabel(coupons.get(j)))
                                    .toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private String getButtonLabel(CouponResponse.CouponPopup.CouponItem item) {
            int labelId;
            // Statuses 3 and 4 use the same labels the holder shows. Statuses 5 and 9 report the
            // not-reached label, while the holder shows the server text or the description for
            // them. Any other status reports the raw server text.
            switch (item.status) {
                case 3:
                    labelId = ResUtils.getStringId("m4399_ope_coupon_accumulated_get_already");
                    break;
                case 4:
                    labelId = ResUtils.getStringId("m4399_ope_coupon_accumulated_ran_out_already");
                    break;
                case 5:
                case 9:
                    labelId = ResUtils.getStringId("m4399_ope_coupon_accumulated_no_reached");
                    break;
                default:
                    return item.button;
            }
            return ResUtils.getString(labelId);
        }


        /**
         * 天数的间隔距离计算
         *
         * @param gridSize 天数个数
         * @param gvDays   天数控件
         */
        private void layoutDayGrid(int gridSize, GridView gvDays) {
            // The usable track width is the scroll area minus one dot, because the last dot sits
            // at the start of the last column.
            int maxWidth = ResUtils.getDimenPixelSize(
                    ResUtils.getDimenId("m4399_ope_coupon_accumulated_hs_gv_width")) -
                    ResUtils.getDimenPixelSize(
                            ResUtils.getDimenId("m4399_ope_coupon_accumulated_days_dot_width"));
            int width;
            // Up to 7 days fit the track, with a gap of maxWidth/(gridSize-1). More days keep a
            // six-gap spacing and widen the grid so it scrolls. With a 280px track, 5 days give
            // 70px columns and width 280+dot; 10 days give 46px columns and width 46*9 = 414+dot.
            // With one day or none, the column is the full track.
            if (gridSize <= 7) {
                if (gridSize <= 1) {
                    width = maxWidth;
                } else {
                    width = (maxWidth / (gridSize - 1));
                }
            } else {
                width = (maxWidth / 6);
                maxWidth = width * (gridSize - 1);
            }
            maxWidth += ResUtils.getDimenPixelSize(
                    ResUtils.getDimenId("m4399_ope_coupon_accumulated_days_dot_width"));
            // The width is set explicitly and NO_STRETCH is used, so the columns keep the computed
            // width inside the horizontal scroll view.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            gvDays.setLayoutParams(params);
            gvDays.setColumnWidth(width);
            gvDays.setStretchMode(GridView.NO_STRETCH);
            gvDays.setNumColumns(gridSize);
        }

        @Override
        public void dismiss() {

            // Runs on every dismiss, whichever button causes it, so the checkbox choice is applied
            // on each path.
            final ImageView notTip = findViewById(ResUtils.getIdRes("m4399_ope_id_coupon_select_not_tip"));
            if (notTip.isSelected()) {
                StatHelper.report(171);
                // Writes "<now seconds>_<days>", which showLoginReminder parses to skip the popup
                // for notRemindingDays days.
                String loginReminder = System.currentTimeMillis() / 1000 + "_" + couponData.notRemindingDays;
                PrefUtil.putString(CouponAccumulated.loginReminderKey(couponData.couponId), loginReminder);
                // 保存本地cache
                if (!TextUtils.isEmpty(PrefUtil.getString(CouponResponse.cacheKey(), ""))) {
                    try {
                        JSONObject dataObj = new JSONObject(PrefUtil.getString(CouponResponse.cacheKey(), null));
                        String notReminding = dataObj.optString("not_reminding");
                        String entry = "5:" + couponData.couponId;
                        dataObj.put("not_reminding", !TextUtils.isEmpty(notReminding) ? notReminding + "," + entry : entry);
                        PrefUtil.putString(CouponResponse.cacheKey(), String.valueOf(dataObj));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            super.dismiss();
        }

        @Override
        protected void initViews() {
            // The main button closes the dialog and reports 172 when the manager has no callback,
            // 173 otherwise. It then passes buttonFunc and buttonUrl to handleJump.
            setClickListener(ResUtils.getIdRes("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // 跳转借口上报
                    StatHelper.report(CouponManager.getInstance().getCallback() == null ? 172 : 173);
                    handleJump(
                            null,
                            couponData.buttonFunc,
                            couponData.buttonUrl,
                            true
                    );
                }

            });

            // The close icon dismisses the dialog, then sends report 170.
            setClickListener(ResUtils.getIdRes("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    StatHelper.report(170);
                }
            });

            // Toggles the selected state that dismiss reads as the "do not remind" choice.
            setClickListener(ResUtils.getIdRes("m4399_ope_id_coupon_select_container"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView notTip = findViewById(ResUtils.getIdRes("m4399_ope_id_coupon_select_not_tip"));
                    notTip.setSelected(!notTip.isSelected());
                }
            });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // On regaining focus, for example after another dialog or screen closes, all rows are
            // rebound from the current item.status. couponAdapter is assigned in initData.
            if (hasFocus) {
                couponAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void initData() {
            super.initData();
            CouponExpandedLayout maxHeight = findViewById(ResUtils.getIdRes("m4399_ope_coupon_accumulated_fl"));
            // setMaxHeight takes a dimension resource id, which the layout converts to pixels.
            maxHeight.setMaxHeight(ResUtils.getDimenId("m4399_ope_coupon_accumulated_max_height"));
            // 活动时间，拒绝提醒小字
            setText(ResUtils.getIdRes("m4399_ope_coupon_accumulated_dialog_tv_desc"), couponData.activityTime);
            setText(ResUtils.getIdRes("m4399_ope_id_coupon_no_reminding"), couponData.notRemindingText);
            // Day track grid. Its adapter hides the connecting line after the last dot.
            final GridView dayGrid = findViewById(ResUtils.getIdRes("m4399_ope_coupon_accumulated_gridview"));
            ItemAdapter adapter = new ItemAdapter<CouponData.DayEntry>(dayGrid,
                    couponData.days,
                    PointHolder.class,
                    ResUtils.getLayoutId("m4399_ope_coupon_accumulated_days_dot")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (position == dayGrid.getCount() - 1) {
                        view.findViewById(ResUtils.getIdRes("m4399_ope_coupon_accumulated_view_line"))
                                .setVisibility(View.GONE);
                    }
                    return view;
                }
            };
            dayGrid.setAdapter(adapter);
            // Sets the column width and grid width from the number of days; see layoutDayGrid.
            layoutDayGrid(couponData.days.size(), dayGrid);
            final HorizontalScrollView scrollView = findViewById(ResUtils.getIdRes("m4399_ope_coupon_accumulated_hs"));
            // Posted so it runs after layout, when the scroll view has content to scroll.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    int dayNumber = couponData.days.size();
                    // With more than 7 days, scrolls so the first unreached day sits two dots in
                    // from the left. When that day is near the end, or all days are reached, it
                    // scrolls to show the last days instead; firstUnreached of 1 or 2 means no
                    // scroll. For 10 days: firstUnreached 4 is under 5, so newDays is 2 and the
                    // offset is 1*(dot+line)+2dp. firstUnreached 0 or 8 gives newDays 4 and an
                    // offset of 3*(dot+line)+2dp.
                    if (dayNumber > 7 && (couponData.firstUnreached > 2 || couponData.firstUnreached == 0)) {
                        int newDays = couponData.firstUnreached < (dayNumber - 5)
                                && couponData.firstUnreached != 0 ?
                                couponData.firstUnreached - 2 : dayNumber - 6;
                        int item = (newDays - 1) * (ResUtils.getDimenPixelSize(
                                ResUtils.getDimenId("m4399_ope_coupon_accumulated_days_dot_width"))
                                + ResUtils.getDimenPixelSize(
                                ResUtils.getDimenId("m4399_ope_coupon_accumulated_days_dot_line_width")));
                        scrollView.smoothScrollTo(item + (ResUtils.dipToPx(2)), 0);
                    }
                }
            });
            final GridView couponGrid = findViewById(
                    ResUtils.getIdRes("m4399_ope_coupon_new_gv_list"));
            final int padding = ResUtils.dipToPx(20);
            couponAdapter = new ItemAdapter<CouponData.DayInfo>(couponGrid,
                    couponData.coupons,
                    DayHolder.class,
                    ResUtils.getLayoutId("m4399_ope_coupon_accumulated_days_label_item")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // 上报页面显示状态
                    reportDayCoupons(position);
                    View view = super.getView(position, convertView, parent);
                    // The last row hides the arrow divider and gets 20dp of bottom padding. Other
                    // rows show the divider with no padding, which also resets reused views.
                    view.findViewById(ResUtils.getIdRes("m4399_ope_login_id_ll_arrow_divider")).setVisibility(
                            position == couponGrid.getCount() - 1 ? View.GONE : View.VISIBLE
                    );
                    view.setPadding(0, 0, 0, position == couponGrid.getCount() - 1 ? padding : 0);
                    return view;
                }
            };
            // firstReceivable is 1-based, so day 3 selects position 2; a value of 0 or 1 leaves
            // the list at the top.
            couponGrid.setAdapter(couponAdapter);
            // 自动滚动到第一张可用优惠券
            if (couponData.firstReceivable > 1)
                couponGrid.setSelection(couponData.firstReceivable - 1);
            try {
                // Report 167 records that the dialog was shown, with the activity id.
                StatHelper.report(167,
                        new JSONObject()
                                .put("activity_id", couponData.couponId)
                                .toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CouponManager.getInstance().setState(5);
        }


    }
}
