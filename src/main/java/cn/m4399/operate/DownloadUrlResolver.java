package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Support;

import java.net.HttpURLConnection;

/**
 * Resolves the game center's download address of the configuration once: a HEAD request whose
 * redirect (Location) replaces it.
 */
public class DownloadUrlResolver {
    public void resolveDownloadUrl() {
        final AppConfig2.GameBox gameBox = SdkProvider.getInstance().getConfig().gameBox;
        if (TextUtils.isEmpty(gameBox.url)) {
            return;
        }
        Support.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = HttpMethod.HEAD.openConnection(RequestBuilder.head().setUrl(gameBox.url));
                    connection.setInstanceFollowRedirects(false);
                    String location = connection.getHeaderField("Location");
                    if (!TextUtils.isEmpty(location)) {
                        gameBox.url = location;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Support.log.d("resolve download url failed: {0}", e.getMessage());
                }
            }
        });
    }
}
