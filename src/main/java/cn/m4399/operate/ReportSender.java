package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.account.carrier.AgreementUrls;
import cn.m4399.operate.support.network.RequestBuilder;

/**
 * Posts one one-key login event (name and payload) to the passport server; the answer is ignored.
 */
class ReportSender {
    static void send(String event, JSONObject payload) {
        RequestBuilder.post().setUrl(AgreementUrls.buildUrl("report.html"))
                .addBodyParam("event", event)
                .addBodyParam("data", payload.toString())
                .sendAndForget();
    }
}
