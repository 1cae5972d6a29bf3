/*
 * Adds file picking to the chrome client. A page's file input starts a chooser activity through
 * the hosting HtmlFragment. That fragment must forward its onActivityResult here so the pending
 * WebView callback receives the picked URIs. From LOLLIPOP, onShowFileChooser answers under
 * REQUEST_SELECT_FILE with an array. The openFileChooser overloads answer under
 * FILE_CHOOSER_RESULT_CODE with a single Uri. Each callback field holds at most one pending
 * request and is cleared once answered.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;

@Keep
public class FileChooseWebChromeClient extends AlWebView.AlWebChromeClient {
    /**
     * Request codes are matched in onActivityResult against the branch for the running SDK level.
     */
    private final static int REQUEST_SELECT_FILE = 100;
    private final static int FILE_CHOOSER_RESULT_CODE = 2;
    private final HtmlFragment htmlFragment;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment html, AlWebView alWebView) {
        super(alWebView);
        htmlFragment = html;
    }

    private boolean tryMiuiFileChooser(Intent intent) {
        // try miui file manager
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Branches on the SDK level, not on which chooser was started.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessageArray == null) {
                    return;
                }
                // parseResult yields null on cancel, and the callback is still answered with it.
                uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessageArray = null;
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (null == uploadMessage)
                    return;
                // Cancellation or missing data answers the callback with null instead of leaving
                // it pending.
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A request that was never answered gets null before the new callback replaces it.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }

        uploadMessageArray = filePathCallback;

        try {
            htmlFragment.startActivityForResult(fileChooserParams.createIntent(), REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // Clearing the callback and returning false tells the WebView no chooser was shown.
            uploadMessageArray = null;
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_webview_show_file_chooser_failed"));
            return false;
        }

        return true;
    }

    protected void openFileChooser(ValueCallback<Uri> messageCallback) {
        uploadMessage = messageCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // The chooser is limited to images whatever type the page accepts. The result comes back
        // under FILE_CHOOSER_RESULT_CODE.
        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> messageCallback, String acceptType, String capture) {
        // Same flow as the single-argument overload. acceptType and capture are not used.
        uploadMessage = messageCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }
}
