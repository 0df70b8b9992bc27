/*
 * Loads conversation lists and per-peer message histories from the API, falls back to a local
 * database for lists, and links each message to its owner and sender profiles. Dialog-list loads
 * are limited to one per access token through the static dialogsInProgress list, share in-flight
 * requests by tag and report through DialogsListener. A history load is two requests on one
 * listener: the messages page, whose referenced user and group ids are collected, then a
 * users-and-groups request whose profiles are merged in before the result is stored in ItemCache
 * under "dialog_<peer>_<helper peerId>" and passed to DialogHistoryListener. joinOwners attaches
 * profiles, inserts date separators into histories and reports messages whose profiles are
 * missing.
 */
package com.vk.admin.utils;

import android.os.Handler;
import android.os.Message;

import com.vk.admin.App;
import com.vk.admin.AccountManager;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.ConversationsResponse;
import com.vk.admin.ads.details.MessagesHistoryResponse;
import com.vk.admin.ads.details.ProfileList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.utils.db.DialogsDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesLoaderHelper {

    /**
     * Access tokens with a dialog-list load in flight; static so every helper instance sees it. An
     * entry is removed on result, on either failure, or when onResponse throws.
     */
    public static ArrayList<String> dialogsInProgress = new ArrayList<>();
    private DialogsListener listener;
    /**
     * Peer the helper works for: negative means a group, whose conversations are requested with
     * group_id set to its negation; positive is added to history profile lookups as a user.
     */
    private long peerId;
    /**
     * Part of the dialog-list request tag, so helpers with different session ids do not share an
     * in-flight request.
     */
    private int sessionId;
    private String accessToken;
    /**
     * Carries a history response between its two phases: the message page is parsed first and
     * stored here under the request tag, and kept by its listener until the profiles response arrives.
     */
    private Map<String, Object> responseCache = new HashMap<>();

    public MessagesLoaderHelper(long peerId, DialogsListener callback, int sessionId) {
        this.listener = callback;
        this.peerId = peerId;
        // The token is captured once at construction and used for every dialog-list request and
        // the in-progress mark.
        this.accessToken = AccountManager.getAccessToken();
        this.sessionId = sessionId;
    }

    /**
     * Keeps the list free of duplicates with a linear contains check.
     */
    public static void addUniqueId(ArrayList<Long> list, long id) {
        if (!list.contains(id))
            list.add(id);
    }

    /**
     * Entry placed at the head of a group's conversation list, carrying only the group's peer id.
     */
    public static ArgHolder makeGroupEntry(long peerId) {
        ArgHolder holder = new ArgHolder();
        holder.setArgs(peerId);
        return holder;
    }

    /**
     * Joins without a pending list or an extra owner list.
     */
    public static boolean joinOwners(long peer, ItemList itemList, ProfileList profileList) {
        return joinOwners(peer, itemList.getItems(), profileList, null);
    }

    public static boolean joinOwners(long peer, ArrayList<Attachment> objects, ProfileList owners, ProfileList alsoOwners) {
        return joinOwners(peer, objects, owners, alsoOwners, null);
    }

    /**
     * Links each Dialog's message or each Message2 to its peer profile, sender profile and, for
     * actions with a member id, the member's profile, all looked up by id in owners; other entry
     * types are skipped. Returns true when owners is null or any profile was missing; misses are
     * also added to pending, possibly more than once for one message. For histories it also
     * inserts date separators and recurses into forwarded messages.
     */
    public static boolean joinOwners(long peer, ArrayList<Attachment> objects, ProfileList owners, ProfileList alsoOwners, ArrayList<Attachment> pending) {
        if (owners == null)
            return true;

        // Date of the last non-service message seen, or null before the first one.
        Long dateDelimiter = null;
        // Size at entry, before any separators are added; used only to allow the trailing
        // separator for lists that started with under 200 entries.
        int lastWorthwhileItem = objects.size();
        boolean pendingStuff = false;
        boolean isMessageHistory = false;
        for (int i = 0; i < objects.size(); i++) {
            Attachment dataItem = objects.get(i);
            Message2 item = null;
            if (dataItem instanceof Dialog) {
                item = ((Dialog) dataItem).getMessage();
            } else if (dataItem instanceof Message2) {
                isMessageHistory = true;
                item = (Message2) dataItem;
            } else {
                continue;
            }

            Attachment profile = (Attachment) owners.getItemsById().get(item.getPeerId());
            if (profile == null) {
                AdminLog.logInfo("MessageLoaderHelper: user object join owners: not found " + item.getPeerId());
                if (pending != null) {
                    pending.add(item);
                }
                pendingStuff = true;
            }
            // Set even when the lookup failed, so the message's owner becomes null.
            item.setOwner(profile);
            if (alsoOwners != null) {
                alsoOwners.addItem(profile);
            }

            profile = (Attachment) owners.getItemsById().get(item.getFromId());
            if (profile == null) {
                AdminLog.logInfo("MessageLoaderHelper: from object join owners: not found " + item.getFromId());
                if (pending != null) {
                    pending.add(item);
                }
                pendingStuff = true;
            }
            item.setSender(profile);
            if (alsoOwners != null) {
                alsoOwners.addItem(item.getSender());
            }

            if (item.getActionType() != null) {
                if (item.getMemberId() != 0) {
                    profile = (Attachment) owners.getItemsById().get(item.getMemberId());
                    if (profile == null) {
                        if (pending != null) {
                            pending.add(item);
                        }
                        AdminLog.logInfo("MessageLoaderHelper: join owners: not found action MID " + item.getMemberId());
                        pendingStuff = true;
                    } else if (alsoOwners != null) {
                        alsoOwners.addItem(profile);
                    }
                }
                // formatAction gets the whole owners list whether or not the member was found.
                item.formatAction(owners);
            }

            if (isMessageHistory) {
                // insert date separators between messages of different days
                if (!item.isService()) {
                    // On the last entry of a list that started with under 200 entries, a separator
                    // with its date is appended, and i is advanced so the loop ends without
                    // visiting it; this branch wins even if the date changed there. Otherwise,
                    // when the previous non-service message's "dd MMMM" date differs from this
                    // one's date text, a separator with the previous date is put in front of this
                    // message and i moves past it. Example: messages dated 3 May then 2 May become
                    // 3 May message, 3 May separator, 2 May message.
                    if (i == objects.size() - 1 && lastWorthwhileItem < 200 && objects.size() > 0) {
                        objects.add(objects.size(), createDateSeparator(item.getDate()));
                        i++;
                    } else if (dateDelimiter != null && !CommonUtils.formatDateWithPattern(dateDelimiter, "dd MMMM").toString().equals(item.getDateText())) {
                        objects.add(i, createDateSeparator(dateDelimiter));
                        i++;
                    }

                    dateDelimiter = item.getDate();
                }

                if (item.getForwardedMessages() != null) {
                    // Nested messages are joined without the pending list, so a miss inside them
                    // marks the outer message pending instead.
                    boolean result = joinOwners(peer, item.getForwardedMessages(), owners, alsoOwners);
                    if (result) {
                        if (pending != null) {
                            pending.add(item);
                        }
                        pendingStuff = true;
                    }
                }
            }
        }

        return pendingStuff;
    }

    /**
     * Reads dialogs and users from the database on a new thread, adds the group entry for a group,
     * and joins owners. onDialogsReceived runs on that worker thread, while onDialogsChanged is
     * delivered through a Handler created on the calling thread, which therefore needs a Looper.
     */
    public void loadCachedDialogsAsync() {
        final Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                Object[] args = (Object[]) message.obj;
                ItemList dialogs = (ItemList) args[0];
                ProfileList users = (ProfileList) args[1];
                if (listener != null)
                    listener.onDialogsChanged(dialogs, users, true);
                return true;
            }

        });
        new Thread(new Runnable() {

            @Override
            public void run() {
                DialogsDbHelper helper = new DialogsDbHelper(App.getInstance(), peerId);
                ArrayList<Attachment> dialogs = helper.loadDialogs();
                if (peerId < 0)
                    dialogs.add(0, makeGroupEntry(peerId));
                ProfileList users = helper.loadUsers();

                ItemList itemList = new ItemList(Dialog.class);
                itemList.getItems().addAll(dialogs);
                joinOwners(peerId, itemList, users);

                Object[] result = {itemList, users};
                if (listener != null)
                    listener.onDialogsReceived(itemList, users, true);
                Message message = new Message();
                message.obj = result;
                handler.sendMessage(message);
                AdminLog.logInfo("MessageLoaderHelper: Dialogs loaded from DB");
            }
        }).start();
    }

    /**
     * A service message of type "date" with empty attachments, used as a day separator in
     * histories.
     */
    public static Message2 createDateSeparator(long date) {
        Message2 message2 = new Message2();
        message2.setDate(date);
        message2.setServiceType("date");
        message2.setAttachments(new AttachmentInfo());
        return message2;
    }

    /**
     * A second call while a load for the same token is in flight is logged and dropped rather than
     * queued.
     */
    public void requestDialogs(long startMessageId, int offset, int filter) {
        if (!dialogsInProgress.contains(accessToken)) {
            dialogsInProgress.add(accessToken);
            loadDialogs(startMessageId, offset, filter);
        } else {
            AdminLog.logInfo("MessagesLoaderHelper: getDialogsTask already exists");
        }
    }

    /**
     * Synchronous form of loadCachedDialogsAsync: both listener callbacks run on the calling
     * thread, received first and changed second.
     */
    public void loadCachedDialogs() {
        DialogsDbHelper helper = new DialogsDbHelper(App.getInstance(), peerId);
        ArrayList<Attachment> dialogs = helper.loadDialogs();
        ProfileList users = helper.loadUsers();

        ItemList itemList = new ItemList(Dialog.class);
        if (peerId < 0)
            dialogs.add(0, makeGroupEntry(peerId));
        itemList.getItems().addAll(dialogs);
        joinOwners(peerId, itemList, users);

        Object[] result = {itemList, users};
        if (listener != null) {
            listener.onDialogsReceived(itemList, users, true);
            listener.onDialogsChanged(itemList, users, true);
        }
        if (listener != null)
            AdminLog.logInfo("MessageLoaderHelper: Dialogs loaded from DB");
    }

    /**
     * Sends getConversations under the tag "get_dialogs_<peerId>_<sessionId>", or joins the
     * request already pending under that tag. onResponse reports the parsed conversations with
     * owners joined; onResult reports them again as changed, adding the group entry only to the
     * unfiltered first page of a group. Either failure clears the in-progress mark and falls back
     * to the database.
     */
    private void loadDialogs(long startMessageId, int offset, int filter) {
        AlbumResponseListener callback = new AlbumResponseListener() {

            @Override
            public void onStart() {
                if (listener != null)
                    listener.setLoading(true);
            }

            @Override
            public void onResponse(Attachment response, JSONObject json) {
                try {
                    ConversationsResponse dialogs = (ConversationsResponse) response;
                    ProfileList users = dialogs.getProfiles();
                    joinOwners(peerId, dialogs.getConversations(), users);
                    if (listener != null)
                        listener.onDialogsReceived(dialogs.getConversations(), users, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    dialogsInProgress.remove(accessToken);
                }
            }

            @Override
            public void onResult(ApiResponse response) {
                ConversationsResponse dialogs = ConversationsResponse.fromContext(response);
                if (filter == 0 && startMessageId == 0 && peerId < 0) {
                    dialogs.getConversations().getItems().add(0, makeGroupEntry(peerId));
                }

                if (listener != null) {
                    listener.onDialogsChanged(dialogs.getConversations(), dialogs.getProfiles(), false);
                    listener.setLoading(false);
                }
                dialogsInProgress.remove(accessToken);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog error) {
                dialogsInProgress.remove(accessToken);
                if (listener != null)
                    listener.setLoading(false);
                loadCachedDialogsAsync();
            }

            @Override
            public void onApiFailure(ApiError error) {
                dialogsInProgress.remove(accessToken);
                if (listener != null)
                    listener.setLoading(false);
                loadCachedDialogsAsync();
            }
        };

        if (VkApi.getRequest("get_dialogs_" + peerId + "_" + sessionId) == null) {
            RequestParams requestParams = new RequestParams();
            // The offset argument is sent as the page size.
            requestParams.put("count", offset);
            requestParams.put("access_token", accessToken);
            if (peerId < 0) {
                requestParams.put("group_id", -peerId);
                // Filters apply only for groups: 1 unread, 2 important, 3 unanswered; 0 or any
                // other value sends no filter.
                switch (filter) {
                    //unread
                    case 1:
                        requestParams.put("filter", "unread");
                        break;
                    //important
                    case 2:
                        requestParams.put("filter", "important");
                        break;
                    //unanswered
                    case 3:
                        requestParams.put("filter", "unanswered");
                        break;
                    //all
                    case 0:
                        break;
                }
            }
            requestParams.put("extended", 1);
            requestParams.put("fields", "photo_100,photo_200,online,online_mobile");
            if (startMessageId != 0)
                requestParams.put("start_message_id", startMessageId);
            VkApi.executeApi().getConversations(requestParams)
                    .execute("get_dialogs_" + peerId + "_" + sessionId, callback);
        } else {
            VkApi.getRequest("get_dialogs_" + peerId + "_" + sessionId).addCallback(callback);
            if (listener != null)
                listener.setLoading(true);
        }
    }

    public void getDialogHistory(long peerId, long startMessageId, int offset, DialogHistoryListener listener) {
        getDialogHistory(peerId, startMessageId, offset, false, listener);
    }

    /**
     * startMessageId -1 means the newest page: any cached history is shown at once and then
     * replaced by the new result. Otherwise the page starts at startMessageId with the given
     * offset and is merged into the cached history in order, appended when append is set. At most
     * one request per tag runs; a second call adds its listener to the pending one.
     */
    public void getDialogHistory(final long peerId, final long startMessageId, int offset, final boolean append, final DialogHistoryListener listener) {

        MessagesHistoryResponse cachedDialog = getCachedDialog(peerId);
        if (cachedDialog != null && listener != null && startMessageId == -1) {
            listener.onHistoryLoaded(cachedDialog, cachedDialog.getMessages().getItems().size(), true);
        }

        // Keyed by the requested peer and this helper's peer, so histories for different peers
        // load separately.
        final String httpClientTag = "get_dialog_" + peerId + "_" + this.peerId;
        AlbumResponseListener responseListener = new AlbumResponseListener() {
            // Per-request state lives in this anonymous listener, because the same instance
            // receives both the messages response and the profiles response.
            MessagesHistoryResponse history;
            List<Long> users = new ArrayList<>();
            List<Long> groups = new ArrayList<>();
            // Counts profile requests; requestMissingProfiles stops after six, or when there are
            // no ids to ask for.
            int retries = 0;
            Object[] staged;

            @Override
            public void onStart() {

            }

            @Override
            public void onResponse(Attachment response, JSONObject json) {
                try {
                    JSONObject jResponse = json.getJSONObject("response");
                    // First phase: collects every id the messages refer to, plus this helper's
                    // peer and the requested peer, as users when positive and as groups by
                    // negation when negative. Example: helper peer -123 and requested peer 456 add
                    // group 123 and user 456.
                    if (jResponse.has("messages")) {
                        ItemList messages = new ItemList(Message2.class);
                        messages.fromJson(jResponse.optJSONObject("messages"));
                        for (Attachment attachment : messages.getItems()) {
                            Message2 msg = (Message2) attachment;
                            msg.collectIds(users, groups);
                        }
                        if (MessagesLoaderHelper.this.peerId > 0)
                            users.add(MessagesLoaderHelper.this.peerId);
                        else
                            groups.add(-MessagesLoaderHelper.this.peerId);
                        if (peerId > 0)
                            users.add(peerId);
                        else
                            groups.add(-peerId);
                        // Slot 0 holds the messages, 1 the chat member profiles or null when the
                        // response has no chat, 2 the first message id, 3 the last message id.
                        Object[] result = new Object[4];
                        result[0] = messages;
                        result[2] = jResponse.optLong("first_message_id");
                        result[3] = jResponse.optLong("last_message_id");
                        if (!jResponse.isNull("chat")) {
                            ProfileList profiles = new ProfileList();
                            JSONArray cUsers = jResponse.optJSONObject("chat").optJSONArray("users");
                            for (int i = 0; i < cUsers.length(); i++) {
                                profiles.addItem(UserProfile.fromJson(cUsers.optJSONObject(i)));
                            }
                            result[1] = profiles;
                        }
                        responseCache.put(httpClientTag, result);
                        staged = result;
                    } else if (jResponse.has("users") && !jResponse.isNull("users")) {
                        // Second phase: expects this listener's history phase to have staged its data.
                        // If it did not, result is null and reading it fails, because only
                        // JSONException is caught.
                        ProfileList profiles = (ProfileList) response;
                        history = new MessagesHistoryResponse();
                        Object[] result = staged;
                        ItemList messages = (ItemList) result[0];
                        if (result[1] != null)
                            profiles.merge((ProfileList) result[1]);
                        history.setMessages(messages);
                        history.setFirstMessageId((Long) result[2]);
                        history.setLastMessageId((Long) result[3]);
                        history.setProfiles(profiles);
                        history.resolveOwner(MessagesLoaderHelper.this.peerId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Asks for the collected users and groups with this same listener, so the answer comes
            // back through onResponse and onResult as the second phase.
            private void requestMissingProfiles() {
                if (retries > 5 || (users.size() == 0 && groups.size() == 0))
                    return;
                retries++;
                RequestParams params = new RequestParams();
                params.put("users", CommonUtils.joinIds(users));
                params.put("groups", CommonUtils.joinIds(groups));
                String httpClientTag = "get_dialog_users_" + peerId + "_" + MessagesLoaderHelper.this.peerId;
                VkApi.executeApi().getUsersAndGroups(params).execute(httpClientTag, this);

            }

            @Override
            public void onResult(ApiResponse response) {
                try {
                    JSONObject jResponse = response.json.getJSONObject("response");
                    // A messages response only triggers the profile request; nothing is published
                    // until the users response arrives.
                    if (jResponse.has("messages")) {
                        requestMissingProfiles();
                    } else if (jResponse.has("users")) {
                        // A null users field is treated as incomplete and the profile request is
                        // repeated, within the retry limit.
                        if (jResponse.isNull("users")) {
                            requestMissingProfiles();
                            return;
                        }
                        String cacheKey = "dialog_" + peerId + "_" + MessagesLoaderHelper.this.peerId;
                        if (startMessageId == -1) {
                            if (cachedDialog != null)
                                cachedDialog.replaceWith(history);
                            else
                                ItemCache.getInstance().getItemCache().put(cacheKey, history);
                        } else {
                            if (cachedDialog != null)
                                cachedDialog.mergeWithOrder(history, append);
                            else
                                ItemCache.getInstance().getItemCache().put(cacheKey, history);
                        }
                        // The listener gets the cached object when one existed, since the new
                        // history was folded into it, but the count is of the newly loaded
                        // messages.
                        if (listener != null)
                            listener.onHistoryLoaded(cachedDialog == null ? history : cachedDialog, history.getMessages().getItems().size(), false);
                        // Messages whose profiles could not be joined are fetched again by id
                        // through LongPollMessagesHelper, each mapped to the requested peer.
                        if (history.getPending().size() > 0) {
                            AdminLog.logInfo("MessagesLoaderHelper: get dialog history: Not all messages were parsed");
                            ArrayList<Long> messageIds = new ArrayList<>();
                            Map<Long, Long> destinations = new HashMap<>();
                            for (Attachment atom : history.getPending()) {
                                Message2 message = (Message2) atom;
                                messageIds.add(message.getId());
                                destinations.put(message.getId(), peerId);
                            }
                            new LongPollMessagesHelper(null, null).fetchMessagesByIds(messageIds, destinations, null, MessagesLoaderHelper.this.peerId);
                        }
                        // Clears the first-phase data only after a complete profiles response;
                        // a retry caused by null users reads it from this listener's staged copy.
                        responseCache.remove(httpClientTag);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures of either phase are ignored, so the listener is not called and any cached
            // history shown earlier stays.
            @Override
            public void onNetworkFailure(CaptchaDialog error) {

            }

            @Override
            public void onApiFailure(ApiError error) {

            }
        };

        if (VkApi.getRequest(httpClientTag) == null) {
            RequestParams params = new RequestParams();
            if (this.peerId < 0)
                params.put("group_id", -this.peerId);
            params.put("peer_id", peerId);
            params.put("count", 200);
            // Without a start id no paging parameters are sent, so the request asks for the newest
            // 200 messages.
            if (startMessageId != -1) {
                params.put("start_message_id", startMessageId);
                params.put("offset", offset);
            }
            // peer ids above 2000000000 denote chats
            if (startMessageId == -1 && peerId > 2000000000) {
                // Example: peer 2000000007 sends chat_id 7; chat_id is sent only for the newest
                // page.
                params.put("chat_id", peerId - 2000000000);
            }
            VkApi.executeApi().getDialogHistory(params).execute(httpClientTag, responseListener);
        } else {
            VkApi.getRequest(httpClientTag).addCallback(responseListener);
        }
    }

    /**
     * Uses the same key that onResult writes, so it returns what an earlier history load stored,
     * or null.
     */
    public MessagesHistoryResponse getCachedDialog(long peerId) {
        String tag = "dialog_" + peerId + "_" + this.peerId;
        return (MessagesHistoryResponse) ItemCache.getInstance().getItemCache().get(tag);
    }

    /**
     * Does nothing when the peer's history is not cached; read sets the read marker, otherwise the
     * loaded marker.
     */
    public void updateDialogMarker(long peerId, long messageId, boolean read) {
        MessagesHistoryResponse dialog = getCachedDialog(peerId);
        if (dialog != null) {
            if (read) {
                dialog.setReadMessageId(messageId);
            } else {
                dialog.setLoadedMessageId(messageId);
            }
        }
    }

    /**
     * Receives dialog lists; fromCache is true for database loads and false for API results.
     */
    public interface DialogsListener {

        void setLoading(boolean loading);

        void onDialogsReceived(ItemList items, ProfileList users, boolean fromCache);

        void onDialogsChanged(ItemList items, ProfileList users, boolean fromCache);

    }

    /**
     * addedMessages is the size of the cached list on a cache hit and the size of the new page
     * after a load.
     */
    public interface DialogHistoryListener {

        void onHistoryLoaded(MessagesHistoryResponse response, int addedMessages, boolean fromCache);

    }

}
