/*
 * Lists a community's message templates and returns one as text to the screen that started it.
 * launch stores the caller's ParametersBuilder in a static field and starts this activity for a
 * result, and onCreate takes the builder over. onCreate shows any cached list at once, then
 * replaces it with the list loaded from the server, which is cached as well. The editor screen is
 * also opened for a result; its template either replaces the row it came from or is added at the
 * top of the same list the adapter shows.
 */
package com.vk.admin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.adapters.TemplateListAdapter;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.MessageTemplate;

import java.util.ArrayList;

/**
 * The community's message templates: a tap puts the template, with its placeholders filled in,
 * into the composer (result extra "text"); the row button opens the template editor.
 */
public class TemplatesActivity extends AppCompatActivity {

    /**
     * The request code the composer checks for a chosen template.
     */
    public static final int REQUEST_TEMPLATE = 8134;
    /**
     * Request code of the editor; onActivityResult handles results only under this code.
     */
    private static final int REQUEST_EDIT = 1;

    /**
     * Placeholders a template may hold, with the label of the editor's button for each.
     */
    public static final String[][] placeholderPairs = {
            {"{first_name}", App.getInstance().getString(R.string.placeholder_first_name)},
            {"{last_name}", App.getInstance().getString(R.string.placeholder_last_name)},
            {"{community_name}", App.getInstance().getString(R.string.placeholder_community_name)}
    };

    /**
     * Turns a template's text into the text to send.
     */
    public interface ParametersBuilder {
        String build(String text);
    }

    /**
     * Fills the placeholders from the conversation's user and community.
     */
    public static abstract class UserInfo implements ParametersBuilder {
        public abstract String getUserName();

        public abstract String getUserSurname();

        public abstract String getCommunityName();

        @Override
        public String build(String text) {
            // These values must stay in the order of placeholderPairs and have at least as many
            // entries, because the loop indexes both arrays with the same i.
            String[] values = {getUserName(), getUserSurname(), getCommunityName()};
            for (int i = 0; i < placeholderPairs.length; i++) {
                // Every occurrence is replaced, and a missing value becomes an empty string: with
                // a null first name, "Hello, {first_name}!" becomes "Hello, !".
                text = text.replace(placeholderPairs[i][0], values[i] != null ? values[i] : "");
            }
            return text;
        }
    }

    /**
     * Hands the builder from launch to onCreate, since the builder is an object and is not put
     * into the intent. It holds whatever launch stored last in this process, and it is null if
     * launch has not run in it.
     */
    private static ParametersBuilder pendingBuilder;

    /**
     * Null when no builder was given; the template text is then returned with its placeholders
     * unchanged.
     */
    private ParametersBuilder builder;
    /**
     * Read from the "group_id" extra, 0 when that extra is missing; it keys both the request and
     * the cache entry.
     */
    private long groupId;
    /**
     * The one list shared with the adapter; onActivityResult changes it directly, and the empty
     * view checks it.
     */
    private ArrayList<Attachment> templates = new ArrayList<>();
    private TemplateListAdapter adapter;
    private View emptyView;

    public static void launch(Activity activity, long groupId, ParametersBuilder builder) {
        pendingBuilder = builder;
        Intent intent = new Intent(activity, TemplatesActivity.class);
        intent.putExtra("group_id", groupId);
        activity.startActivityForResult(intent, REQUEST_TEMPLATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templates);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.templates);
        builder = pendingBuilder;
        groupId = getIntent().getLongExtra("group_id", 0);

        emptyView = findViewById(R.id.templates_empty);
        RecyclerView list = (RecyclerView) findViewById(R.id.templates_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TemplateListAdapter(this, templates);
        adapter.setListener(new TemplateListAdapter.TemplateClickListener() {
            @Override
            public void onItemClick(Attachment item, int position) {
                // Items are cast to MessageTemplate, so the list may hold only templates.
                String text = ((MessageTemplate) item).getText();
                if (builder != null)
                    text = builder.build(text);
                Intent data = new Intent();
                data.putExtra("text", text);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onActionButtonClick(View view, MessageTemplate template, int position) {
                openEditor(template, position);
            }
        });
        list.setAdapter(adapter);
        findViewById(R.id.templates_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(null, -1);
            }
        });

        // The cached list is shown first, so the screen is filled before the request returns; a
        // value of any other type under this key is ignored.
        Attachment cached = ItemCache.getInstance().getItemCache().get("templates_" + groupId);
        if (cached instanceof ItemList) {
            showTemplates((ItemList) cached);
        }
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        VkApi.messagesApi().getTemplates(params).execute(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                ItemList loaded = ItemList.fromResponse(response);
                // A response that does not parse leaves the cached or empty list on screen and
                // leaves the cache as it was.
                if (loaded != null) {
                    ItemCache.getInstance().getItemCache().put("templates_" + groupId, loaded);
                    showTemplates(loaded);
                }
            }
        });
    }

    private void showTemplates(ItemList list) {
        adapter.replaceItems(list.getItems());
        emptyView.setVisibility(templates.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the template editor (screen 119) for the template, or for a new one when it is null.
     */
    private void openEditor(MessageTemplate template, int position) {
        Intent intent = new Intent(this, WrapperActivity.class);
        intent.putExtra("fragment_id", 119);
        intent.putExtra("group_id", groupId);
        // Position is sent only with an existing template, so a result without it stands for a new
        // one.
        if (template != null) {
            intent.putExtra("template", template);
            intent.putExtra("position", position);
        }
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_EDIT || resultCode != RESULT_OK || data == null)
            return;
        MessageTemplate template = data.getParcelableExtra("template");
        if (template == null)
            return;
        int position = data.getIntExtra("position", -1);
        // The position must still be inside the list: with 5 templates, position 2 replaces the
        // third row, while -1, 5 or a missing extra inserts the template at the top.
        if (data.hasExtra("position") && position >= 0 && position < templates.size()) {
            templates.set(position, template);
        } else {
            templates.add(0, template);
        }
        // Called after the shared list was changed directly rather than through the adapter.
        adapter.syncOriginalItems();
        emptyView.setVisibility(templates.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
