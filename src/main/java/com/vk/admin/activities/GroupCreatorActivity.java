/*
 * Collects a title, description and type and posts groups.create. The request's onStart disables
 * the button and shows progress until the answer arrives. On success onCreated either returns the
 * new community at once or adds it, marked as admin, to the current account's cached groups. After
 * the asynchronous save it reloads the groups, makes the community current and asks MainActivity
 * to rebuild before finishing.
 */
package com.vk.admin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.db.AdminGroupsCache;
import com.vk.admin.utils.db.GroupsDbHelper;

import java.util.ArrayList;

/**
 * Creates a community (groups.create: title, description, type). Unless started with
 * "save_groups_on_finish" false, the new community joins the account's groups and becomes the
 * current one; the result is RESULT_OK with the community under "group".
 */
public class GroupCreatorActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText titleInput;
    private EditText descriptionInput;
    private RadioGroup typeGroup;
    private Button createButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_creator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_group);
        toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleInput = (EditText) findViewById(R.id.title);
        descriptionInput = (EditText) findViewById(R.id.description);
        typeGroup = (RadioGroup) findViewById(R.id.type);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        createButton = (Button) findViewById(R.id.button);
        createButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The title is trimmed; an empty title shows an error on the field and sends nothing.
        String title = titleInput.getText().toString().trim();
        if (title.length() == 0) {
            titleInput.setError(getString(R.string.cannot_be_empty));
            return;
        }
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("description", descriptionInput.getText().toString());
        int checked = typeGroup.getCheckedRadioButtonId();
        // The public and event buttons map to their types; anything else, including no button
        // checked, sends "group".
        params.put("type", checked == R.id.type_public ? "public" : (checked == R.id.type_event ? "event" : "group"));
        String token = getIntent().getStringExtra("access_token");
        // An access_token is sent only when the starter passed one in the intent.
        if (token != null)
            params.put("access_token", token);
        VkApi.groupsApi().create(params).enqueue(new ApiCallback2() {
            @Override
            public void onStart() {
                createButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(ApiResponse response) {
                progressBar.setVisibility(View.GONE);
                // The button is left disabled on success because the activity finishes after the
                // result is handled.
                onCreated(Group.fromHolder(response));
            }

            @Override
            public void onApiFailure(ApiError error) {
                progressBar.setVisibility(View.GONE);
                createButton.setEnabled(true);
                Toast.makeText(GroupCreatorActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                // A network failure only restores the form; no toast is shown here.
                progressBar.setVisibility(View.GONE);
                createButton.setEnabled(true);
            }
        });
    }

    private void onCreated(final Group group) {
        final Intent result = new Intent();
        result.putExtra("group", group);
        // When the starter turned saving off or no account is signed in, the community is returned
        // without touching the cached groups.
        if (!getIntent().getBooleanExtra("save_groups_on_finish", true) || AccountManager.getCurrentUser() == null) {
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        // The creator is the community's administrator.
        group.setAdmin(true);
        group.setAdminLevel(3);
        // The loaded list is copied, so the session's groups change only through loadGroups after
        // the save; the new community goes at the end.
        ArrayList<Attachment> groups = new ArrayList<>(AccountManager.getGroups(true));
        groups.add(group);
        new AdminGroupsCache(AccountManager.getCurrentUser().getId(), this).saveGroups(groups, new GroupsDbHelper.GroupsCallback() {
            @Override
            public void onSaved() {
                // Groups are re-read from the saved cache before the community becomes current, so
                // the stored "last_gr_" id points at a group the next account switch can find.
                AccountManager.loadGroups();
                AccountManager.setCurrentGroup(group);
                // MainActivity reloads its drawer and content on its next resume.
                MainActivity.recreateOnResume = true;
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
