/* Stand-in for the emoji library's Google FlagsCategory (com.vanniktech.emoji): a short sample of
 * flags emojis, drawn with the system font (not the library's full set and images). */
package com.vanniktech.emoji.google.category;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public class FlagsCategory implements EmojiCategory {
    private static final Emoji[] EMOJIS = {
            new Emoji(0x1F1F7, 0x1F1FA),
            new Emoji(0x1F1FA, 0x1F1F8),
            new Emoji(0x1F1EC, 0x1F1E7),
            new Emoji(0x1F1E9, 0x1F1EA),
            new Emoji(0x1F1EB, 0x1F1F7),
            new Emoji(0x1F1FA, 0x1F1E6),
            new Emoji(0x1F3F3),
            new Emoji(0x1F3C1)
    };

    @Override
    public Emoji[] getEmojis() {
        return EMOJIS;
    }
}
