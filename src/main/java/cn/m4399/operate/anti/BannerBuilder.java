/*
 * Builds and shows a floating banner with a notice message, an optional inline link and a
 * countdown. The link is written as an HTML anchor with a custom scheme, so clicking it reaches
 * the given callback.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.FloatBanner;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.TextHelper;

class BannerBuilder {
    static FloatBanner buildBanner(
            Activity activity, final NoticeInfo info, ResultCallback<String> callback) {
        final FloatBanner banner = FloatBanner.create();
        View bubble = Support.inflateView(ResUtils.getLayoutId("m4399_ope_banner_anti_bubble"));
        banner.setContentView(bubble);

        AlignTextView content = bubble.findViewById(ResUtils.getIdRes("m4399_ope_id_atv_content"));
        if (content != null) {
            content.setOnALabelClick(callback);
            ForumInfo link = info.link;
            // The anchor is appended only when both url and name are non-empty; otherwise the
            // plain content is shown.
            if (TextHelper.areNotEmpty(link.url, link.name)) {
                content.setStyledText(info.content + "  <a href='customonclick:"
                                + link.url + "' style='color:#ffa92d'>" + link.name + "</a>",
                        ResUtils.getColorId("m4399_ope_color_ffffff"),
                        2.5f, 13);
            } else {
                content.setStyledText(info.content,
                        ResUtils.getColorId("m4399_ope_color_ffffff"),
                        2.5f, 13);
            }
            // info.time is in seconds and is converted to milliseconds, so 5 becomes 5000.
            banner.setCountdownText(info.text, info.time * 1000L);
            // The X offset equals the navigation bar height in landscape or when the display is
            // rotated, and 0 in unrotated portrait.
            banner.setWidth(activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_width")))
                    .setX(!SdkHolder.getInstance().getConfig().isPortrait()
                            || DeviceUtils.getRotation() != 0 ? DeviceUtils.getNavBarHeight(false, activity) : 0)
                    .show(true);
        }

        // If the content view is not found, the banner is still returned but was never shown.
        return banner;
    }
}
