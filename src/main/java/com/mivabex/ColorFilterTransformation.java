/*
 * Draws a bitmap through a color filter into a new ARGB_8888 copy of the same size, leaving the
 * source bitmap untouched. a() does the drawing, and b() returns a key built from the class name
 * and the color, so two instances with the same color return equal keys.
 */
package com.mivabex;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;

import com.facebook.react.uimanager.B_2;
import com.facebook.react.uimanager.y_2;

import j3.i_2;

public final class ColorFilterTransformation implements l3.d_2 {
    private final int color;

    private final String cacheKey;

    public ColorFilterTransformation(int color) {
        this.color = color;
        // For example, color 0xFFFF0000 (-65536) gives
        // "com.mivabex.ColorFilterTransformation--65536"; a negative color produces the double
        // dash.
        this.cacheKey = ColorFilterTransformation.class.getName() + "-" + color;
    }

    @Override
    public Object a(Bitmap bitmap, i_2 size, C9.e_2 continuation) {
        Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(filtered);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // BlendMode exists only from API 29 (Q), so the blend-based tint is limited to those
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            B_2.a();
            paint.setColorFilter(y_2.a(this.color, BlendMode.COLOR));
        } else {
            // Older devices fall back to a nearly desaturated image
            ColorMatrix bwFilter = new ColorMatrix();
            // This path ignores the color field, so on older devices the output is the same
            // whatever color was given.
            bwFilter.setSaturation(0.1f);
            paint.setColorFilter(new ColorMatrixColorFilter(bwFilter));
        }
        // Drawing at the origin onto a canvas of the same size covers the whole source image.
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return filtered;
    }

    @Override
    public String b() {
        return this.cacheKey;
    }
}
