/* Stand-in for the emoji library's EmojiCategory (com.vanniktech.emoji): a group of emojis. */
package com.vanniktech.emoji.emoji;

public interface EmojiCategory {
    Emoji[] getEmojis();
}
