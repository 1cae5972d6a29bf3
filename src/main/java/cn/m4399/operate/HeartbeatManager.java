/*
 * Sends periodic reports to the server once start() has been called. start() registers listeners
 * on the SDK's TaskScheduler: every app-state event is posted as an action, a heartbeat is posted
 * after enough foreground time has built up, and, if the config enables it, a check for abnormal
 * login state is sent on its own interval. Each tick listener adds up the elapsed time it is given
 * in its inherited accumulated counter and fires once that total reaches its period. Server
 * replies go either to AccountHelper's login-code handling or to a countdown dialog.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TaskScheduler;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.HashMap;

import org.json.JSONObject;

class HeartbeatManager {
    /**
     * The flag is static, so every instance shares it and the listeners are registered at most
     * once per process.
     */
    private static boolean started = false;

    private TaskScheduler.StateListener createEventListener() {
        return new TaskScheduler.StateListener() {
            @Override
            public void onStateChanged(TaskScheduler.EventType event) {
                // The event's enum name is sent as the action string.
                reportAction(event.name());
            }
        };
    }

    private TaskScheduler.TickListener createHeartbeatListener(final int interval) {
        return new TaskScheduler.TickListener(interval) {
            // Starts at 0, so the first beat always passes the wall-clock check below.
            private long lastBeatTime;

            @Override
            public void onTick(boolean background, long allDuration, long flattedDuration,
                               long appliedDuration) {
                // Heartbeat time counts only while the app is in the foreground.
                if (background) {
                    return;
                }

                // Only appliedDuration counts toward the period. When the total is still short,
                // the tick ends here.
                if ((accumulated += appliedDuration) < period) {
                    return;
                }

                // Subtracting the period rather than zeroing keeps any extra time for the next
                // beat. For example, with a period of 60 and a total of 65, the next beat starts
                // from 5.
                accumulated -= period;

                long now = System.currentTimeMillis();

                // Skip beats that arrive sooner than the configured period
                boolean normal = (now - lastBeatTime) >= (period - 1L) * 1000L;
                if (normal) {
                    reportAction("APP_HEARTBEAT");
                    lastBeatTime = now;
                    LoggerFactory.logger.log("******> My heart beating...");
                } else {
                    // A beat that comes too early also drops the time it has built up, so counting
                    // starts again from zero.
                    accumulated = 0L;
                    LoggerFactory.logger.log("======> Illegal condition: {0} - {1} < {2}(secs)", now,
                            lastBeatTime, period);
                }
            }
        };
    }

    private TaskScheduler.TickListener createAbnormalCheckListener(final int interval) {
        return new TaskScheduler.TickListener(interval) {

            @Override
            public void onTick(boolean background, long allDuration,
                               long flattedDuration, long appliedDuration) {
                // Unlike the heartbeat, this listener does not skip background ticks, so time
                // counts in the background as well.
                if ((accumulated += appliedDuration) < period) {
                    return;
                }

                accumulated -= period;
                UserModel user = getSessionHolder().getUser();
                // A check is sent only while a valid user is held, and it carries that user's
                // state.
                if (user.isValid()) {
                    reportAbnormal(user.state);
                }
            }

            private void reportAbnormal(String state) {
                RequestBuilder.post()
                        .setUrl("https://api.example/openapiv2/oauth-abnormalCheck.html")
                        .addBodyParams(
                                getSessionHolder().getDeviceParams().with("state", state)
                                        .with("source", PrefUtil.getString("key_login_type", "4399")))
                        .sendAs(
                                JsonResponseHandler.class,
                                new ResultCallback<JsonResponseHandler>() {
                                    @Override
                                    public void onResult(Result<JsonResponseHandler> result) {
                                        // Only reply code 105 with a JSON body leads to a dialog.
                                        // Any other reply is ignored.
                                        if (result.getCode() != 105) {
                                            return;
                                        }
                                        JSONObject data = result.getData().getJson();
                                        if (data == null) {
                                            return;
                                        }
                                        // The button text falls back to the confirm string
                                        // resource, and the countdown falls back to 30 when "time"
                                        // is absent.
                                        CountdownDialog.showCountdown(
                                                data.optString("content"),
                                                data.optString(
                                                        "btn_ok",
                                                        ResUtils.getString(
                                                                ResUtils.getStringId(
                                                                        "m4399_action_confirm"))),
                                                data.optInt("time", 30));
                                    }
                                });
            }
        };
    }

    private SdkProvider getSessionHolder() {
        return SdkProvider.getInstance();
    }

    private static void reportAction(String action) {
        // The action and the current user's state are added to the device parameter map before it
        // is posted to the configured heartbeat URL.
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("action", action);
        params.put("state", SdkProvider.getInstance().getUser().state);
        RequestBuilder.post()
                .setUrl(SdkProvider.getInstance().getConfig().heartbeat.url)
                .addBodyParams(params)
                .sendAs(
                        JsonResponseHandler.class,
                        new ResultCallback<JsonResponseHandler>() {
                            @Override
                            public void onResult(Result<JsonResponseHandler> result) {
                                // A reply with no body or no JSON is dropped. Otherwise the code,
                                // message and buttons go to AccountHelper together with the
                                // current top activity.
                                if (result.getData() == null || result.getData().getJson() == null) {
                                    return;
                                }

                                AccountHelper.handleLoginCode(
                                        SdkProvider.getInstance().getTopActivity(),
                                        result.getCode(),
                                        result.getData().getJson().optString("msg"),
                                        result.getData().getJson()
                                                .optJSONArray("buttons"));
                            }
                        });
    }

    void start() {
        if (started) {
            return;
        }

        started = true;
        AppConfig2 config = getSessionHolder().getConfig();
        TaskScheduler timer = getSessionHolder().getServerState();
        // Always start AppState listener
        timer.addStateListener(createEventListener());

        timer.addTickListener(createHeartbeatListener(config.heartbeat.interval));

        AppConfig2.FeatureConfig abnormalCheck = config.abnormalCheck;
        // The abnormal-state check is registered only when the config enables it, and it uses that
        // feature's own interval.
        if (abnormalCheck.enabled) {
            timer.addTickListener(createAbnormalCheckListener(abnormalCheck.interval));
        }

        timer.start();
    }
}
