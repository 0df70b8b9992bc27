/* Stand-in for the emoji library's Google SymbolsCategory (com.vanniktech.emoji): a short sample of
 * symbols emojis, drawn with the system font (not the library's full set and images). */
package com.vanniktech.emoji.google.category;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public class SymbolsCategory implements EmojiCategory {
    private static final Emoji[] EMOJIS = {
            new Emoji(0x2764),
            new Emoji(0x1F494),
            new Emoji(0x2705),
            new Emoji(0x274C),
            new Emoji(0x2757),
            new Emoji(0x2753),
            new Emoji(0x1F4AF),
            new Emoji(0x267B)
    };

    @Override
    public Emoji[] getEmojis() {
        return EMOJIS;
    }
}
