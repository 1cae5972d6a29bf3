/*
 * Shows the payment status screen by handing its view to a presenter that PayStatusProvider
 * creates from the need-refresh argument. initData reads that argument and builds the presenter.
 * getLayoutId and initView then rely on it for the layout id and for binding the root view, so it
 * must exist before either runs. refresh swaps in a fresh instance, onResume attaches a listening
 * presenter again, and finishing completes the payment through PayManager.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatusView;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.util.ResUtils;

/**
 * Shows the payment status through a presenter chosen by whether the status needs a refresh.
 */
public class PayStatusFragment extends OperateFragment implements PayStatusView {

    PayStatusPresenter presenter;

    // Whether the presenter is attached again when the fragment resumes
    private boolean needRefresh;

    @Override
    public void refresh() {
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity == null) return;

        // The new instance gets no arguments, so its initData sets needRefresh to false.
        // commitAllowingStateLoss lets the swap run even after the activity has saved its state.
        activity.getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(ResUtils.getIdRes("m4399_ope_fragment_container"), new PayStatusFragment())
                .commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutId() {
        return presenter.layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the root view built earlier instead of inflating the layout again.
        if (rootView != null) {
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A presenter is attached only when it is refreshing and also implements the listener, and
        // this happens on every resume.
        if (needRefresh && presenter instanceof PayStatusProvider.PayStatusListener) {
            ((PayStatusProvider.PayStatusListener) presenter).attach(getActivity(), this);
        }
    }

    @Override
    protected boolean initData() {
        // Stops here with no presenter created when the payment manager reports it is broken.
        if (PayManager.getInstance().isBroken()) return false;

        Bundle args = getArguments();
        if (args != null) {
            needRefresh = args.getBoolean("PayStatusFragment.KEY_NEED_REFRESH", false);
        } else {
            needRefresh = false;
        }

        presenter = PayStatusProvider.create(needRefresh);
        return super.initData();
    }

    @Override
    protected void initView() {
        presenter.init((AbsActivity) getActivity(), rootView, this);
    }

    @Override
    public boolean onBackPressed() {
        close();
        return true;
    }

    @Override
    public void onFinish() {
        PayManager.getInstance().completePayment();
    }
}
