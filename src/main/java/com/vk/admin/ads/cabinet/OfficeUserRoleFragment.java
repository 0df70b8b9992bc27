/*
 * A screen that adds a user to an ads account with a chosen role, or changes or removes that
 * user's role. For a new user, save first resolves the typed id or short name through users.get
 * and then goes through the same addUser path an existing user takes. Every request uses the inner
 * Callback, which shows the spinner on start and hides it on failure. On success, finishWithUser
 * hides the spinner, sets the activity result and closes the activity.
 */
package com.vk.admin.ads.cabinet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.model.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Role of one user in an ads account (screen 109, arguments account_id and, for a user already
 * there, user). Saving sends ads.addOfficeUsers, removing ads.removeOfficeUsers; the user goes back
 * as the result "user", with "removed" set after a removal. A new user is named by id or short
 * name and looked up with users.get first.
 */
public class OfficeUserRoleFragment extends BaseFragment {
    /**
     * ROLES and ROLE_IDS are parallel arrays: index i pairs a role name with its radio button, so
     * both must keep the same order and length.
     */
    private static final String[] ROLES = {"admin", "manager", "reports"};
    private static final int[] ROLE_IDS = {R.id.role_admin, R.id.role_manager, R.id.role_reports};

    private long accountId;
    private UserProfile user;
    private EditText userInput;
    private RadioGroup rolesGroup;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ads_office_user_role, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ads_office_user_role);
        Bundle args = getArguments();
        if (args != null) {
            accountId = args.getLong("account_id", 0);
            // A null user means the screen is adding a new user; that choice decides which views
            // are shown and which path save takes.
            user = args.getParcelable("user");
        }
        userInput = (EditText) view.findViewById(R.id.user_input);
        rolesGroup = (RadioGroup) view.findViewById(R.id.roles);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        View removeButton = view.findViewById(R.id.remove);
        if (user != null) {
            nameView.setText(user.getFullName());
            userInput.setVisibility(View.GONE);
            // If the user's role is not one of ROLES, no button gets checked, and selectedRole
            // then falls back to "manager".
            for (int i = 0; i < ROLES.length; i++)
                if (ROLES[i].equals(user.getRole()))
                    rolesGroup.check(ROLE_IDS[i]);
        } else {
            nameView.setText(R.string.add_user);
            removeButton.setVisibility(View.GONE);
            // New users start as "manager", the same value selectedRole returns when nothing is
            // checked.
            rolesGroup.check(R.id.role_manager);
        }
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        });
        return view;
    }

    private String selectedRole() {
        for (int i = 0; i < ROLE_IDS.length; i++)
            if (rolesGroup.getCheckedRadioButtonId() == ROLE_IDS[i])
                return ROLES[i];
        // Nothing checked: ROLES[1], which is "manager".
        return ROLES[1];
    }

    private void save() {
        // An existing user is already known, so the users.get lookup is skipped.
        if (user != null) {
            addUser(user);
            return;
        }
        String name = userInput.getText().toString().trim();
        // Blank input sends no request and shows nothing.
        if (name.length() == 0)
            return;
        RequestParams params = new RequestParams();
        params.put("user_ids", name);
        params.put("fields", "photo_100");
        VkApi.usersApi().get(params).execute(new Callback() {
            @Override
            public void onResult(ApiResponse result) {
                ItemList list = ItemList.fromHolder(result);
                // No match for the name: the spinner started by the lookup is hidden here, because
                // addUser will not run to hide it.
                if (list.getItems().size() == 0) {
                    setLoading(false);
                    showError();
                } else {
                    // Only the first match is used; its callback starts the spinner again.
                    addUser((UserProfile) list.getItems().get(0));
                }
            }
        });
    }

    private void addUser(final UserProfile profile) {
        // The role is read once, before the request, so the role that is sent is also the one
        // written to the profile on success.
        final String role = selectedRole();
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", profile.getId());
            object.put("role", role);
            RequestParams params = new RequestParams();
            params.put("account_id", accountId);
            // data is a JSON array holding one object, for example
            // [{"user_id":123,"role":"manager"}].
            params.put("data", new JSONArray().put(object).toString());
            VkApi.adsApi().addOfficeUsers(params).execute(new Callback() {
                @Override
                public void onResult(ApiResponse result) {
                    profile.setRole(role);
                    finishWithUser(profile, false);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void remove() {
        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        // ids is a JSON array of one id, for example "[123]". The remove button is hidden when
        // user is null, so user is set here.
        params.put("ids", new JSONArray().put(user.getId()).toString());
        VkApi.adsApi().removeOfficeUsers(params).execute(new Callback() {
            @Override
            public void onResult(ApiResponse result) {
                // The same profile goes back with removed set to true, so the caller can tell a
                // removal from a role change.
                finishWithUser(user, true);
            }
        });
    }

    private void finishWithUser(UserProfile profile, boolean removed) {
        setLoading(false);
        Activity activity = getActivity();
        // If the fragment is no longer attached, no result is set and nothing is closed.
        if (activity == null)
            return;
        Intent intent = new Intent();
        intent.putExtra("user", profile);
        intent.putExtra("removed", removed);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showError() {
        Toast.makeText(App.getInstance(), R.string.error_occurred_try_later, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the spinner while a request runs and a toast when it fails.
     */
    abstract class Callback implements ApiCallback2 {
        @Override
        public void onStart() {
            setLoading(true);
        }

        @Override
        public void onNetworkFailure(CaptchaDialog captcha) {
            // A network failure only hides the spinner; no toast is shown on this path.
            setLoading(false);
        }

        @Override
        public void onApiFailure(ApiError error) {
            setLoading(false);
            showError();
        }
    }
}
