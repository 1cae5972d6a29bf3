/*
 * Lists pending payment orders and lets the user check them again. initViews clears the automatic
 * inquiry queue, and onDestroyView reloads it, so background inquiry pauses while this screen
 * exists. Every resume and every tap on the refresh tool call refreshRecords. That method shows a
 * loading dialog, locks refresh for five seconds, asks the order history store to check abnormal
 * orders, then shows either the pending records or a placeholder. RefreshCountdown runs the
 * lockout with a handler that ticks once a second, and HistoryRecordHolder binds each record to a
 * list row.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.TextHelper;
import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryFragment extends AbsFullScreenFragment {

    /**
     * Created in initViews and dereferenced in refreshRecords, so initViews must run before the
     * first onResume.
     */
    RefreshCountdown countdown;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Loading the orders back into the inquiry queue resumes the background inquiry that
        // initViews stopped.
        OrderInquiryQueue.loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh pending orders
        refreshRecords();
    }

    @Override
    protected void initViews() {
        new NavigationBar(rootView)
                .setTitle(ResUtils.getStringId("m4399_ope_pay_history_title"))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
                .addTools(
                        ResUtils.getLayoutId("m4399_ope_pay_history_fragment_tools"),
                        new NavigationBar.ToolItem(
                                ResUtils.getIdRes("m4399_ope_pay_history_refresh_iv"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // setRefreshEnabled(false) hides this icon during the
                                        // lockout, so this tool can trigger at most one refresh
                                        // per five seconds.
                                        refreshRecords();
                                    }
                                }));

        // Stop auto inquiring while staying in history.
        OrderInquiryQueue.clearQueryQueue();

        // Created after the tools are added, because its constructor looks up the refresh icon
        // registered above and the countdown text view.
        countdown = new RefreshCountdown();

        // Statistic event 103 is reported each time the views are built.
        StatHelper.report(103);
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.getLayoutId("m4399_ope_pay_history_fragment");
    }

    /**
     * Shows the list and the refresh indicator and hides the placeholder. With an empty array it
     * stops there and leaves any earlier adapter in place; otherwise it installs a new adapter
     * over a mutable copy of the records.
     */
    private void showRecords(final OrderRecord[] records) {
        setViewVisible(ResUtils.getIdRes("m4399_ope_pay_history_record_list"), true);
        setViewVisible(ResUtils.getIdRes("m4399_ope_pay_history_placeholder"), false);
        setViewVisible(ResUtils.getIdRes("m4399_ope_pay_history_refresh_indicator"), true);
        if (records.length == 0) {
            return;
        }

        ArrayList<OrderRecord> recordList = new ArrayList<>(Arrays.asList(records));
        ListView recordListView = rootView.findViewById(
                ResUtils.getIdRes("m4399_ope_pay_history_record_list"));
        recordListView.setAdapter(new ItemAdapter<OrderRecord>(
                recordListView,
                recordList,
                HistoryRecordHolder.class,
                ResUtils.getLayoutId("m4399_ope_pay_history_record_item")));
        // A long press copies the record's payId to the clipboard and shows a toast; returning
        // false leaves the event unconsumed.
        recordListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                // The footer view has no record behind it
                if (position < records.length) {
                    TextHelper.copyToClipboard(records[position].payId);
                    ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_pay_history_editor_paste_toast"));
                }
                return false;
            }
        });

        // The footer is added only once, since every refresh reuses the same ListView and would
        // otherwise stack more footers.
        if (recordListView.getFooterViewsCount() == 0) {
            recordListView.addFooterView(Support.inflateView(
                    ResUtils.getLayoutId("m4399_ope_pay_history_record_footer")));
        }
    }

    /**
     * Used when no pending orders remain: hides the list and the refresh indicator and shows the
     * placeholder.
     */
    private void showPlaceholder() {
        setViewVisible(ResUtils.getIdRes("m4399_ope_pay_history_record_list"), false);
        setViewVisible(ResUtils.getIdRes("m4399_ope_pay_history_placeholder"), true);
        setViewVisible(ResUtils.getIdRes("m4399_ope_pay_history_refresh_indicator"), false);
    }

    private void refreshRecords() {
        // Show processing dialog
        final LoadingDialog processing = LoadingDialog.show(getActivity(),
                ResUtils.getStringId("m4399_ope_pay_history_refresh_process"));
        // Refresh is locked for five seconds from the start of the check, however long the check
        // itself takes.
        countdown.setRefreshEnabled(false);

        final OrderHistoryStore orderHistory = PayManager.getInstance().getOrderHistory();
        // The list stays hidden until the callback calls showRecords or showPlaceholder.
        setViewVisible(ResUtils.getIdRes("m4399_ope_pay_history_record_list"), false);
        // With no order history store there is nothing to list, so the loading dialog is dismissed
        // and the whole activity closes.
        if (orderHistory == null) {
            processing.dismiss();
            closeActivity();
            return;
        }
        // Inquire the pending orders.
        orderHistory.checkAbnormalOrders(new OrderHistoryStore.ResultCallback() {
            @Override
            public void onResult(int recordsFound) {
                // The toast shows either the no-record message or a formatted count; for
                // recordsFound 3, the format string receives 3.
                ActivityUtils.showToast(
                        recordsFound == 0 ? ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_history_refresh_no_record")) :
                                ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_pay_history_refresh_result_fmt"), recordsFound)
                );

                // The rows come from getPendingOrders after the check; recordsFound only drives
                // the toast.
                OrderRecord[] orders = orderHistory.getPendingOrders();
                if (orders.length == 0) {
                    showPlaceholder();
                } else {
                    showRecords(orders);
                }
                // The loading dialog closes only after the view has been updated.
                processing.dismiss();
            }
        });
    }

    /**
     * Drives the refresh lockout. remainSeconds is the state shared between setRefreshEnabled and
     * the handler.
     */
    private class RefreshCountdown {

        private int remainSeconds = 0;

        private final TextView timeTextView;
        private final ImageView refreshIcon;

        /**
         * Each message 0 shows the remaining seconds, decrements them and schedules the next tick
         * one second later; at zero it re-enables refresh. Starting from 5, it shows 5, 4, 3, 2, 1
         * at 0 to 4 seconds and re-enables at 5 seconds.
         */
        private final Handler countdownHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 0) {
                    if (remainSeconds > 0) {
                        timeTextView.setText(ResUtils.getFormattedString(
                                ResUtils.getStringId("m4399_ope_pay_history_refresh_remain_time"), remainSeconds));
                        remainSeconds--;
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        setRefreshEnabled(true);
                    }
                }
                return false;
            }
        });

        RefreshCountdown() {
            timeTextView = (TextView) findView(ResUtils.getIdRes("m4399_ope_pay_history_refresh_tv"));
            refreshIcon = (ImageView) findView(ResUtils.getIdRes("m4399_ope_pay_history_refresh_iv"));
        }

        /**
         * Shows the refresh icon when enabled, otherwise starts a countdown of 5 seconds.
         */
        void setRefreshEnabled(boolean enabled) {
            timeTextView.setEnabled(enabled);

            if (enabled) {
                refreshIcon.setVisibility(View.VISIBLE);
                timeTextView.setVisibility(View.GONE);

                // With the value reset to 0, any tick still queued re-enables refresh again
                // instead of continuing the count.
                remainSeconds = 0;
            } else {
                timeTextView.setVisibility(View.VISIBLE);
                refreshIcon.setVisibility(View.GONE);

                remainSeconds = 5;
                // Queued ticks are removed first so that a second call does not run two countdown
                // chains at once, which would count down twice as fast.
                countdownHandler.removeMessages(0);
                countdownHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Binds one OrderRecord to a row of the record item layout; the views are looked up once in
     * initViews and reused by every bindData call.
     */
    public static class HistoryRecordHolder extends ViewHolder<OrderRecord> {
        private TextView createTimeView;
        private TextView pidView;
        private TextView payableView;
        private TextView stateView;
        private ImageView iconView;

        @Override
        protected void initViews(View view) {
            createTimeView = view.findViewById(ResUtils.getIdRes("m4399_ope_pay_history_tv_create"));
            pidView = view.findViewById(ResUtils.getIdRes("m4399_ope_pay_history_tv_pid"));
            payableView = view.findViewById(ResUtils.getIdRes("m4399_ope_pay_history_tv_payable"));
            stateView = view.findViewById(ResUtils.getIdRes("m4399_ope_pay_history_tv_state"));
            iconView = view.findViewById(ResUtils.getIdRes("m4399_ope_pay_history_record_item_ic"));
        }

        @Override
        protected void bindData(int position, OrderRecord data) {
            // Timestamp
            long ts = Long.parseLong(data.createAt);
            String formatterPattern = ResUtils.getString(
                    ResUtils.getStringId("m4399_ope_pay_history_time_formatter"));
            createTimeView.setText(TextHelper.formatDate(ts, formatterPattern));
            // Local order id
            pidView.setText(data.payId);
            // Money to be paid
            String payable = data.payable + ResUtils.getString(ResUtils.getStringId("m4399_ope_yuan"));
            // The integer payable is shown with the currency unit string appended, so 30 becomes
            // "30" followed by the unit.
            payableView.setText(payable);
            // State and the resource of icon
            PayStatus status = new PayStatus(data.status);
            stateView.setText(status.historyStatus);
            // Status code 2 selects the processing icon, and every other code selects the failed
            // icon.
            int iconId = ResUtils.getDrawableId(
                    status.code == 2 ?
                            "m4399_ope_pay_history_record_processing_ic" : "m4399_ope_pay_history_record_failed_ic");
            iconView.setImageResource(iconId);
        }
    }
}
