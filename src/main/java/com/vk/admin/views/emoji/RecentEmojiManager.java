/*
 * Keeps the emoji picker's recently used list: at most 18 emojis, one entry per base emoji, each
 * with the time it was used. The list lives in memory and is stored in SharedPreferences as one
 * string of unicode;timestamp pairs joined by '~'. getRecentEmojis loads that string only while
 * the in-memory list is empty, and persist writes it back. addEmoji changes memory only, so
 * persist must run for a change to survive.
 */
package com.vk.admin.views.emoji;

import android.content.Context;
import android.content.SharedPreferences;

import com.vanniktech.emoji.RecentEmoji;
import com.vanniktech.emoji.emoji.Emoji;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

final class RecentEmojiManager implements RecentEmoji {
	private final Context context;
	/**
	 * Starts empty, which makes the first getRecentEmojis call load from preferences.
	 */
	private RecentEntryList recents = new RecentEntryList(0);
	private Map<String, Emoji> emojiMap;

	RecentEmojiManager(Context context, Map<String, Emoji> map) {
		this.context = context.getApplicationContext();
		this.emojiMap = map;
	}

	/**
	 * Counts raw '~'-separated tokens without parsing them, so entries that getRecentEmojis would
	 * skip are still counted; an empty string gives 0.
	 */
	public static int countRecent(Context context) {
		String recents = context.getSharedPreferences("emoji-recent-manager", Context.MODE_PRIVATE).getString("recent-emojis", "");
		if (recents.length() > 0) {
			return new StringTokenizer(recents, "~").countTokens();
		}
		return 0;
	}
	private SharedPreferences prefs() {
		return context.getSharedPreferences("emoji-recent-manager", Context.MODE_PRIVATE);
	}

	@Override
	public void persist() {
		// With an empty list nothing is written, so any previously stored string is left in place.
		if (recents.size() > 0) {
			StringBuilder str = new StringBuilder(recents.size() * 5);
			for (int i = 0; i < recents.size(); ++i) {
				RecentEntry entry = recents.getEntry(i);
				str.append(entry.emoji.getUnicode()).append(";").append(entry.timestamp).append("~");
			}
			// Drops the trailing '~' so the stored string ends with a timestamp.
			str.setLength(str.length() - 1);
			prefs().edit().putString("recent-emojis", str.toString()).apply();
		}
	}



	@Override
	public Collection<Emoji> getRecentEmojis() {
		if (recents.size() == 0) {
			String recent = prefs().getString("recent-emojis", "");
			if (recent.length() > 0) {
				StringTokenizer tokens = new StringTokenizer(recent, "~");
				recents = new RecentEntryList(tokens.countTokens());
				while (tokens.hasMoreTokens()) {
					String[] data = tokens.nextToken().split(";");
					if (data.length == 2) {
						Emoji e = emojiMap.get(data[0]);
						// The length check accepts only a map entry whose emoji spans the whole
						// stored string. A timestamp that is not a number makes parseLong throw
						// out of this method.
						if (e != null && e.getLength() == data[0].length()) {
							long timestamp = Long.parseLong(data[1]);
							recents.add(e, timestamp);
						}
					}
				}
			} else {
				recents = new RecentEntryList(0);
			}
		}
		return recents.getEmojis();
	}

	@Override
	public void addEmoji(Emoji emoji) {
		recents.add(emoji);
	}

	static class RecentEntry {
		final Emoji emoji;
		final long timestamp;

		RecentEntry(Emoji a, long t) {
			this.emoji = a;
			this.timestamp = t;
		}
	}

	static class RecentEntryList {
		static final Comparator<RecentEntry> newestFirst = new Comparator<RecentEntry>() {
			@Override
			public int compare(RecentEntry lhs, RecentEntry rhs) {
				// Comparing rhs to lhs sorts in descending order: timestamps 100 and 200 come out
				// as 200, then 100.
				return Long.valueOf(rhs.timestamp).compareTo(lhs.timestamp);
			}
		};
		final List<RecentEntry> entries;

		RecentEntryList(int initialCapacity) {
			entries = new ArrayList<>(initialCapacity);
		}

		void add(Emoji emoji) {
			add(emoji, System.currentTimeMillis());
		}

		int size() {
			return entries.size();
		}

		/**
		 * Any entry sharing the new emoji's base is removed first, so variants of one base emoji
		 * replace each other. The new entry then goes to the front, and a 19th entry at index 18
		 * is dropped.
		 */
		void add(Emoji emoji, long now) {
			Iterator<RecentEntry> it = entries.iterator();
			Emoji base = emoji.getBase();
			while(it.hasNext()) {
				RecentEntry entry = it.next();
				Emoji entryBase = entry.emoji.getBase();

				if (entryBase.equals(base)) {
					it.remove();
				}
			}

			entries.add(0, new RecentEntry(emoji, now));

			// keep at most 18 recent emojis
			if (entries.size() > 18) {
				entries.remove(18);
			}
		}

		Collection<Emoji> getEmojis() {
			Collections.sort(entries, newestFirst);

			Collection<Emoji> result = new ArrayList<>(entries.size());

			for (RecentEntry entry : entries) {
				result.add(entry.emoji);
			}

			return result;
		}

		RecentEntry getEntry(int index) {
			return entries.get(index);
		}
	}
}
