package com.vk.admin.activities;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.ads.details.NotificationSettingsItem;
import com.vk.admin.adapters.PushSettingsAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.NotifItem;
import com.vk.admin.services.MyFirebaseMessagingService;
import com.vk.admin.utils.notifications.PushSettingsChecker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Which events of one community (extra group_id) push to this device. Each switch sends the whole
 * set of event types to groups.setPushSettings.
 */
public class GroupNotificationsSettingsActivity extends AppCompatActivity {
    private long groupId;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ArrayList<Attachment> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notifications_settings);
        groupId = getIntent().getLongExtra("group_id", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.push_events);
        toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadSettings();
    }

    private void loadSettings() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("device_id", Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("func_v", 2);
        VkApi.executeApi().checkNotificationsSettings(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(ApiResponse response) {
                progressBar.setVisibility(View.GONE);
                NotificationSettingsItem settings = NotificationSettingsItem.fromHolder(response);
                items = settings.getItems() != null ? settings.getItems() : new ArrayList<Attachment>();
                PushSettingsAdapter adapter = new PushSettingsAdapter(GroupNotificationsSettingsActivity.this, items);
                adapter.setSettingListener(new PushSettingsAdapter.OnPushSettingChangedListener() {
                    @Override
                    public void onPushSettingChanged(NotifItem item, boolean checked) {
                        if ("message_new".equals(item.getType()))
                            PushSettingsChecker.setMessagePushEnabled(-groupId, checked);
                        saveSettings();
                    }
                });
                recyclerView.setAdapter(adapter);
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
     * Sends one entry per event type, in list order, with its current switch state.
     */
    private void saveSettings() {
        Map<String, Boolean> states = new LinkedHashMap<>();
        for (Attachment a : items) {
            if (a instanceof NotifItem) {
                NotifItem item = (NotifItem) a;
                states.put(item.getType(), Boolean.TRUE.equals(item.getChecked()));
            }
        }
        JSONArray settings = new JSONArray();
        for (Map.Entry<String, Boolean> state : states.entrySet())
            settings.put(PushSettingsChecker.buildSettingJson(state.getKey(), state.getValue()));

        RequestParams params = new RequestParams();
        params.put("settings", settings);
        MyFirebaseMessagingService.putPushParams(params);
        params.remove("group_id");
        params.put("group_ids", groupId);
        VkApi.groupsApi().setPushSettings(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse response) {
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
