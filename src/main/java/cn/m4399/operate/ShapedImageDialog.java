/*
 * Shows the images in DialogRecorder.queue one after another, always displaying the head entry.
 * Gif files are rendered in the WebView through generated HTML, and png images come from
 * DialogRecorder.imageCache and go into an ImageView; entries that cannot be shown are skipped. A
 * touch launches the head entry's action; once the dialog then loses window focus, showNext
 * advances. showNext drops the head until one entry is left, then empties the queue and dismisses.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONObject;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;

class ShapedImageDialog extends HtmlDialog {
    private boolean clicked;

    public ShapedImageDialog(Activity context, String name, int style, AbsDialog.Builder builder) {
        super(context, name, style, builder);
        setOwnerActivity(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // DialogRecorder.queue must hold at least one entry here, since get(0) throws on an empty
        // list.
        showImage(DialogRecorder.queue.get(0).imagePath);
    }

    private void bindViews(int shaped_id) {
        setViewHidden(ResUtils.getIdRes("m4399_ope_special_shaped_iv_close"), true);

        setClickListener(ResUtils.getIdRes("m4399_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is reported before advancing, so its id is that of the image being
                // closed.
                reportEvent(71);
                showNext();
            }
        });

        findViewById(shaped_id).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // With nothing queued there is no action to launch, so showNext clears the
                    // queue and dismisses.
                    if (DialogRecorder.queue.size() == 0) {
                        showNext();
                        return false;
                    }
                    ActionHandler.ActionInfo actionInfo = new ActionHandler.ActionInfo();
                    actionInfo.parse(DialogRecorder.queue.get(0).action);
                    ActionHandler.launch(getOwnerActivity(), actionInfo);

                    if (Checks.isGameCenterInstalled()) {
                        reportEvent(69);
                    } else {
                        reportEvent(70);
                    }

                    clicked = true;
                }
                return false;
            }
        });
    }

    private void reportEvent(int id) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only the head entry's id is sent; if put fails, the event goes out with an empty
            // JSON object.
            jsonObject.put("id", DialogRecorder.queue.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StatHelper.report(id, jsonObject.toString());
    }

    private String buildHtml(String imagePath) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>")
                .append("<html><head>")
                .append("    <meta charset=\"UTF-8\">")
                .append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">")
                .append("    <title>img</title>")
                .append("</head>")
                .append("<body>")
                .append("    <img src=\"").append(imagePath)
                .append("\" style=\"width: 100%;height: 100%;\"/>")
                .append("</body></html>");
        return sb.toString();
    }

    private void showImage(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            showNext();
            return;
        }
        // A gif is used only if the file exists and is not empty; a missing "a.gif" fails this
        // test, then fails the png test too, and is skipped through showNext.
        int shapedId;
        // gif is shown in a WebView
        if (imagePath.endsWith("gif") && new File(imagePath).exists() && new File(imagePath).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            webView.makeTransparent();
            webView.findViewById(ResUtils.getIdRes("m4399_smooth_progress_bar")).setVisibility(View.GONE);
            WebView nativeWebView = webView.findViewById(ResUtils.getIdRes("m4399_native_webview"));
            nativeWebView.loadDataWithBaseURL(null, buildHtml("file://" + imagePath), null, null, null);

            // hide pic
            findViewById(ResUtils.getIdRes("m4399_ope_special_shaped_iv_pic")).setVisibility(View.GONE);
            shapedId = ResUtils.getIdRes("m4399_native_webview");
        } else if (imagePath.endsWith("png")) {
            // A png is shown only when its bitmap is already in imageCache; otherwise the entry is
            // skipped.
            if (DialogRecorder.imageCache.get(imagePath) == null) {
                showNext();
                return;
            }
            webView.setVisibility(View.GONE);
            ImageView shapedPic = findViewById(ResUtils.getIdRes("m4399_ope_special_shaped_iv_pic"));
            shapedPic.setVisibility(View.VISIBLE);
            shapedPic.setImageBitmap(DialogRecorder.imageCache.get(imagePath));
            shapedId = ResUtils.getIdRes("m4399_ope_special_shaped_iv_pic");
        } else {
            showNext();
            return;
        }
        bindViews(shapedId);
    }

    public void onFileLoaded(String fileName, String filePath) {
        // Nothing need to do.
    }

    private void showNext() {
        clicked = false;
        // Example: with three entries and an unreadable second one, the first is removed,
        // showImage on the second calls back here and removes it, and the third is shown.
        if (DialogRecorder.queue.size() > 1) {
            DialogRecorder.queue.remove(0);
            showImage(DialogRecorder.queue.get(0).imagePath);
        } else {
            DialogRecorder.queue.clear();
            // Dismissal is posted to the main looper, so it runs on the main thread after the
            // current handler returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss without a preceding click leaves the current image in place.
        if (!hasFocus && clicked) {
            showNext();
        }
    }

}
