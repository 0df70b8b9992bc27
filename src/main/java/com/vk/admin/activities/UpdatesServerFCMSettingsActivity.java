/*
 * Lets the user choose which group events this device gets notifications for, by showing a
 * checkbox per event type and syncing those choices with the server. onCreate styles the screen,
 * reads the group id from the launching intent and then calls loadSettings, which asks the server
 * for the current event list and ticks the matching boxes. The save button calls saveSettings,
 * which turns the ticked boxes back into event names, hands them to UpdatesServerHelper.setEvents
 * and closes the screen. loadSettings and saveSettings share one fixed mapping between checkbox
 * ids and event names. If loading fails, the save button is disabled.
 */
package com.vk.admin.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiClient;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.utils.DialogUtils;
import com.vk.admin.utils.JsonEncoder;
import com.vk.admin.utils.UpdatesServerHelper;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdatesServerFCMSettingsActivity extends AppCompatActivity {

    /**
     * Group whose notification settings are shown; it is 0 when the intent carries no "group_id"
     * extra. It is used both in the load request and in setEvents and disable.
     */
    long groupId;
    /**
     * Same object as this; it is kept so the anonymous callback and the encoder in loadSettings
     * can reach the activity as a Context.
     */
    Context context;
    ProgressBar progressBar;
    /**
     * Disabled by the load failure callbacks, and nothing in this class enables it again.
     */
    AppCompatButton saveButton;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TaskDescription and setTaskDescription need API 21, so older devices keep the default
        // recents entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), null, App.theme.getPrimaryColor());
            setTaskDescription(taskDesc);
        }
        setContentView(R.layout.activity_updates_server_group_settings);
        // Only small screens are locked to portrait; on large screens the user's rotation still
        // applies.
        if(!CommonUtils.isLargeScreen()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The ARGB value has alpha 0, so the toolbar is fully transparent and the layout behind it
        // shows through.
        toolbar.setBackgroundColor(0x00ffffff);
        toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_back_black_24dp);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_primary));
        getSupportActionBar().setTitle(R.string.group_events_settings);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        groupId = getIntent().getLongExtra("group_id", 0);
        context = this;
        saveButton = (AppCompatButton) findViewById(R.id.button);
        CommonUtils.styleButton(saveButton, 1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                // finish() in saveSettings only schedules the close, so the activity is still
                // usable here to hide the keyboard.
                CommonUtils.hideKeyboardForActivity(UpdatesServerFCMSettingsActivity.this);
            }
        });
        // setStatusBarColor itself needs API 21, but SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23.
        // The whole block is guarded at M so the opaque light grey bar always gets dark icons that
        // stay readable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(0xffe0e0e0);
            saveButton.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
        // Only direct children of the layout are tinted, so a checkbox nested inside another
        // ViewGroup keeps its default tint.
        for(int i = 0; i < layout.getChildCount(); i++)
        {
            View v = layout.getChildAt(i);
            if(v instanceof AppCompatCheckBox)
            {
                CommonUtils.tintCheckBox((AppCompatCheckBox) v);
            }
        }

        // Runs last, after every view is found, because its callback sets the checkboxes and the
        // save button.
        loadSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.notifications:
                // The listener given here runs disable for this group and then closes the screen.
                // The dialog returns at once, so control goes on to the default case below.
                DialogUtils.showConfirmDialogById(UpdatesServerFCMSettingsActivity.this, R.string.disable_notif_confirm, R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                UpdatesServerHelper.disable(groupId, UpdatesServerFCMSettingsActivity.this);
                                finish();
                            }
                        });
                // the result still comes from the default handling
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.updates_server_fcm_activity, menu);
        return true;
    }

    private void saveSettings() {
        ArrayList<String> params = new ArrayList<String>();
        // Each checkbox maps to exactly one event name, and loadSettings uses the same mapping in
        // reverse. Any box or name added or renamed here must be changed there too. Names are
        // appended in the order the lines appear, so ticking new_photos and joined gives the list
        // [photo_new, group_join].
        if(((AppCompatCheckBox)findViewById(R.id.new_photos)).isChecked()) params.add("photo_new");
        if(((AppCompatCheckBox)findViewById(R.id.new_audios)).isChecked()) params.add("audio_new");
        if(((AppCompatCheckBox)findViewById(R.id.new_videos)).isChecked()) params.add("video_new");

        if(((AppCompatCheckBox)findViewById(R.id.new_photos_comments)).isChecked()) params.add("photo_comment_new");
        if(((AppCompatCheckBox)findViewById(R.id.edited_photo_comments)).isChecked()) params.add("photo_comment_edit");
        if(((AppCompatCheckBox)findViewById(R.id.restored_photo_comments)).isChecked()) params.add("photo_comment_restore");
        if(((AppCompatCheckBox)findViewById(R.id.removed_photo_comments)).isChecked()) params.add("photo_comment_delete");

        if(((AppCompatCheckBox)findViewById(R.id.new_videos_comments)).isChecked()) params.add("video_comment_new");
        if(((AppCompatCheckBox)findViewById(R.id.edited_video_comments)).isChecked()) params.add("video_comment_edit");
        if(((AppCompatCheckBox)findViewById(R.id.restored_video_comments)).isChecked()) params.add("video_comment_restore");
        if(((AppCompatCheckBox)findViewById(R.id.removed_video_comments)).isChecked()) params.add("video_comment_delete");

        if(((AppCompatCheckBox)findViewById(R.id.new_comments)).isChecked()) params.add("wall_reply_new");
        if(((AppCompatCheckBox)findViewById(R.id.edited_wall_comments)).isChecked()) params.add("wall_reply_edit");
        if(((AppCompatCheckBox)findViewById(R.id.restored_wall_comments)).isChecked()) params.add("wall_reply_restore");
        if(((AppCompatCheckBox)findViewById(R.id.removed_wall_comments)).isChecked()) params.add("wall_reply_delete");

        if(((AppCompatCheckBox)findViewById(R.id.new_wall)).isChecked()) params.add("wall_post_new");
        if(((AppCompatCheckBox)findViewById(R.id.reposted_wall)).isChecked()) params.add("wall_repost");

        if(((AppCompatCheckBox)findViewById(R.id.new_topic_comments)).isChecked()) params.add("board_post_new");
        if(((AppCompatCheckBox)findViewById(R.id.edited_topic_comments)).isChecked()) params.add("board_post_edit");
        if(((AppCompatCheckBox)findViewById(R.id.removed_topic_comments)).isChecked()) params.add("board_post_delete");
        if(((AppCompatCheckBox)findViewById(R.id.restored_topic_comments)).isChecked()) params.add("board_post_restore");

        if(((AppCompatCheckBox)findViewById(R.id.new_market_comments)).isChecked()) params.add("market_comment_new");
        if(((AppCompatCheckBox)findViewById(R.id.edited_market_comments)).isChecked()) params.add("market_comment_edit");
        if(((AppCompatCheckBox)findViewById(R.id.restored_market_comments)).isChecked()) params.add("market_comment_restore");
        if(((AppCompatCheckBox)findViewById(R.id.removed_market_comments)).isChecked()) params.add("market_comment_delete");

        if(((AppCompatCheckBox)findViewById(R.id.joined)).isChecked()) params.add("group_join");
        if(((AppCompatCheckBox)findViewById(R.id.left)).isChecked()) params.add("group_leave");
        if(((AppCompatCheckBox)findViewById(R.id.new_messages)).isChecked()) params.add("message_new");

        if(((AppCompatCheckBox)findViewById(R.id.group_change_photo)).isChecked()) params.add("group_change_photo");
        if(((AppCompatCheckBox)findViewById(R.id.group_change_name)).isChecked()) params.add("group_change_name");
        if(((AppCompatCheckBox)findViewById(R.id.group_officers_edit)).isChecked()) params.add("group_officers_edit");

        // The list is passed to CommonUtils.joinWithComma before going to setEvents. With no boxes
        // ticked, an empty list is passed.
        UpdatesServerHelper.setEvents(groupId, CommonUtils.joinWithComma(params), this);
        // The screen closes right after setEvents is called and does not wait for any result.
        finish();
    }

    private void loadSettings() {
        // The request identifies this install: the group, the push token stored under "gcm_token",
        // the Android device id, the device model and the app package.
        JsonObject data = new JsonObject();
        data.addProperty("group_id", groupId);
        // If no token has been saved, getString returns null, and Gson stores registration_id as
        // JSON null instead of leaving the key out.
        data.addProperty("registration_id", PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("gcm_token", null));
        data.addProperty("device_id", Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        data.addProperty("device_name", Build.MODEL);
        data.addProperty("package", App.getContext().getPackageName());
        RequestParams request = new RequestParams();
        JsonEncoder encoder = new JsonEncoder();
        // The whole object is passed through JsonEncoder with this activity as context, and the
        // encoded result is sent as the single "data" parameter.
        request.put("data", encoder.encode(data, context));
        ApiClient.getInstance().request(request).enqueue(new ApiCallback2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiResponse response) {
                try {
                    // optJSONArray gives null when "settings" is missing or is not an array, so
                    // both cases fall into the early return below.
                    JSONArray settings = response.json.optJSONArray("settings");
                    // A missing or empty list changes no checkbox and keeps saving enabled. The
                    // boxes keep their layout defaults, and a save then sends those defaults.
                    if (settings == null || settings.length() == 0) return;
                    ArrayList<String> params = new ArrayList<String>();
                    // All elements are copied before any checkbox is touched. So if getString
                    // throws, the catch is reached with every box still in its prior state.
                    for(int i = 0; i < settings.length(); i++)
                    {
                        params.add(settings.getString(i));
                    }

                    ((AppCompatCheckBox)findViewById(R.id.new_photos)).setChecked(params.contains("photo_new"));
                    ((AppCompatCheckBox)findViewById(R.id.new_audios)).setChecked(params.contains("audio_new"));
                    ((AppCompatCheckBox)findViewById(R.id.new_videos)).setChecked(params.contains("video_new"));

                    ((AppCompatCheckBox)findViewById(R.id.new_photos_comments)).setChecked(params.contains("photo_comment_new"));
                    ((AppCompatCheckBox)findViewById(R.id.edited_photo_comments)).setChecked(params.contains("photo_comment_edit"));
                    ((AppCompatCheckBox)findViewById(R.id.restored_photo_comments)).setChecked(params.contains("photo_comment_restore"));
                    ((AppCompatCheckBox)findViewById(R.id.removed_photo_comments)).setChecked(params.contains("photo_comment_delete"));

                    ((AppCompatCheckBox)findViewById(R.id.new_videos_comments)).setChecked(params.contains("video_comment_new"));
                    ((AppCompatCheckBox)findViewById(R.id.edited_video_comments)).setChecked(params.contains("video_comment_edit"));
                    ((AppCompatCheckBox)findViewById(R.id.restored_video_comments)).setChecked(params.contains("video_comment_restore"));
                    ((AppCompatCheckBox)findViewById(R.id.removed_video_comments)).setChecked(params.contains("video_comment_delete"));

                    ((AppCompatCheckBox)findViewById(R.id.new_comments)).setChecked(params.contains("wall_reply_new"));
                    ((AppCompatCheckBox)findViewById(R.id.edited_wall_comments)).setChecked(params.contains("wall_reply_edit"));
                    ((AppCompatCheckBox)findViewById(R.id.restored_wall_comments)).setChecked(params.contains("wall_reply_restore"));
                    ((AppCompatCheckBox)findViewById(R.id.removed_wall_comments)).setChecked(params.contains("wall_reply_delete"));

                    ((AppCompatCheckBox)findViewById(R.id.new_wall)).setChecked(params.contains("wall_post_new"));
                    ((AppCompatCheckBox)findViewById(R.id.reposted_wall)).setChecked(params.contains("wall_repost"));

                    ((AppCompatCheckBox)findViewById(R.id.new_topic_comments)).setChecked(params.contains("board_post_new"));
                    ((AppCompatCheckBox)findViewById(R.id.edited_topic_comments)).setChecked(params.contains("board_post_edit"));
                    ((AppCompatCheckBox)findViewById(R.id.removed_topic_comments)).setChecked(params.contains("board_post_delete"));
                    ((AppCompatCheckBox)findViewById(R.id.restored_topic_comments)).setChecked(params.contains("board_post_restore"));

                    ((AppCompatCheckBox)findViewById(R.id.new_market_comments)).setChecked(params.contains("market_comment_new"));
                    ((AppCompatCheckBox)findViewById(R.id.edited_market_comments)).setChecked(params.contains("market_comment_edit"));
                    ((AppCompatCheckBox)findViewById(R.id.restored_market_comments)).setChecked(params.contains("market_comment_restore"));
                    ((AppCompatCheckBox)findViewById(R.id.removed_market_comments)).setChecked(params.contains("market_comment_delete"));

                    ((AppCompatCheckBox)findViewById(R.id.joined)).setChecked(params.contains("group_join"));
                    ((AppCompatCheckBox)findViewById(R.id.left)).setChecked(params.contains("group_leave"));
                    ((AppCompatCheckBox)findViewById(R.id.new_messages)).setChecked(params.contains("message_new"));

                    ((AppCompatCheckBox)findViewById(R.id.group_change_photo)).setChecked(params.contains("group_change_photo"));
                    ((AppCompatCheckBox)findViewById(R.id.group_change_name)).setChecked(params.contains("group_change_name"));
                    ((AppCompatCheckBox)findViewById(R.id.group_officers_edit)).setChecked(params.contains("group_officers_edit"));

                } catch (JSONException e) {
                    // A bad element is only logged; the screen stays as the layout defined it and
                    // saving stays enabled.
                    e.printStackTrace();
                }
            }

            // On transport failures the screen keeps its layout defaults, so saving is disabled to
            // keep those defaults from overwriting the server settings.
            @Override
            public void onNetworkFailure(CaptchaDialog error) {
                saveButton.setEnabled(false);
            }

            // API errors are treated like failures: no checkbox changes and saving is disabled.
            @Override
            public void onApiFailure(ApiError error) {
                saveButton.setEnabled(false);
            }
        });
    }

    /**
     * Only forwards to the superclass; nothing in this class starts an activity for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Adds nothing to the superclass. The load callback still holds this activity and may run
     * after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
