/*
 * Holds the parsed share configuration and the file helpers for the shared picture. ShareInfo
 * parses the server response into four channel lists: link and picture channels, each split into
 * in-platform and other targets. It also reads the picture URL, the title, the messages and a
 * config string that share intents pass on. ShareChannel maps each func id to an icon drawable.
 * Each static helper derives a file name from the last URL segment and uses the pictures folder
 * under the SDK cache dir: clearPictures empties it, saveBitmapToFile writes there, and
 * savePictureToGallery copies a bitmap to the media store only when that cached file exists.
 */
package cn.m4399.operate.main.share;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.util.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

class ShareImages {
    /**
     * Called before each cache write, so files from earlier pictures do not stay in the folder.
     */
    static void clearPictures() {
        String cacheDir = Support.getOptions().getCacheDir();
        String dir = cacheDir + File.separator + "pictures";
        FileUtils.clearDir(dir);
    }

    /**
     * Reports FAILURE for a null bitmap, a missing cached file, a missing WRITE_EXTERNAL_STORAGE
     * permission or any exception, such as a null URI from insert. Otherwise it inserts an empty
     * media row and writes the bitmap as PNG, reporting SUCCESS only when compress returns true.
     */
    static void savePictureToGallery(Context context, Bitmap bitmap, String picUrl, ResultCallback<Void> callback) {
        if (bitmap == null) {
            callback.onResult(Result.FAILURE);
            return;
        }

        // Same name rule as the cache write: "path/photo.png" stays "photo.png" and "path/photo"
        // becomes "photo.jpg"; a URL without a slash makes substring throw.
        String picName = picUrl.substring(picUrl.lastIndexOf("/"))
                .replace("/", "");
        picName = picName.endsWith(".jpg") || picName.endsWith(".jpeg") || picName.endsWith(".png") ? picName : picName + ".jpg";
        String dir = Support.getOptions().getCacheDir() + File.separator + "pictures";
        File file = new File(dir, picName);

        // The cached file only gates the save; the bytes written come from the bitmap argument.
        if (file.exists() && Checks.hasPermissions("android.permission.WRITE_EXTERNAL_STORAGE")) {
            try {
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                OutputStream str = context.getContentResolver().openOutputStream(uri, "rw");
                boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, str);
                IoUtils.close(str);
                callback.onResult(success ? Result.SUCCESS : Result.FAILURE);
            } catch (Exception e) {
                callback.onResult(Result.FAILURE);
                e.printStackTrace();
            }
        } else {
            callback.onResult(Result.FAILURE);
        }
    }

    /**
     * Writes PNG bytes even when the name ends in .jpg. Nothing is written if the folder cannot be
     * ensured, and exceptions are swallowed, so the caller gets no signal either way.
     */
    static void saveBitmapToFile(final String picUrl, final Bitmap bitmap) {
        String png = picUrl.substring(picUrl.lastIndexOf("/"))
                .replace("/", "");
        png = png.endsWith(".jpg") || png.endsWith(".jpeg") || png.endsWith(".png") ? png : png + ".jpg";
        String dir = Support.getOptions().getCacheDir() + File.separator + "pictures";

        if (FileUtils.ensureDir(dir)) {
            File file = new File(dir, png);

            try {
                // An existing file with this name is kept, which is why cachePicture clears the
                // folder first.
                if (file.exists()) {
                    return;
                }
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * One tappable target: func is the id the fragment dispatches on, name is the label, and
     * iconRes is the drawable id.
     */
    static class ShareChannel implements Serializable {
        String func;
        String name;

        int iconRes;

        /**
         * optString gives "" for a missing key, so the switch never sees null. An unknown func
         * such as "x" returns before iconRes is set, leaving it 0 while name and func stay set.
         */
        void parse(JSONObject json) {
            name = json.optString("name");
            func = json.optString("func");
            int res;
            switch (func) {
                case "feed":
                    res = ResUtils.getDrawableId("m4399_ope_share_feed_icon");
                    break;
                case "group":
                    res = ResUtils.getDrawableId("m4399_ope_share_group_icon");
                    break;
                case "pm":
                    res = ResUtils.getDrawableId("m4399_ope_share_pm_icon");
                    break;
                case "make":
                    res = ResUtils.getDrawableId("m4399_ope_share_generate_icon");
                    break;
                case "qq":
                    res = ResUtils.getDrawableId("m4399_ope_share_qq_icon");
                    break;
                case "qzone":
                    res = ResUtils.getDrawableId("m4399_ope_share_qzone_icon");
                    break;
                case "wxpyq":
                    res = ResUtils.getDrawableId("m4399_ope_share_wzone_icon");
                    break;
                case "wxhy":
                    res = ResUtils.getDrawableId("m4399_ope_share_wechat_icon");
                    break;
                case "save":
                    res = ResUtils.getDrawableId("m4399_ope_share_save_icon");
                    break;
                default:
                    return;
            }
            iconRes = res;
        }
    }

    /**
     * Serializable so it can travel in fragment arguments. The lists start empty, so they are
     * never null even when a response section is missing.
     */
    static class ShareInfo implements ResponseParser, Serializable {
        ArrayList<ShareChannel> internalLinks = new ArrayList<>();
        ArrayList<ShareChannel> externalLinks = new ArrayList<>();
        ArrayList<ShareChannel> internalPictures = new ArrayList<>();
        ArrayList<ShareChannel> externalPictures = new ArrayList<>();

        String pictureUrl;
        String title;

        String notQqMessage;
        String saveSuccessMessage;
        String notGameboxMessage;
        String notWeixinMessage;
        String saveFailMessage;
        String shareSuccessMessage;
        String notQqZoneMessage;

        String config;

        /**
         * A null json adds nothing, so an absent key just shortens the list; list order follows
         * the call order in parse.
         */
        private void addChannel(ArrayList<ShareChannel> channels, JSONObject json) {
            if (json != null) {
                ShareChannel channel = new ShareChannel();
                channel.parse(json);
                channels.add(channel);
            }
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new JsonValidator()
                    .addEquals(200, "code")
                    .addNotEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject result) {
            if (result != null) {
                JSONObject links = result.optJSONObject("detail");
                if (links != null) {
                    JSONObject internalLink = links.optJSONObject("4399");
                    if (internalLink != null) {
                        addChannel(internalLinks, internalLink.optJSONObject("feed"));
                        addChannel(internalLinks, internalLink.optJSONObject("group"));
                        addChannel(internalLinks, internalLink.optJSONObject("pm"));
                    }

                    JSONObject externalLink = links.optJSONObject("other");
                    if (externalLink != null) {
                        // The link list offers "make" where the picture list offers "save"; the
                        // fragment's external click handler switches on exactly these ids.
                        addChannel(externalLinks, externalLink.optJSONObject("make"));
                        addChannel(externalLinks, externalLink.optJSONObject("qq"));
                        addChannel(externalLinks, externalLink.optJSONObject("qzone"));
                        addChannel(externalLinks, externalLink.optJSONObject("wxhy"));
                        addChannel(externalLinks, externalLink.optJSONObject("wxpyq"));
                    }
                }

                JSONObject pic = result.optJSONObject("pic");
                if (pic != null) {
                    JSONObject internalPic = pic.optJSONObject("4399");
                    if (internalPic != null) {
                        addChannel(internalPictures, internalPic.optJSONObject("feed"));
                        addChannel(internalPictures, internalPic.optJSONObject("group"));
                        addChannel(internalPictures, internalPic.optJSONObject("pm"));
                    }

                    JSONObject externalPic = pic.optJSONObject("other");
                    if (externalPic != null) {
                        addChannel(externalPictures, externalPic.optJSONObject("save"));
                        addChannel(externalPictures, externalPic.optJSONObject("qq"));
                        addChannel(externalPictures, externalPic.optJSONObject("qzone"));
                        addChannel(externalPictures, externalPic.optJSONObject("wxhy"));
                        addChannel(externalPictures, externalPic.optJSONObject("wxpyq"));
                    }
                    pictureUrl = pic.optString("url");
                }

                JSONObject share = result.optJSONObject("share");
                if (share != null) {
                    title = share.optString("title");
                    notGameboxMessage = share.optString("not_gamebox");
                    notQqMessage = share.optString("not_qq");
                    notQqZoneMessage = share.optString("not_qq_space");
                    notWeixinMessage = share.optString("not_weixin");
                    saveSuccessMessage = share.optString("save_success");
                    saveFailMessage = share.optString("save_fail");
                    shareSuccessMessage = share.optString("share_success");
                }

                // Passed through unparsed as the shareData extra of each share intent.
                config = result.optString("config");
            }
        }
    }
}
