/*
 * Base for dialog stubs selected by control id, with a network check before any subclass work.
 * runWithCallback calls runWithNetworkCheck, which fails fast when no network is available and
 * otherwise delegates to the overridable performTask. Any non-success result ends as a toast of
 * its message.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

public abstract class BaseDialogStub {
    /**
     * Route table to mapping control ids to corresponding dialogs to be responded.
     */
    private static final ParamMap<String, Class<? extends BaseDialogStub>> routeTable =
            new ParamMap<String, Class<? extends BaseDialogStub>>()
                    .with("0", StartupRoute.class)
                    .with("39", LoginDialogBase.class)
                    .with("54", RealNameRoute.class)
                    .with("55", DefaultSettings.class)
                    .with("77", DefaultBaseInfo.class)
                    .with("126", DialogStub.class)
                    .with("136", DialogStub.class)
                    .with("222", LevelTableTask.class)
                    .with("160", LevelTableTask.class);

    public static BaseDialogStub create(String ctlId) {
        DialogRouter.getInstance().ensureReady();
        throw null;
    }

    /**
     * Returns code 184 without calling performTask when offline, so a subclass never runs its task
     * without a network.
     */
    private Result<Void> runWithNetworkCheck(RouteRequest request) {
        if (!Checks.isNetworkAvailable()) {
            return new Result<>(184, false, ResUtils.getStringId("m4399_network_error_no_connection"));
        }

        final Result<Void> early = performTask(request);
        if (early.isSuccess()) {
            throw null;
        }
        return early;
    }

    /**
     * Subclasses override this; the default always succeeds.
     */
    protected Result<Void> performTask(RouteRequest request) {
        return Result.SUCCESS;
    }

    public final void runWithCallback(final FragmentActivity activity, RouteRequest request, ResultCallback<PayStatus> callback) {
        final Result<Void> result = runWithNetworkCheck(request);
        if (result.isSuccess()) {
            throw null;
        }
        ActivityUtils.showToast(result.getMessage());
    }
}
