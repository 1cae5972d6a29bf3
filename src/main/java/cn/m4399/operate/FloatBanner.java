/*
 * Shows a small banner as a panel window attached to the current top activity, configured through
 * chained setters and then show. The static showing flag keeps one banner attached at a time: a
 * banner shown while another is up goes into the BannerManager queue, and each dismiss removes its
 * view and shows the next queued banner. An optional countdown on the close button ticks once a
 * second and then closes the banner. Slide-in starts x at minus the banner width and steps it to
 * the target x.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.storage.PrefUtil;

public class FloatBanner {
    public boolean added;
    public boolean delayedShow;
    /**
     * Shared by all banners; true from a successful addView until dismiss, and it makes show queue
     * instead of adding.
     */
    private static boolean showing;
    /**
     * Static, so dismiss shows the next queued banner with the slide mode of the last show call.
     */
    private static boolean slideIn;
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    private View bannerView;
    private WindowManager windowManager;

    private FloatBanner() {
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        // Defaults: wrap-content size, top-end gravity and the banner animation style.
        layoutParams.windowAnimations = ResUtils.getStyleId("m4399AnimBanner");
    }

    /**
     * Moves x by step/8 every 20 ms and snaps to target once x reaches -1 or more. Example: step
     * 400 from -400 gives -350, -300 … -50, 0, then snaps to target on the eighth frame. The
     * Handler is bound to the calling thread's looper.
     */
    private void animateSlide(final int step, final int target) {
        final Handler handler = new Handler();
        final long frameIntervalMillis = 20;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                layoutParams.x += step / 8;
                layoutParams.x = layoutParams.x >= -1 ? target : layoutParams.x;
                try {
                    windowManager.updateViewLayout(bannerView, layoutParams);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Keeps posting frames while still left of -1, so the loop ends only after the
                // snap.
                if (layoutParams.x < -1) {
                    handler.postDelayed(this, frameIntervalMillis);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        };
        handler.postDelayed(runnable, frameIntervalMillis / 2);
    }

    public static FloatBanner create() {
        return new FloatBanner();
    }

    public FloatBanner setGravity(int gravity) {
        layoutParams.gravity = gravity;
        return this;
    }

    /**
     * Does nothing unless setContentView ran first and the view holds that id.
     */
    public FloatBanner bindClickListener(int resId, View.OnClickListener listener) {
        if (bannerView != null) {
            View view = bannerView.findViewById(resId);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
        return this;
    }

    /**
     * Posts to the main looper; dismiss is a no-op if the banner is already gone.
     */
    public FloatBanner dismissAfter(final long millis) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, millis);
        return this;
    }

    // 展示倒计时并定时关闭时使用
    public FloatBanner setCountdown(long totalCount, final boolean needSave) {
        // bannerView is dereferenced without a check, so setContentView must come first.
        final TextView closeText = bannerView.findViewById(ResUtils.getIdRes("m4399_ope_id_banner_action_negative"));
        if (closeText != null) {
            // Milliseconds become whole seconds. For 5000 the label shows 5, then 4, 3, 2, 1 at
            // one-second steps. On the next tick it stops and dismisses one second later. Under
            // 1000 ms gives 0, and the runnable then never dismisses.
            long total = totalCount / 1000;
            closeText.setText(ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_close_count"), total));

            final long seconds = total;
            final Runnable runnable = new Runnable() {
                long remaining = seconds;

                @Override
                public void run() {
                    if (remaining > 1) {
                        closeText.setText(ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_close_count"), --remaining));
                        closeText.postDelayed(this, 1000);
                    } else if (remaining == 1) {
                        closeText.removeCallbacks(this);
                        dismissAfter(1000);
                    }
                }
            };
            closeText.postDelayed(runnable, 1000);
            closeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With needSave, each manual close adds one to the stored counter, which stops
                    // growing at 3.
                    if (needSave && PrefUtil.getInt("KEY_CLOSE_COUNTER", 0) < 3) {
                        PrefUtil.putInt("KEY_CLOSE_COUNTER", PrefUtil.getInt("KEY_CLOSE_COUNTER", 0) + 1);
                    }

                    // Cancels the pending tick so it cannot call dismissAfter on a closed banner.
                    closeText.removeCallbacks(runnable);
                    dismiss();
                }
            });
        }
        return this;
    }

    // 确定按钮监听
    public FloatBanner setPositiveAction(View.OnClickListener listener) {
        int resId = ResUtils.getIdRes("m4399_ope_id_banner_action_positive");
        return bindClickListener(resId, listener);
    }

    // 自定义布局
    public FloatBanner setContentView(View view) {
        bannerView = view;
        return this;
    }

    // 展示倒计时并定时关闭
    public FloatBanner setCountdownText(final String text, long millis) {
        // The text is a format string with one placeholder for the seconds left, rendered as HTML;
        // it needs setContentView first.
        final TextView closeText = bannerView.findViewById(ResUtils.getIdRes("m4399_ope_id_banner_action_negative"));
        if (closeText == null) {
            return this;
        }
        final View.OnClickListener onClickListener;
        // 倒计时按钮
        if (millis > 0) {
            // millis between 1 and 999 shows 0 and never auto-closes, as the runnable acts only at
            // 1 or more.
            long total = millis / 1000;
            closeText.setText(Html.fromHtml(String.format(text, total)));

            final long seconds = total;
            final Runnable runnable = new Runnable() {
                long remaining = seconds;

                @Override
                public void run() {
                    if (remaining > 1) {
                        closeText.setText(Html.fromHtml(String.format(text, --remaining)));
                        closeText.postDelayed(this, 1000);
                    } else if (remaining == 1) {
                        closeText.removeCallbacks(this);
                        dismissAfter(1000);
                    }
                }
            };
            closeText.postDelayed(runnable, 1000);
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeText.removeCallbacks(runnable);
                    dismiss();
                }
            };
        } else {
            // 常规的常态按钮
            closeText.setText(text);
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        closeText.setOnClickListener(onClickListener);
        return this;
    }

    @SuppressLint({"WrongConstant"})
    public FloatBanner show(boolean slide) {
        try {
            // Stored before any check, so even a call that queues or fails changes the slide mode
            // dismiss later uses.
            slideIn = slide;
            Activity activity = SdkProvider.getInstance().getTopActivity();
            if (bannerView != null && (Checks.isActivityAlive(activity))) {
                windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // windowManager is already set, so a queued banner can be removed when its turn
                // ends.
                if (showing) {
                    BannerManager.getInstance().enqueue(this);
                    return this;
                }
                if (windowManager != null) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    // The activity's decor token ties this panel window to that activity.
                    layoutParams.token = activity.getWindow().getDecorView().getWindowToken();

                    int bannerWidth = activity.getResources().
                            getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_width"));

                    // An x of 0 counts as unset and takes the margin dimen, so setX(0) is
                    // overridden; delayed banners keep their x as is.
                    if (layoutParams.x == 0 && !delayedShow) {
                        layoutParams.x = activity.getResources().
                                getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_margin_left"));
                    }
                    // Remembered before the slide offset overwrites x, as the animation's end
                    // point.
                    int finalX = layoutParams.x;
                    if (slideIn) {
                        // 压到最左边，准备滑入
                        layoutParams.x = -bannerWidth;
                    }
                    // The vertical offset also reads the margin_left dimen.
                    layoutParams.y = activity.getResources().
                            getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_margin_left"));

                    final boolean isPortrait = SdkHolder.getInstance().getConfig().isPortrait();
                    // 竖屏时 适配异形屏
                    if (isPortrait) {
                        // In portrait, any non-zero status bar mode, or the one named model,
                        // pushes the banner below the status bar.
                        if (DeviceUtils.getStatusBarMode() != 0) {
                            // 移动到状态栏底部
                            layoutParams.y += DeviceUtils.getStatusBarHeight(activity);
                        } else if (cn.m4399.operate.util.DeviceUtils.model.equals("ZTE A7000")) {
                            // 无论如何移动到状态栏底部
                            layoutParams.y += DeviceUtils.getStatusBarHeight(activity);
                        }
                    }
                    layoutParams.setTitle("BannerNotification:" + System.currentTimeMillis());
                    // If addView throws, the catch below leaves added and showing false, so
                    // dismiss stays a no-op.
                    windowManager.addView(bannerView, layoutParams);
                    if (slideIn) {
                        animateSlide(bannerWidth, finalX);
                    }
                    showing = true;
                    added = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    // 清空等待队列并关闭当前弹窗
    public void dismissAll() {
        // The queue is cleared first so the dismiss below has no next banner to show.
        BannerManager.getInstance().clear();
        dismiss();
    }

    // 确定按钮文字/监听
    public void setPositiveButton(Spanned text, View.OnClickListener listener) {
        if (bannerView != null) {
            TextView textView = bannerView.findViewById(ResUtils.getIdRes("m4399_ope_id_banner_action_positive"));
            if (textView != null) {
                // Empty text keeps the layout's label, but the listener is still bound.
                if (!TextUtils.isEmpty(text)) {
                    textView.setText(text);
                }
                textView.setOnClickListener(listener);
            }
        }
    }

    // 窗口动画
    public FloatBanner setWindowAnimations(int style) {
        layoutParams.windowAnimations = style;
        return this;
    }

    // 延迟显示
    public FloatBanner showDelayed(long millis) {
        // Keeps show from resetting x to the default margin; dismiss also uses it to auto-close
        // this banner.
        delayedShow = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, millis);
        return this;
    }

    public FloatBanner dismiss() {
        // Guards against double removal and keeps an unshown banner from pulling from the queue.
        if (!added) {
            return this;
        }

        if (windowManager != null && bannerView != null) {
            try {
                windowManager.removeView(bannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showing = false;
        added = false;

        // Hands the window slot to the next queued banner, which then goes through show again.
        final FloatBanner next = BannerManager.getInstance().poll();
        if (next != null) {
            next.show(slideIn);
            // Closed five seconds later only if still attached, so a manual close beforehand is
            // not repeated.
            if (next.delayedShow) {
                // 延迟显示的横幅 5 秒后自动关闭
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (next.added) {
                            next.dismiss();
                        }
                    }
                }, 5000);
            }
        }
        return this;
    }

    /**
     * Overrides the wrap-content width set in the constructor.
     */
    public FloatBanner setWidth(int width) {
        layoutParams.width = width;
        return this;
    }

    public FloatBanner setX(int x) {
        layoutParams.x = x;
        return this;
    }
}
