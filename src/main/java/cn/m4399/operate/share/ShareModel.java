/*
 * Handles the data side of sharing. requestConfig posts device info and user state to the share
 * endpoint, and ShareEntity parses the reply into the channel lists and hint texts used by the
 * share dialog. savePicture caches a downloaded bitmap in the pictures folder under the SDK
 * storage dir, saveToGallery copies it into the media store only when that cached file exists, and
 * clearPictures deletes the folder. Every method here, and ShareDialogFragment, derives the file
 * name from the image URL the same way, so the cache check and the shared content URI refer to the
 * same file.
 */
package cn.m4399.operate.share;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.R;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ShareModel {

    private static final String SHARE_URL = "https://api.gamesdk.example/openapiv2/share.html";

    /**
     * The callback receives a ShareEntity filled by ShareEntity.parse; isSuccess decides whether
     * the reply counts as a success.
     */
    static void requestConfig(Callback<ShareEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);

        HttpClient.create().url(SHARE_URL)
                .params(params)
                .request(ShareEntity.class, callback);
    }

    /**
     * Writes the file only once: an existing file with the same name is kept, so a new image under
     * the same URL is not written until clearPictures runs. The bitmap is always PNG-encoded, even
     * when the name ends in .jpg, and any exception is ignored.
     */
    static void savePicture(String url, Bitmap bmp) {
        // Takes the text after the last slash and adds .jpg unless it already ends in .jpg, .jpeg
        // or .png. For example, x/card gives card.jpg and x/card.png gives card.png.
        String imageName = url.substring(url.lastIndexOf("/")).replace("/", "");
        imageName = (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) ? imageName : imageName + ".jpg";
        String storage = Sdk.getOptions().getStorageDir() + File.separator + "pictures";
        // Nothing is written when the folder cannot be ensured.
        if (FileUtils.ensureDir(storage)) {
            File file = new File(storage, imageName);
            try {
                if (file.exists()) {
                    return;
                }
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {

            }
        }
    }

    static void clearPictures() {
        FileUtils.delete(Sdk.getOptions().getStorageDir() + File.separator + "pictures");
    }

    /**
     * Reports BAD when the bitmap is null or the cached copy under the URL's name is missing, even
     * though the bitmap itself is what gets written. Below Android M the write needs no runtime
     * permission, so only M and later check WRITE_EXTERNAL_STORAGE.
     */
    static void saveToGallery(Context context, Bitmap bitmap, String url, Callback<Void> callback) {
        if (bitmap == null) {
            callback.onResult(AlResult.BAD);
            return;
        }

        String imageName = url.substring(url.lastIndexOf("/")).replace("/", "");
        imageName = (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) ? imageName : imageName + ".jpg";
        String path = Sdk.getOptions().getStorageDir() + File.separator + "pictures";
        File pic = new File(path, imageName);
        if (!pic.exists()) {
            callback.onResult(AlResult.BAD);
            return;
        }

        if (AppChecker.hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Inserts an empty image row and writes PNG bytes into its stream; the callback result
            // follows the return value of compress.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            try {
                OutputStream outputStream = context.getContentResolver().openOutputStream(uri, "rw");
                callback.onResult(bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream) ? AlResult.OK : AlResult.BAD);
            } catch (FileNotFoundException e) {
                callback.onResult(AlResult.BAD);
                e.printStackTrace();
            }
        } else {
            callback.onResult(AlResult.BAD);
        }

    }

    /**
     * Serializable so the dialog can receive it through fragment arguments. The lists start empty,
     * so size checks never meet null when a section is missing.
     */
    static class ShareEntity implements ResponseParser, Serializable {
        String title;
        ArrayList<ItemEntity> detailsInternal = new ArrayList<>();
        ArrayList<ItemEntity> detailsExternal = new ArrayList<>();
        ArrayList<ItemEntity> picsInternal = new ArrayList<>();
        ArrayList<ItemEntity> picsExternal = new ArrayList<>();
        String config;
        String url;

        /**
         * Hint texts supplied by the server; optString gives an empty string for any key that is
         * absent.
         */
        String notGameBox;
        String notQQ;
        String notQZone;
        String notWeChat;
        String saveSuccess;
        String saveFail;
        String shareSuccess;

        /**
         * Skips absent channels, so each list keeps the fixed key order used in parse, and missing
         * keys leave no gaps.
         */
        private void add(ArrayList<ItemEntity> brick, JSONObject json) {
            if (json != null) {
                ItemEntity item = new ItemEntity();
                item.parse(json);
                brick.add(item);
            }
        }

        /**
         * Passes only the JSON body to ResponseChecker, expecting 200 under code and requiring
         * result; the HTTP statusCode parameter is not used.
         */
        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            return new ResponseChecker()
                    .expect(200, "code")
                    .require("result")
                    .check(json);
        }

        /**
         * Reads the detail and pic sections, each split into an internal block and an other block.
         * Detail's other block offers make and pic's offers save, matching the local actions the
         * external grid handles. url comes from pic, the title and hint texts from share, and
         * config from the top level.
         */
        @Override
        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            JSONObject detail = json.optJSONObject("detail");
            if (detail != null) {
                JSONObject in = detail.optJSONObject("4399");
                if (in != null) {
                    add(detailsInternal, in.optJSONObject("feed"));
                    add(detailsInternal, in.optJSONObject("group"));
                    add(detailsInternal, in.optJSONObject("pm"));
                }

                JSONObject out = detail.optJSONObject("other");
                if (out != null) {
                    add(detailsExternal, out.optJSONObject("make"));
                    add(detailsExternal, out.optJSONObject("qq"));
                    add(detailsExternal, out.optJSONObject("qzone"));
                    add(detailsExternal, out.optJSONObject("wxhy"));
                    add(detailsExternal, out.optJSONObject("wxpyq"));
                }
            }
            JSONObject pic = json.optJSONObject("pic");
            if (pic != null) {
                JSONObject in = pic.optJSONObject("4399");
                if (in != null) {
                    add(picsInternal, in.optJSONObject("feed"));
                    add(picsInternal, in.optJSONObject("group"));
                    add(picsInternal, in.optJSONObject("pm"));
                }

                JSONObject out = pic.optJSONObject("other");
                if (out != null) {
                    add(picsExternal, out.optJSONObject("save"));
                    add(picsExternal, out.optJSONObject("qq"));
                    add(picsExternal, out.optJSONObject("qzone"));
                    add(picsExternal, out.optJSONObject("wxhy"));
                    add(picsExternal, out.optJSONObject("wxpyq"));
                }
                url = pic.optString("url");
            }
            JSONObject tips = json.optJSONObject("share");
            if (tips != null) {
                title = tips.optString("title");
                notGameBox = tips.optString("not_gamebox");
                notQQ = tips.optString("not_qq");
                notQZone = tips.optString("not_qq_space");
                notWeChat = tips.optString("not_weixin");
                saveSuccess = tips.optString("save_success");
                saveFail = tips.optString("save_fail");
                shareSuccess = tips.optString("share_success");
            }
            config = json.optString("config");
        }
    }

    /**
     * One channel cell: name is its label, func the channel id sent with the share, and icon a
     * drawable chosen from func.
     */
    static class ItemEntity implements Serializable {
        String name;
        String func;
        int icon;

        void parse(JSONObject json) {
            name = json.optString("name");
            func = json.optString("func");
            // optString never returns null, so the switch is always reached; an unrecognised func
            // leaves icon at 0.
            switch (func) {
                case "wxhy":
                    icon = R.drawable.m4399_ope_share_wechat_icon;
                    break;
                case "wxpyq":
                    icon = R.drawable.m4399_ope_share_wzone_icon;
                    break;
                case "qq":
                    icon = R.drawable.m4399_ope_share_qq_icon;
                    break;
                case "qzone":
                    icon = R.drawable.m4399_ope_share_qzone_icon;
                    break;
                case "feed":
                    icon = R.drawable.m4399_ope_share_feed_icon;
                    break;
                case "pm":
                    icon = R.drawable.m4399_ope_share_pm_icon;
                    break;
                case "group":
                    icon = R.drawable.m4399_ope_share_group_icon;
                    break;
                case "save":
                    icon = R.drawable.m4399_ope_share_save_icon;
                    break;
                case "make":
                    icon = R.drawable.m4399_ope_share_generate_icon;
                    break;
            }
        }
    }
}
