/*
 * Shows one spinner per community section, preselected from the settings that getGroupSettings
 * returns, and sends every spinner's position back through groups.edit when Done is tapped. KEYS,
 * TITLES, STATES and spinners are parallel arrays sharing one index per section, so a section
 * added to one must be added to all, in the same place. Loading must finish before saving does
 * anything: until settings is set, Done is ignored. The selected position is itself the value
 * sent, so the option order off, open, limited, closed doubles as the value scale.
 */
package com.vk.admin.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.ads.details.GroupInfo;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;

/**
 * Community sections (wall, photos, video, audio, documents, discussions, wiki, links, events,
 * places, contacts): each one off, open, limited or closed, saved with groups.edit.
 * Parameters: group_id long - community's id.
 */
public class GroupServiceFragment extends BaseFragment {
    /** groups.edit parameter of each section. */
    private static final String[] KEYS = {"wall", "photos", "video", "audio", "docs", "topics", "wiki",
            "links", "events", "places", "contacts"};
    /**
     * Label of each section, in the same order as KEYS.
     */
    private static final int[] TITLES = {R.string.wall, R.string.photos, R.string.video, R.string.audio,
            R.string.documents_service, R.string.discussions_service, R.string.wiki_service, R.string.links,
            R.string.events_service, R.string.places, R.string.contacts};
    /** How many states each section has: the wall also has "closed", the last four only off/on. */
    private static final int[] STATES = {4, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};

    private long groupId;
    /**
     * Null until loadSettings gets its answer; saveSettings returns early while it is null.
     */
    private GroupInfo settings;
    private LinearLayout layout;
    private ProgressBar progressBar;
    /**
     * Filled by populateViews; spinners[i] edits the section KEYS[i].
     */
    private Spinner[] spinners = new Spinner[KEYS.length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_linear_layout, container, false);
        ((BaseActivity) getActivity()).setToolbar((Toolbar) v.findViewById(R.id.toolbar));
        CommonUtils.styleToolbarOfView(v, this);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.services);
        // With no arguments groupId stays 0.
        if (getArguments() != null)
            groupId = getArguments().getLong("group_id");
        layout = (LinearLayout) v.findViewById(R.id.layout);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Its done item reaches onOptionsItemSelected, which starts the save.
        inflateToolbarMenu(R.menu.done_black);
        loadSettings();
        return v;
    }

    private void loadSettings() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("func_v", 2);
        VkApi.executeApi().getGroupSettings(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(ApiResponse response) {
                progressBar.setVisibility(View.GONE);
                // The settings are kept even when the fragment is detached; views are built only
                // while it is attached, because populateViews needs the activity and its strings.
                settings = GroupInfo.fromWrapper(response);
                if (isAdded())
                    populateViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onApiFailure(ApiError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Current value of each section, in KEYS order, so values[i] matches spinners[i].
     */
    private int[] currentValues() {
        return new int[]{settings.wallSetting, settings.photosSetting, settings.videoSetting,
                settings.audioSetting, settings.docsSetting, settings.topicsSetting, settings.wikiSetting,
                settings.linksSetting, settings.eventsSetting, settings.placesSetting, settings.contactsSetting};
    }

    private void populateViews() {
        // Indexed by setting value: 0 off, 1 open, 2 limited, 3 closed.
        String[] names = {getString(R.string.service_off), getString(R.string.service_open),
                getString(R.string.service_limited), getString(R.string.service_closed)};
        int[] values = currentValues();
        // Clears the layout so a second load does not add a second set of spinners.
        layout.removeAllViews();
        int padding = CommonUtils.dpToPx(16);
        for (int i = 0; i < KEYS.length; i++) {
            TextView title = new TextView(getActivity());
            title.setText(TITLES[i]);
            title.setPadding(padding, padding, padding, 0);
            layout.addView(title);

            String[] options = new String[STATES[i]];
            // Each section offers only its first STATES[i] names; links, with 2, gets off and
            // open.
            System.arraycopy(names, 0, options, 0, STATES[i]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinners[i] = new Spinner(getActivity());
            spinners[i].setAdapter(adapter);
            // Caps the stored value at the section's last option: a value of 3 on a 3-state
            // section selects 2, limited.
            spinners[i].setSelection(Math.min(values[i], STATES[i] - 1));
            layout.addView(spinners[i]);
        }
    }

    private void saveSettings() {
        // Done before the settings have loaded does nothing.
        if (settings == null)
            return;
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        for (int i = 0; i < KEYS.length; i++)
            params.put(KEYS[i], spinners[i].getSelectedItemPosition());
        VkApi.groupsApi().edit(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(ApiResponse response) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(App.getInstance(), R.string.done, Toast.LENGTH_SHORT).show();
                // The activity may be gone by the time the answer arrives.
                if (getActivity() != null)
                    getActivity().finish();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onApiFailure(ApiError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item saves; super is still called for every item.
        if (item.getItemId() == R.id.done)
            saveSettings();
        return super.onOptionsItemSelected(item);
    }
}
