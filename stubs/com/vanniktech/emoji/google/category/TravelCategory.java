/* Stand-in for the emoji library's Google TravelCategory (com.vanniktech.emoji): a short sample of
 * travel and places emojis, drawn with the system font (not the library's full set and images). */
package com.vanniktech.emoji.google.category;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public class TravelCategory implements EmojiCategory {
    private static final Emoji[] EMOJIS = {
            new Emoji(0x1F697),
            new Emoji(0x1F68C),
            new Emoji(0x1F680),
            new Emoji(0x1F6B2),
            new Emoji(0x1F3E0),
            new Emoji(0x1F3D6),
            new Emoji(0x1F5FD),
            new Emoji(0x1F30D)
    };

    @Override
    public Emoji[] getEmojis() {
        return EMOJIS;
    }
}
