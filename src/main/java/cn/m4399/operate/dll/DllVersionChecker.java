/*
 * Asks a remote service whether an implementation APK newer than this SDK exists, then downloads
 * it. checkVersion posts the device parameters plus the SDK name, the interface class name and
 * version code 616 (the same code createDefault uses). The JSON reply is parsed into an
 * ExternalDescriptor; a failed request is reported to the listener right away, otherwise a
 * DllDownloader runs on a new thread and its result reaches the listener together with the
 * descriptor. Each stage reports a DllTrack event under the same trackKey.
 */
package cn.m4399.operate.dll;

import org.json.JSONObject;

import cn.m4399.operate.api.OperateApi;
import cn.m4399.operate.util.Listener;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;

class DllVersionChecker {
    public static void checkVersion(
        final String trackKey, final Listener<DllDescriptor> listener) {
        DllLoader.log.info("check external dll version");

        ParamMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.with("sdk", "operate")
            .with("interfaceClass", OperateApi.class.getName())
            .with("toMatch", String.valueOf(616));

        RequestBuilder builder =
            RequestBuilder.post().setUrl("https://dll.4399api.com/dll-check.html")
                .enableLogging(DllLoader.log).addBodyParams(params);

        builder.sendAs(ExternalDescriptor.class, new ResultCallback<ExternalDescriptor>() {
            @Override
            public void onResult(Result<ExternalDescriptor> result) {
                DllTrack track =
                    DllTrack.checkVersion(trackKey).put("url", builder.buildUrl());
                // The listener gets the failed result without a descriptor, and no download
                // starts.
                if (!result.isSuccess()) {
                    track.report(result);
                    listener.onFinished(new Result<>(result));
                    return;
                }
                final ExternalDescriptor descriptor = result.getData();
                track.descriptor(descriptor).report(result);

                final DllTrack downloadTrack =
                    DllTrack.downloadApk(trackKey).descriptor(descriptor);

                DllLoader.log.info("parse external dll version: {0}", descriptor);
                // The download does blocking network and file I/O, so it runs on its own thread
                // rather than inside this response callback.
                new Thread(new DllDownloader(descriptor, new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> voidResult) {
                        DllLoader.log.info("download external dll: {0}", voidResult);
                        // The descriptor is passed on whatever the download outcome; the result it
                        // travels with tells whether the file is usable.
                        listener.onFinished(new Result<>(voidResult, descriptor));
                        downloadTrack.report(voidResult);
                    }
                })).start();
            }
        });
    }

    /**
     * Adds the download URL to the descriptor and checks the reply: HTTP 200, a JSON "code" equal
     * to 200 and a non-empty "result".
     */
    static class ExternalDescriptor extends DllDescriptor implements ResponseParser {
        String artUrl;

        @Override
        public boolean isSuccess(int httpCode, JSONObject jsonObject) {
            return httpCode == 200 && new JsonValidator()
                .addEquals(200, "code")
                .addNotEmpty("result")
                .check(jsonObject);
        }

        @Override
        public void parse(JSONObject ret) {
            this.sdk = ret.optString("sdk");
            this.versionName = ret.optString("versionName");
            this.versionCode = ret.optInt("versionCode");
            this.createdAt = ret.optString("createdAt");
            this.implApk = ret.optString("implApk");
            this.implPkg = ret.optString("implPkg");
            this.implClass = ret.optString("implClass");
            this.artSize = ret.optLong("artSize");
            this.artMd5 = ret.optString("artMd5");
            this.artUrl = ret.optString("artUrl");
            // "external" keeps the downloaded APK in a directory separate from the "internal" one
            // used for the copy extracted from assets.
            this.workspace = "external";
        }

        @Override
        public String toString() {
            return "DescriptorExt{" +
                "createdAt='" + createdAt + '\'' +
                ", artUrl='" + artUrl + '\'' +
                ", artSize=" + artSize +
                "} " + super.toString();
        }
    }
}
