/* Part of the stand-in for the emoji library (com.vanniktech.emoji): the framework draws emojis
 * with the system font, so EmojiTextView and EmojiEditText only size them, with a size span over
 * each run of emoji characters. */
package com.vanniktech.emoji;

import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

final class EmojiSizeSpans {

    /** Marks the spans this class sets, so that they can be replaced. */
    private static final class EmojiSizeSpan extends AbsoluteSizeSpan {
        EmojiSizeSpan(int size) {
            super(size);
        }
    }

    private EmojiSizeSpans() {
    }

    /** Sets size (px) on every run of emoji characters in text. */
    static void apply(Spannable text, int size) {
        for (EmojiSizeSpan span : text.getSpans(0, text.length(), EmojiSizeSpan.class)) {
            text.removeSpan(span);
        }
        int i = 0;
        while (i < text.length()) {
            int codePoint = Character.codePointAt(text, i);
            if (!isEmoji(codePoint)) {
                i += Character.charCount(codePoint);
                continue;
            }
            int start = i;
            while (i < text.length()) {
                codePoint = Character.codePointAt(text, i);
                if (!isEmoji(codePoint) && codePoint != 0x200D && codePoint != 0xFE0F && codePoint != 0x20E3) {
                    break;
                }
                i += Character.charCount(codePoint);
            }
            text.setSpan(new EmojiSizeSpan(size), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static boolean isEmoji(int codePoint) {
        return codePoint >= 0x1F000 && codePoint <= 0x1FAFF
                || codePoint >= 0x2600 && codePoint <= 0x27BF
                || codePoint >= 0x2B00 && codePoint <= 0x2BFF;
    }
}
