/*
 * Shows a community's wall mode as four radio buttons and writes each change the user makes
 * straight back to the server. onCreateView resolves the community id, sets up the toolbar and the
 * listener, then calls load, which fetches the current mode with groups.getById and checks the
 * matching button. The binding flag is set only around that programmatic check, so the listener
 * does not send the loaded value back through save. A user's choice is turned into its position in
 * OPTION_IDS, and save sends that position to groups.edit; load and save report failure with the
 * same toast.
 */
package com.vk.admin.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The wall setting of a community (argument "group_id", else the current one): off, open,
 * limited or closed, the values 0 to 3 of groups.edit "wall". A choice is saved at once.
 */
public class WallSettingsFragment extends BaseFragment {

    /**
     * The index in this array is the wall value, so position 0 is sent as 0 and position 3 as 3;
     * the order must match the server's numbering.
     */
    private static final int[] OPTION_IDS = {R.id.wall_off, R.id.wall_open, R.id.wall_limited, R.id.wall_closed};

    private long groupId;
    private RadioGroup radioGroup;
    /** True while the loaded value is put into the radio group, so it is not saved back. */
    private boolean binding = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wall_settings, container, false);
        // Math.abs turns a negative owner-style id such as -42 into 42, the positive group id the
        // groups methods take; without the argument the current community is used.
        groupId = Math.abs(getArguments() != null && getArguments().containsKey("group_id")
                ? getArguments().getLong("group_id") : AccountManager.getCurrentGroupId());
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        CommonUtils.applyToolbarStyleToView(root, this);
        toolbar.setTitle(R.string.wall_settings);
        ((BaseActivity) getActivity()).setToolbar(toolbar);
        radioGroup = (RadioGroup) root.findViewById(R.id.wall_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Skipped while load checks a button, because RadioGroup.check fires this listener
                // too and would otherwise save the value it just read.
                if (!binding) {
                    // The position of the checked id is the wall value; an id that is not in
                    // OPTION_IDS saves nothing.
                    for (int i = 0; i < OPTION_IDS.length; i++) {
                        if (OPTION_IDS[i] == checkedId) {
                            save(i);
                        }
                    }
                }
            }
        });
        load();
        return root;
    }

    /** Reads the community's "wall" field through groups.getById. */
    private void load() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("fields", "wall");
        VkApi.groupsApi().getById(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse response) {
                // The group list is accepted in two shapes: directly as the response array, or as
                // a "groups" array inside a response object.
                JSONArray groups = response.json.optJSONArray("response");
                if (groups == null && response.json.optJSONObject("response") != null) {
                    groups = response.json.optJSONObject("response").optJSONArray("groups");
                }
                JSONObject group = groups != null ? groups.optJSONObject(0) : null;
                // A null getActivity() means the fragment was detached while the request ran, so
                // the view is left alone.
                if (group != null && getActivity() != null) {
                    // The -1 default and the range check leave the radio group unchanged when the
                    // value is missing or unknown, e.g. 4.
                    int wall = group.optInt("wall", -1);
                    if (wall >= 0 && wall < OPTION_IDS.length) {
                        binding = true;
                        radioGroup.check(OPTION_IDS[wall]);
                        binding = false;
                    }
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
                showError();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                showError();
            }
        });
    }

    private void save(int wall) {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("wall", wall);
        VkApi.groupsApi().edit(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse response) {
                // The toast is shown only while the fragment is still attached, because a detached
                // fragment has no activity to show it in.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
                showError();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                showError();
            }
        });
    }

    private void showError() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
        }
    }
}
