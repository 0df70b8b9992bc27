/* Stand-in for the emoji library's Google FoodCategory (com.vanniktech.emoji): a short sample of
 * food and drink emojis, drawn with the system font (not the library's full set and images). */
package com.vanniktech.emoji.google.category;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public class FoodCategory implements EmojiCategory {
    private static final Emoji[] EMOJIS = {
            new Emoji(0x1F34E),
            new Emoji(0x1F34C),
            new Emoji(0x1F355),
            new Emoji(0x1F354),
            new Emoji(0x1F370),
            new Emoji(0x2615),
            new Emoji(0x1F37A),
            new Emoji(0x1F377)
    };

    @Override
    public Emoji[] getEmojis() {
        return EMOJIS;
    }
}
