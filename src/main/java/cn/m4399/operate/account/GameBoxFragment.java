package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * Invisible host of the game box OAuth: asks the game box for a login and hands its answer on.
 */
public class GameBoxFragment extends AbsFragment {
    private final GameBoxOauthHelper helper = new GameBoxOauthHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            helper.launchGameBox(this, getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        helper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void initViews() {
    }
}
