/*
 * Static bitmap helpers, each of which draws into a new ARGB_8888 bitmap and returns it without
 * changing the bitmaps passed in.
 */
package com.valteza.comm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapUtils {

    /**
     * Crops the centre square of the bitmap into a circle.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        // The output is a square on the shorter side; for example, a 200x100 bitmap gives size
        // 100.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as a mask. SRC_IN then keeps the bitmap's pixels only where
        // the circle left alpha, and the corners stay transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the bitmap. For 200x100 with size 100, the left offset is -50
        // and the top is 0, so the middle 100x100 lands in the output.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Adds transparent padding {left, top, right, bottom} around the bitmap.
     */
    public static Bitmap addPadding(Bitmap bitmap, int[] padding) {
        // padding must have at least four entries. For example, 100x50 with {10, 5, 10, 5} gives a
        // 120x60 output.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + padding[0] + padding[2],
                bitmap.getHeight() + padding[1] + padding[3], Bitmap.Config.ARGB_8888);
        new Canvas(output).drawBitmap(bitmap, padding[0], padding[1], null);
        return output;
    }

    /**
     * Draws foreground, scaled to the size of background, over background.
     */
    public static Bitmap createBitmap(Bitmap background, Bitmap foreground) {
        Bitmap output = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(background, 0, 0, null);
        // A null source rect takes the whole foreground, which is stretched to the background's
        // size without keeping its aspect ratio. FILTER_BITMAP_FLAG smooths the scaling.
        canvas.drawBitmap(foreground, null, new Rect(0, 0, output.getWidth(), output.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }
}
