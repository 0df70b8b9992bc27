/*
 * Shows the developer preference screen from R.xml.prefs_dev. When the "vk_server" value changes,
 * it is saved first and then AppSettings.loadSettings() reloads settings so they reflect the new
 * server.
 */
package com.vk.admin.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.vk.admin.R;
import com.vk.admin.activities.PrefsActivity;
import com.vk.admin.cache.AppSettings;

public class DevPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_dev);
        ((PrefsActivity) getActivity()).getSupportActionBar().setTitle(R.string.dev_preferences);

        findPreference("vk_server").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // the listener runs before the value is stored: store it first, so the reload reads it
                preference.getSharedPreferences().edit().putString(preference.getKey(), (String) newValue).commit();
                AppSettings.loadSettings();
                // Returning true lets the preference accept the new value as well.
                return true;
            }
        });
    }
}
