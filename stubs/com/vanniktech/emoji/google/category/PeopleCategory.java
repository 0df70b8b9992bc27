/* Stand-in for the emoji library's Google PeopleCategory (com.vanniktech.emoji): a short sample of
 * people emojis, drawn with the system font (not the library's full set and images). */
package com.vanniktech.emoji.google.category;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public class PeopleCategory implements EmojiCategory {
    private static final Emoji[] EMOJIS = {
            new Emoji(0x1F600),
            new Emoji(0x1F602),
            new Emoji(0x1F60A),
            new Emoji(0x1F60D),
            new Emoji(0x1F618),
            new Emoji(0x1F60E),
            new Emoji(0x1F914),
            new Emoji(0x1F622),
            new Emoji(0x1F621),
            new Emoji(0x1F44D),
            new Emoji(0x1F44E),
            new Emoji(0x1F44F),
            new Emoji(0x1F64F),
            new Emoji(0x1F4AA)
    };

    @Override
    public Emoji[] getEmojis() {
        return EMOJIS;
    }
}
