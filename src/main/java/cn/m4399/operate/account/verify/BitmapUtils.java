/*
 * Builds new bitmaps from captcha images. One method clips a bitmap to rounded corners, and the
 * other rescales a bitmap to a target height while keeping its aspect ratio. Both methods are
 * static and keep no state.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtils {
    /**
     * Clips the bitmap to a rectangle with rounded corners of the given radius.
     */
    static Bitmap roundCorners(final Bitmap bitmap, final int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // ARGB_8888 has an alpha channel, and the transparent corners outside the rounded shape
        // depend on it.
        Bitmap roundCornersBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundCornersBitmap);
        RectF rect = new RectF(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle was already drawn, so the
        // bitmap drawn next is clipped to that shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, 0, 0, paint);
        return roundCornersBitmap;
    }

    static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        int width = bitmap.getWidth();
        int originHeight = bitmap.getHeight();

        // Integer arithmetic keeps the aspect ratio: a 300x150 bitmap scaled to height 100 gives
        // 300*100/150 = 200. Multiplying before dividing keeps the fraction from being lost early.
        int destWidth = width * height / originHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(destWidth / (float) width, height / (float) originHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, width, originHeight, matrix, true);
    }

}
