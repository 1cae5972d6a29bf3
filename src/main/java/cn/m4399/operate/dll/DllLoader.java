package cn.m4399.operate.dll;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.api.OperateApi;
import cn.m4399.operate.main.DLLProviderImpl;
import cn.m4399.operate.util.storage.PrefUtil;
import cn.m4399.operate.util.event.EventBus;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.util.Listener;
import cn.m4399.operate.util.Result;

public class DllLoader {
    static Logger2 log = LoggerFactory.create("DLL");

    /**
     * The strategy name comes from settings and defaults to External. An unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    private static void loadWithStrategy(Context ctx, Listener<DllImpl> listener) {

        String strategyName = PrefUtil.getString("key_dll_strategy",
                DllStrategy.External.name());
        log.info("Use strategy {0}", strategyName);

        DllStrategy strategy = DllStrategy.valueOf(strategyName);
        strategy.load(ctx, listener);
    }

    public static void initDll(final Activity ctx) {

        final long startTime = System.currentTimeMillis();
        log.info("----------- init Operate DLL ------------");
        // Loading is skipped once an OperateApi implementation is set. A non-null object of
        // another type would fail the cast.
        if (DllImpl.get().getImpl(OperateApi.class) == null) {
            loadWithStrategy(ctx, new Listener<DllImpl>() {
                @Override
                public void onFinished(Result<DllImpl> result) {

                    log.info("[DLL] DLL init consumed: {0}(ms), result: {1}",
                            System.currentTimeMillis() - startTime, result);
                    if (result.isSuccess()) {

                        // The provider is set before the loaded event is posted, so subscribers
                        // see it.
                        result.getData().setProvider(new DLLProviderImpl());

                        EventBus.getDefault().post(DLLEvent.loaded());
                    }
                }
            });
        } else {
            log.info("+++++++++++ Operate DLL had initialized already +++++++++++");
        }
    }

    public static boolean isBuiltinStrategy() {
        String strategyName = PrefUtil.getString("key_dll_strategy",
                DllStrategy.External.name());

        return DllStrategy.Builtin.name().equals(strategyName);
    }
}
