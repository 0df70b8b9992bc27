/*
 * Picasso transformation that redraws an image as a rounded rectangle of the same size, with
 * corners of the given radius and a transparent margin of inset pixels on every side. transform
 * paints through a BitmapShader of the source into a fresh ARGB_8888 bitmap, then recycles the
 * source, as Picasso expects when a transformation returns a new bitmap.
 */
package com.vk.admin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedBitmapTransformation implements Transformation {

    private final int radius;
    private final int inset;

    public RoundedBitmapTransformation(int radius, int inset) {
        this.radius = radius;
        this.inset = inset;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // With a 100x80 source and inset 5 the drawn area is (5,5) to (95,75); pixels outside it
        // keep the new bitmap's transparent start.
        canvas.drawRoundRect(new RectF(inset, inset, source.getWidth() - inset, source.getHeight() - inset), radius,
                radius, paint);

        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // Picasso uses this string in its cache key for the transformed image.
        return "rounded";
    }


}
