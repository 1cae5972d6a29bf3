/*
 * Builds one tracking record per loading stage and sends it as the query params of a
 * fire-and-forget GET. A factory sets the event id, action, track id and start time. descriptor,
 * put and setResult add fields, and report attaches the result and sends. send merges device
 * params, the event id, every stored field and an end time.
 */
package cn.m4399.operate.dll;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.Result;

public class DllTrack {
    /**
     * put stores values as text, while setResult stores its nested object as is; send turns both
     * into text with optString.
     */
    private final JSONObject params = new JSONObject();
    private int eventId;

    private static DllTrack create(int eventId, String action, String trackId) {
        DllTrack track = new DllTrack();
        track.eventId = eventId;
        return track
                .put("action", action)
                .put("track_id", trackId)
                .put("start_at", System.currentTimeMillis());
    }

    /**
     * Stored fields are added after the device params and event_id, so a field with the same name
     * replaces them; end_at is set last and always holds the send time.
     */
    private void send() {
        Map<String, String> stats = SdkProvider.getInstance().getDeviceParams();
        stats.put("event_id", String.valueOf(eventId));

        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            stats.put(key, params.optString(key));
        }
        stats.put("end_at", String.valueOf(System.currentTimeMillis()));

        RequestBuilder.get()
                .setUrl("https://sdk-click1.sdkapi.example/c.jpg")
                .enableLogging(DllLoader.log)
                .addParams(stats)
                .sendAndForget();
    }

    public DllTrack() {
    }

    /**
     * The map goes through put, so the descriptor is stored as JSON text; numeric fields are
     * turned into strings first.
     */
    DllTrack descriptor(DllVersionChecker.ExternalDescriptor descriptor) {
        return put("descriptor", new ParamMap<String, String>()
                .with("sdk", descriptor.sdk)
                .with("versionName", descriptor.versionName)
                .with("versionCode", String.valueOf(descriptor.versionCode))
                .with("createdAt", descriptor.createdAt)
                .with("artMd5", descriptor.artMd5)
                .with("artSize", String.valueOf(descriptor.artSize))
                .with("artUrl", descriptor.artUrl)
                .with("implApk", descriptor.implApk)
                .with("implPkg", descriptor.implPkg)
                .with("implClass", descriptor.implClass)
                .with("workspace", descriptor.workspace)
                .toJson());
    }

    /**
     * A JSONException while storing is printed, and the record is returned without a result field.
     */
    DllTrack setResult(Result<?> result) {
        try {
            params.putOpt("result", new ParamMap<String, String>()
                    .with("code", String.valueOf(result.getCode()))
                    .with("success", String.valueOf(result.isSuccess()))
                    .with("message", result.getMessage())
                    .toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public void report(Result<?> result) {
        setResult(result).send();
    }

    /**
     * String.valueOf turns a null value into the text "null", so putOpt never skips or removes a
     * key; a repeated key overwrites the earlier value.
     */
    public DllTrack put(String key, Object value) {
        try {
            params.putOpt(key, String.valueOf(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Each factory fixes the event id and action for one stage; the caller supplies the track id.
     */
    public static DllTrack checkVersion(String trackId) {
        return create(212, "action_check_version", trackId);
    }

    public static DllTrack downloadApk(String trackId) {
        return create(213, "action_download_apk", trackId);
    }

    public static DllTrack loadApk(String trackId) {
        return create(214, "action_load_apk", trackId);
    }

    public static DllTrack createObject(String trackId) {
        return create(215, "action_create_object", trackId);
    }
}
