/*
 * Keeps one lazily created instance whose first getInstance call loads a newline-separated synonym
 * list from the default SharedPreferences value "syns" into a static list.
 */
package com.vk.admin.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vk.admin.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SynonymStore {
    private static SynonymStore instance;

    private static List<String> synonyms;

    private SynonymStore() {
    }

    /**
     * Only the first call reads preferences; later calls return the same instance without
     * reloading, so later changes to "syns" are not seen.
     */
    public static SynonymStore getInstance() {
        if (instance == null) {
            instance = new SynonymStore();
            loadSynonyms();
        }
        return instance;
    }

    private static void loadSynonyms() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String str = preferences.getString("syns", "");
        AdminLog.logInfo("Synonyms: " + str);
        // Each line of the stored string becomes one entry; the entries are copied into an
        // ArrayList because Arrays.asList returns a fixed-size list that cannot remove.
        List<String> fixed = Arrays.asList(str.split("\n"));
        synonyms = new ArrayList<>();
        synonyms.addAll(fixed);
        // Последний элемент пустой!
        if (synonyms.get(synonyms.size() - 1).equals("")) {
            synonyms.remove(synonyms.size() - 1);
        }
        long u = preferences.getLong("syns_updated", 0L);
    }

    public void onSynonymsUpdated(String body) {
    }
}
