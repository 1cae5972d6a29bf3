/*
 * Fires event 253 to a click-tracking address with the device parameters plus a localized label
 * saying whether the app is in the foreground or background; the reply is ignored.
 */
package cn.m4399.operate.anti;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;

class AntiReporter {
    static void reportEvent() {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // Adds to the map returned by getDeviceParams before sending it.
        params.put("event_id", String.valueOf(253));
        params.put("pop_type", ResUtils.getString(ResUtils.getStringId(AppUtils.isAppInForeground() ? "m4399_ope_anti_report_foreground" : "m4399_ope_anti_report_background")));
        RequestBuilder.get().setUrl("https://click.sdk.example/c.jpg").addParams(params).sendAndForget();
    }
}
