/*
 * Holds a message history: an ItemList of Message2, a ProfileList of the users and groups in it,
 * the id bounds of the loaded range, and a pending list, plus loading and refreshing flags that
 * callers set. parseJson gathers users, groups and chat members into profiles, then passes
 * messages, profiles and pending to MessagesLoaderHelper.joinOwners with the owner id. Later pages
 * arrive through merge or mergeWithOrder, which keep adding profiles.
 */
package com.vk.admin.ads.details;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.utils.MessagesLoaderHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesHistoryResponse extends Attachment {

    private ItemList messages;
    private ProfileList profiles;
    /***
     * Последнее прочитанное сообщение
     */
    private long readMessageId = -1;

    private long firstMessageId;
    private long lastMessageId;

    /**
     * Also starts at -1 and changes only through setLoadedMessageId.
     */
    private long loadedMessageId = -1;
    /**
     * Passed to joinOwners on every resolveOwner call; getPending recreates it if it is null.
     */
    private ArrayList<Attachment> pending = new ArrayList<>();

    private boolean loading;
    private boolean refreshing;

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public long getFirstMessageId() {
        return firstMessageId;
    }

    public void setLoadedMessageId(long loadedMessageId) {
        this.loadedMessageId = loadedMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public long getReadMessageId() {
        return readMessageId;
    }

    public ItemList getMessages() {
        return messages;
    }

    public ArrayList<Attachment> getPending() {
        if (pending == null) {
            pending = new ArrayList<>();
        }
        return pending;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void merge(MessagesHistoryResponse response) {
        mergeWithOrder(response, false);
    }

    public void setFirstMessageId(long firstMessageId) {
        this.firstMessageId = firstMessageId;
    }

    public ProfileList getProfiles() {
        return profiles;
    }

    public long getLoadedMessageId() {
        return loadedMessageId;
    }

    public void setReadMessageId(long readMessageId) {
        this.readMessageId = readMessageId;
    }

    /**
     * With toTop, incoming messages are inserted at index 0 from last to first, keeping their
     * order: incoming [a, b, c] over current [d] gives [a, b, c, d]. Otherwise they go after the
     * current ones. Count and first and last ids are then taken from the response, and each
     * incoming profile is added.
     */
    public void mergeWithOrder(MessagesHistoryResponse response, boolean toTop) {
        if (!toTop) {
            messages.getItems().addAll(response.getMessages().getItems());
        } else {
            for (int i = response.getMessages().getItems().size() - 1; i >= 0; i--) {
                messages.getItems().add(0, response.getMessages().getItems().get(i));
            }
        }
        messages.setCount(response.getMessages().getCount());
        for (Attachment att : response.profiles.getItems()) {
            profiles.addItem(att);
        }
        lastMessageId = response.lastMessageId;
        firstMessageId = response.firstMessageId;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * Clears only the messages before merging, so profiles keep accumulating across replacements.
     */
    public void replaceWith(MessagesHistoryResponse response) {
        this.messages.getItems().clear();
        merge(response);
    }

    public void setProfiles(ProfileList profiles) {
        this.profiles = profiles;
    }

    public void setMessages(ItemList messages) {
        this.messages = messages;
    }

    @Override
    public void parseJson(JSONObject jResult) throws JSONException {
        if (jResult != null) {
            JSONObject object = jResult;
            if (jResult.has("response"))
                object = jResult.getJSONObject("response");

            messages = new ItemList(Message2.class);
            messages.parseJson(object.optJSONObject("messages"));

            firstMessageId = object.optLong("first_message_id");
            lastMessageId = object.optLong("last_message_id");

            profiles = new ProfileList();

            JSONArray jUsers = object.optJSONArray("users");

            if (jUsers != null) {
                for (int i = 0; i < jUsers.length(); i++) {
                    JSONObject userJ = jUsers.getJSONObject(i);
                    long id = userJ.optLong("id");

                    // A negative id in users is treated as a group and stored with the sign
                    // flipped, so -15 becomes 15.
                    if (id < 0) {
                        Group group = Group.fromJson(userJ);
                        group.setId(-id);
                        profiles.addItem(group);
                    } else {
                        UserProfile user = UserProfile.fromJson(userJ);
                        profiles.addItem(user);
                    }
                }
            }

            // groups is read only when it is an array; any other shape is ignored.
            if (object.opt("groups") instanceof JSONArray) {
                JSONArray jGroups = object.optJSONArray("groups");
                for (int i = 0; i < jGroups.length(); i++) {
                    Group group = Group.fromJson(jGroups.optJSONObject(i));
                    profiles.addItem(group);
                }
            }

            // check chat
            if (!object.isNull("chat")) {
                // Chat members are added as user profiles after the users and groups above.
                JSONArray chat_users = object.optJSONObject("chat").optJSONArray("users");
                for (int i = 0; i < chat_users.length(); i++) {
                    UserProfile user = UserProfile.fromJson(chat_users.optJSONObject(i));
                    profiles.addItem(user);
                }
            }

            // A missing owner_id becomes 0 before it is passed on.
            long ownerId = object.optLong("owner_id");
            resolveOwner(ownerId);
        }
    }

    /**
     * Can be called again with another owner id. It reuses the current messages, profiles and
     * pending list, so messages and profiles must already be set.
     */
    public void resolveOwner(long ownerId) {
        MessagesLoaderHelper.joinOwners(ownerId, messages.getItems(), profiles, null, pending);
    }

    @Override
    public String getTitle() {
        return null;
    }
}
