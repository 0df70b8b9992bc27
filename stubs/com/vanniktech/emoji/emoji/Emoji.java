/* Stand-in for the emoji library's Emoji (com.vanniktech.emoji, whose aar needs its own resources):
 * one emoji, its text and an image of it. The library ships a drawable a emoji; here the image is
 * the emoji as the system font draws it, written once to a PNG in the temp dir (the app's cache
 * dir on Android). */
package com.vanniktech.emoji.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Emoji {
    private static final int IMAGE_SIZE = 72;

    private final String unicode;

    public Emoji(int... codePoints) {
        this.unicode = new String(codePoints, 0, codePoints.length);
    }

    public String getUnicode() {
        return unicode;
    }

    /** Length of the unicode text in chars. */
    public int getLength() {
        return unicode.length();
    }

    /** The emoji without a skin tone; these emojis have no variants, so itself. */
    public Emoji getBase() {
        return this;
    }

    /** A PNG file of the emoji, made on first use. */
    public File getImage() {
        StringBuilder name = new StringBuilder("emoji");
        for (int i = 0; i < unicode.length(); i = unicode.offsetByCodePoints(i, 1)) {
            name.append('_').append(Integer.toHexString(unicode.codePointAt(i)));
        }
        File file = new File(System.getProperty("java.io.tmpdir"), name.append(".png").toString());
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(IMAGE_SIZE * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baseline = IMAGE_SIZE / 2f - (metrics.ascent + metrics.descent) / 2;
            new Canvas(bitmap).drawText(unicode, IMAGE_SIZE / 2f, baseline, paint);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                file.delete();
            }
        }
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Emoji && ((Emoji) o).unicode.equals(unicode);
    }

    @Override
    public int hashCode() {
        return unicode.hashCode();
    }
}
