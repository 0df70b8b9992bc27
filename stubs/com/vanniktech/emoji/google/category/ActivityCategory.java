/* Stand-in for the emoji library's Google ActivityCategory (com.vanniktech.emoji): a short sample of
 * activities emojis, drawn with the system font (not the library's full set and images). */
package com.vanniktech.emoji.google.category;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public class ActivityCategory implements EmojiCategory {
    private static final Emoji[] EMOJIS = {
            new Emoji(0x26BD),
            new Emoji(0x1F3C0),
            new Emoji(0x1F3BE),
            new Emoji(0x1F3C6),
            new Emoji(0x1F3AE),
            new Emoji(0x1F3B2),
            new Emoji(0x1F3B8),
            new Emoji(0x1F3A8)
    };

    @Override
    public Emoji[] getEmojis() {
        return EMOJIS;
    }
}
