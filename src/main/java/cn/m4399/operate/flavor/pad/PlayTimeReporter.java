/*
 * Sends play time to a server after a confirmed purchase. Once given a report URL and uid,
 * startReporting schedules a task that waits 6 seconds and then runs every 6 seconds. Each run
 * posts the uid, a fixed 6-second duration and the game's package from PadCheckLauncher. A run is
 * skipped when the network is down, when the screen is locked and the uid is empty, or when no URL
 * is set.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Checks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Report the game time after purchase. */
class PlayTimeReporter {
    private String reportUrl;
    private String uid;

    /**
     * Checked before every post, so runs skipped while offline or locked are not made up later.
     */
    private boolean shouldSkip(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardRestricted = km.inKeyguardRestrictedInputMode();
        return (!Checks.isNetworkAvailable()
                || (isKeyguardRestricted && TextUtils.isEmpty(uid))
                || TextUtils.isEmpty(reportUrl));
    }

    /**
     * Just report play time, no need to handle the returned data.
     *
     * @param reportUrl The url of report to server.
     */
    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void startReporting(final Context context) {
        // With no URL nothing is scheduled, so the per-run URL checks only matter if the field
        // changes later.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }

        Executors.newScheduledThreadPool(1)
                .scheduleAtFixedRate(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (shouldSkip(context)) {
                                    return;
                                }

                                Map<String, String> params = new HashMap<>();
                                params.put("uid", uid);
                                // The duration equals the 6-second period, so each post accounts
                                // for one interval.
                                params.put("duration", String.valueOf(6));
                                params.put("packag", PadCheckLauncher.gamePackage);
                                if (!TextUtils.isEmpty(reportUrl)) {
                                    // executeSync blocks the scheduler's single thread, so a slow
                                    // request delays later runs instead of overlapping them.
                                    RequestBuilder.post()
                                            .setUrl(reportUrl)
                                            .addBodyParams(params)
                                            .executeSync();
                                }
                            }
                        },
                        6,
                        6,
                        TimeUnit.SECONDS);
    }

    void setUid(String uid) {
        this.uid = uid;
    }
}
