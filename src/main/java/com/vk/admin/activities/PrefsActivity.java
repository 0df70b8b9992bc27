package com.vk.admin.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.vk.admin.R;
import com.vk.admin.settings.DevPreferencesFragment;
import com.vk.admin.settings.GeneralPreferencesFragment;

/**
 * Hosts one preference screen of the settings package under a toolbar: the developer preferences
 * when started with the boolean extra "dev", the general ones otherwise. The screen sets the
 * toolbar title itself.
 */
public class PrefsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Only on first creation. After recreation the fragment manager restores the screen
        // itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.prefs_container, getIntent().getBooleanExtra("dev", false)
                            ? new DevPreferencesFragment() : new GeneralPreferencesFragment())
                    .commit();
        }
    }
}
