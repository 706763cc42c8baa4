/*
 * Holds a block captcha response as two decoded bitmaps and an id. As a ResponseParser it is
 * requested by class. isSuccess accepts only a JSON code of 100, and parse fills the three
 * package-visible fields that the dialog passes on to the layout.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * Block captcha data from server
 */
class BlockCaptchaData implements ResponseParser {
    Bitmap cropBitmap;
    Bitmap fullBitmap;
    String captchaId;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        return json.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        byte[] cropIcon = Base64.decode(json.optString("img"), Base64.DEFAULT);
        Bitmap rawCropIcon = BitmapFactory.decodeByteArray(cropIcon, 0, cropIcon.length);
        // Only the top third of the decoded image's rows is kept, using integer division. For
        // example, a 60x180 image gives a 60x60 crop.
        cropBitmap = Bitmap.createBitmap(rawCropIcon,
                0, 0, rawCropIcon.getWidth(), rawCropIcon.getHeight() / 3);

        byte[] fullIcon = Base64.decode(json.optString("img2"), Base64.DEFAULT);
        // The second image is kept exactly as decoded, with no crop.
        fullBitmap = BitmapFactory.decodeByteArray(fullIcon, 0, fullIcon.length);

        captchaId = json.optString("captchaId");
    }
}
