/*
 * Dialog that lets the user pick a manager role for someone in a community and saves it through
 * groups.editManager. showDialog preselects the user's current role using the parallel ROLES and
 * ROLE_IDS arrays, and on Save maps the checked button back to a role name. saveRole sends that
 * name; only on success does it write the role into the same UserProfile and pass the profile to
 * the listener.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.UserProfile;

/**
 * Asks for a manager role (moderator, editor or administrator) and appoints the user to it with
 * groups.editManager; the listener gets the user with the new role once the server has accepted it.
 */
public class AdminRoleDialog {

    public interface OnAdminChangedListener {
        void onAdminChanged(UserProfile role);
    }

    /**
     * Parallel to ROLE_IDS: index i is the role string sent for button i, so both arrays must stay
     * in the same order.
     */
    private static final String[] ROLES = {"moderator", "editor", "administrator"};
    private static final int[] ROLE_IDS = {R.id.role_moderator, R.id.role_editor, R.id.role_administrator};

    private Activity activity;
    private UserProfile user;
    private long groupId;
    private Group group;
    private OnAdminChangedListener listener;

    public AdminRoleDialog(Activity activity, UserProfile user, long groupId, Group group) {
        this.activity = activity;
        this.user = user;
        this.groupId = groupId;
        this.group = group;
    }

    public void setListener(OnAdminChangedListener listener) {
        this.listener = listener;
    }

    /**
     * A user who has a role starts with it checked; anyone else starts as moderator.
     */
    public void showDialog() {
        View layout = View.inflate(activity, R.layout.admin_role_dialog, null);
        final RadioGroup roleGroup = (RadioGroup) layout.findViewById(R.id.role_group);
        // Index 0, moderator, stays the default when the current role is null, empty or any string
        // not in ROLES.
        int checked = 0;
        for (int i = 0; i < ROLES.length; i++) {
            if (ROLES[i].equals(user.getRole()))
                checked = i;
        }
        roleGroup.check(ROLE_IDS[checked]);

        // Any non-empty role picks the edit title, so a user whose role is outside ROLES still
        // counts as a manager.
        boolean isManager = user.getRole() != null && user.getRole().length() > 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(isManager ? R.string.label_edit_admin : R.string.label_make_admin);
        // The community name is appended only when a Group was given; the request itself needs
        // only groupId.
        builder.setMessage(group != null ? user.getFullName() + " - " + group.getName() : user.getFullName());
        builder.setView(layout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If no button is checked, nothing is saved.
                for (int i = 0; i < ROLE_IDS.length; i++) {
                    if (roleGroup.getCheckedRadioButtonId() == ROLE_IDS[i])
                        saveRole(ROLES[i]);
                }
            }
        });
        builder.show();
    }

    private void saveRole(final String role) {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("user_id", user.getId());
        params.put("role", role);
        VkApi.groupsApi().editManager(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse response) {
                // The role is changed on the shared profile only after the server accepts it, so
                // the listener receives the updated object.
                user.setRole(role);
                // The toasts use the application context, so they do not depend on the dialog's
                // activity.
                Toast.makeText(App.getInstance(), R.string.done, Toast.LENGTH_SHORT).show();
                if (listener != null)
                    listener.onAdminChanged(user);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
            }

            @Override
            public void onApiFailure(ApiError error) {
                Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
