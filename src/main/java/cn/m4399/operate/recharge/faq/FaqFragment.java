/*
 * Opens the payment FAQ page as a full-screen HTML fragment with a collapsing navigation bar, and
 * adds a toolbar entry that pushes the order history screen. open() takes its URL from the current
 * recharge session, so a session must exist, and reports statistic event 102 after showing the
 * fragment.
 */
package cn.m4399.operate.recharge.faq;

import android.view.View;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.util.ResUtils;

public class FaqFragment extends HtmlFullScreenFragment {

    public static void open(AbsActivity activity) {
        HtmlFragment.builder()
                .setUrl(PayManager.getInstance().getRechargeSession().commonProblemUrl)
                .setFragmentClass(FaqFragment.class)
                .setNavigation(HtmlFragment.NAVIGATION_BAR_COLLAPSING)
                .setTitleRes(ResUtils.getStringId("m4399_ope_pay_faq_fragment_title"))
                .showIn(activity, true);

        StatHelper.report(102);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Add internal order history
        navBar.setTools(
                ResUtils.getLayoutId("m4399_ope_pay_hitory_entry"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click pushes a fresh HistoryFragment, which stops automatic order
                        // inquiry while it is shown.
                        addFragment(new HistoryFragment(), true);
                    }
                });
    }
}
