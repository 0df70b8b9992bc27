/*
 * Shows the general settings screen from R.xml.prefs_general, titles the action bar, and hides the
 * "open_at_startup" option whenever App.pollingMode is not 0.
 */
package com.vk.admin.settings;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.PrefsActivity;

public class GeneralPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_general);
        // Sets the title only when the host activity and its action bar both exist.
        if (getActivity() != null && ((PrefsActivity) getActivity()).getSupportActionBar() != null) {
            ((PrefsActivity) getActivity()).getSupportActionBar().setTitle(R.string.general_settings);
        }

        if (App.pollingMode != 0) {
            PreferenceCategory account_category = (PreferenceCategory) findPreference("category_account");
            // Removes the option from the account category rather than just disabling it.
            account_category.removePreference(findPreference("open_at_startup"));
        }
    }
}
