/* Stand-in for the emoji library's Google NatureCategory (com.vanniktech.emoji): a short sample of
 * animals and nature emojis, drawn with the system font (not the library's full set and images). */
package com.vanniktech.emoji.google.category;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public class NatureCategory implements EmojiCategory {
    private static final Emoji[] EMOJIS = {
            new Emoji(0x1F436),
            new Emoji(0x1F431),
            new Emoji(0x1F43B),
            new Emoji(0x1F98A),
            new Emoji(0x1F438),
            new Emoji(0x1F332),
            new Emoji(0x1F338),
            new Emoji(0x1F31E),
            new Emoji(0x1F319),
            new Emoji(0x2B50),
            new Emoji(0x1F525),
            new Emoji(0x1F308)
    };

    @Override
    public Emoji[] getEmojis() {
        return EMOJIS;
    }
}
