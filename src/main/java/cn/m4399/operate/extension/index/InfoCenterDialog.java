/*
 * Reuses IndexDialog (not fullscreen, web view type 0) and adds a navigation bar showing the given
 * title. The bar's back arrow calls onBackPressed(), and its tool button closes through the shared
 * close broadcast. When the title equals the information-center string, the container renders in
 * software and no URLs are intercepted. For any other title, with the game box router installed,
 * game detail links are opened in the game box app instead of the page.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;

/**
 * 复用IndexDialog，但增加了顶部导航工具条
 */
public class InfoCenterDialog extends IndexDialog {
    /**
     * The title is also compared with the information-center string to choose rendering and
     * interception.
     */
    private final String title;

    public InfoCenterDialog(Activity activity, String title, String url) {
        super(activity, false, url, 0);
        this.title = title;
    }

    @Override
    public void dismiss() {
        // After IndexDialog's receiver and sensor cleanup, the native WebView found by id is
        // destroyed.
        super.dismiss();

        WebView wv = webView.findViewById(ResUtils.getIdRes("m4399_native_webview"));
        if (wv != null) {
            wv.destroy();
        }
    }

    @Override
    protected void initData() {
        super.initData();

        View container = findViewById(ResUtils.getIdRes("m4399_ope_id_ll_container"));
        // 关闭 android 硬件加速
        if (title.equals(ResUtils.getString(ResUtils.getStringId("m4399_ope_uc_information_center")))) {
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        new NavigationBar(container)
                .setTitle(title)
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back arrow uses the dialog's own back handling, while the tool
                        // button goes through the close broadcast.
                        onBackPressed();
                    }
                })
                .setTools(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackClick();
                    }
                });
    }

    @Override
    protected UrlInterceptor[] createUrlInterceptors() {
        // Interceptors are created only for titles other than the information center, and only
        // when the game box router action is available.
        if (!title.equals(ResUtils.getString(ResUtils.getStringId("m4399_ope_uc_information_center")))
                && GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
            return new UrlInterceptor[]{
                    new UrlInterceptor() {
                        public boolean accept(String url) {
                            return shouldIntercept(url);
                        }

                        @Override
                        public boolean shouldIntercept(String url) {
                            // A match needs the game center installed and the URL to contain the
                            // fixed prefix. The last path segment without ".html" must then be
                            // digits forming a number above 0. For example, ".../123.html" gives
                            // 123 and is intercepted, ".../0.html" gives 0 and is not, and
                            // ".../abc.html" is not.
                            boolean skipPage = Checks.isGameCenterInstalled() &&
                                    TextUtils.indexOf(url, "http://a.gamebox.example/mobile") != -1;
                            if (skipPage) {
                                String gid = Uri.parse(url).getLastPathSegment().replace(".html", "");
                                skipPage = TextUtils.isDigitsOnly(gid) && Integer.parseInt(gid) > 0;
                            }
                            return skipPage;
                        }

                        @Override
                        public boolean intercept(WebView webView, String url) {
                            // The id is parsed again with the same steps shouldIntercept used to
                            // validate it.
                            String gid = Uri.parse(url).getLastPathSegment().replace(".html", "");
                            new GameBoxLauncher()
                                    .setSource(ResUtils.getStringId("m4399_ope_game_box_from_index"))
                                    .openGame(Integer.parseInt(gid))
                                    .launch(getOwnerActivity());
                            return false;
                        }
                    }
            };
        }
        // For the information center, or without the router, no interceptors are supplied.
        return null;
    }
}
