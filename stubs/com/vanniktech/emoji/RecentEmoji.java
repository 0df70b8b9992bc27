/* Stand-in for the emoji library's RecentEmoji (com.vanniktech.emoji): keeps recently used emojis. */
package com.vanniktech.emoji;

import com.vanniktech.emoji.emoji.Emoji;

import java.util.Collection;

public interface RecentEmoji {
    Collection<Emoji> getRecentEmojis();

    void addEmoji(Emoji emoji);

    void persist();
}
