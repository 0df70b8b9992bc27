/* Stand-in for the emoji library's Google ObjectsCategory (com.vanniktech.emoji): a short sample of
 * objects emojis, drawn with the system font (not the library's full set and images). */
package com.vanniktech.emoji.google.category;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public class ObjectsCategory implements EmojiCategory {
    private static final Emoji[] EMOJIS = {
            new Emoji(0x1F4F1),
            new Emoji(0x1F4BB),
            new Emoji(0x1F4F7),
            new Emoji(0x1F4A1),
            new Emoji(0x1F4DA),
            new Emoji(0x270F),
            new Emoji(0x1F511),
            new Emoji(0x1F381)
    };

    @Override
    public Emoji[] getEmojis() {
        return EMOJIS;
    }
}
