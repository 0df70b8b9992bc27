/*
 * Applies long-poll events to an owner's cached dialog list and message histories. Several public
 * methods first call loadDialogs, which serves [dialogs, profiles] from ItemCache or fetches the
 * list from the server. They then change the Dialog located by findDialogEntry and report its old
 * and new index to the ItemChangeListener. A new message goes from addMessage, through
 * fetchSenderAndUpdate if its sender is unknown, to updateDialog, which moves an existing dialog
 * or has fetchChatOwnerAndAdd insert a new one. addMessagesToHistory puts messages into cached
 * histories and posts broadcasts and profile requests to a DialogMessageHandler.
 */
package com.vk.admin.utils;

import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.ConversationsResponse;
import com.vk.admin.ads.details.MessagesHistoryResponse;
import com.vk.admin.ads.details.ProfileList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.DialogsListFragment;
import com.vk.admin.services.MyFirebaseMessagingService;
import com.vk.admin.utils.db.DialogsDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LongPollMessagesHelper {
    /**
     * Notified after a dialog change; it may be null, and every use checks for that, so changes
     * are then applied without a report.
     */
    private ItemChangeListener listener;
    /**
     * Copied from the constructor argument; fetchChatOwnerAndAdd only checks whether it contains 2
     * to decide a new dialog's unread count.
     */
    private ArrayList<Integer> pendingIds = new ArrayList<>();

    public LongPollMessagesHelper(ItemChangeListener listener, ArrayList<Integer> pendingIds) {
        this.listener = listener;
        if (pendingIds != null) this.pendingIds.addAll(pendingIds);
        AccountManager.getCurrentGroupId();
    }

    /**
     * Works on the dialog list already loaded for the owner. When the conversation is present, its
     * Dialog takes the new message and is moved and reported. When it is absent,
     * fetchChatOwnerAndAdd fetches and inserts it, depending on the dialogs mode.
     */
    private void updateDialog(ItemList dialogs, final ProfileList usersAndGroups, Message2 message, long peerId, long ownerId) {
        AdminLog.logInfo("LongPollMessagesHelper: Updating dialog with " + peerId);
        // findDialogEntry always returns an array; a missing conversation shows up as a null first
        // slot, which falls through to the insert branch below.
        Object[] result = findDialogEntry(dialogs, peerId);

        if (result != null) {
            final Dialog existingDialog = (Dialog) result[0];
            if (existingDialog != null) {

                // A chat id of 0 marks a one-to-one dialog, so the existing dialog's profile (its
                // peer) is carried over and the message keeps its own sender. In a chat, the sender
                // is kept unless the action is "chat_photo_remove", and the sender id becomes the
                // chat id.
                if (existingDialog.getMessage().getChatId() == 0) {
                    message.setOwner(existingDialog.getMessage().getOwner());
                }
                else {
                    if (message.getSender() == null && (message.getActionType() == null || !message.getActionType().equals("chat_photo_remove")))
                        message.setSender(existingDialog.getMessage().getSender());
                    message.setSenderId(existingDialog.getMessage().getChatId());
                }
                // The existing message's status is kept on the new message.
                message.setStatus(existingDialog.getMessage().getStatus());
                existingDialog.getMessage().isService();
                boolean sendChangeRequest = true;

                // An outgoing message replaces the dialog's message only when it has the same id.
                // Otherwise the dialog keeps its message and the listener is not told, though the
                // remaining steps still run.
                if (message.isOutgoing()) {
                    if (existingDialog.getMessage().getId() != message.getId()) {
                        sendChangeRequest = false;
                    }
                    else
                        existingDialog.setMessage(message);
                }
                else
                    existingDialog.setMessage(message);

                // Called with false, the counterpart of the call with true in setTyping.
                existingDialog.addTemporaryItem(null, false);
               final int type = DialogsListFragment.getDialogsMode(ownerId);

               // An incoming ordinary message raises the unread count by one. A service message in
               // mode 3 is broadcast as dialog_removed, and in modes 1 or 2 it stops here without
               // moving the dialog or telling the listener. In any other mode it clears the unread
               // count.
               if (!message.isService()) {
                   if (!message.isOutgoing()) existingDialog.setUnreadCount(existingDialog.getUnreadCount() + 1);
               }
               else {
                   if (type == 3) {
                       Intent intent = new Intent("com.vk.admin.broadcast.service");
                       intent.putExtra("owner_id", ownerId);
                       intent.putExtra("peer_id", peerId);
                       intent.putExtra("action", "dialog_removed");
                       intent.putExtra("dialogs_mode", 3);
                       LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                       return;
                   }
                   if (type == 1 || type == 2) return;
                   existingDialog.setUnreadCount(0);
               }
               final int insertPosition = DialogsListFragment.toggleModeIndex(DialogsListFragment.getDialogsMode(ownerId));
               // Incoming messages move the dialog to insertPosition 100 ms later, on a Handler of
               // the current thread; outgoing ones stay where they are. List.add with an index
               // accepts at most the list size, which the size check keeps to.
               if (!message.isOutgoing()) {
                   new Handler().postDelayed(new Runnable() {
                       @Override
                        public void run() {
                           ArrayList items = dialogs.getItems();
                           items.remove(existingDialog);
                           if (items.size() >= insertPosition) {
                               items.add(insertPosition, existingDialog);
                           }
                        }
                    }, 100);
               }
                // No notification is shown while pushes are muted forever or until a time;
                // notifyNewMember also skips service messages.
                if (!existingDialog.isPushDisabledForever() && existingDialog.getPushDisabledUntil() == 0)
                    notifyNewMember(message, ownerId);

                if (listener != null) {
                    if (sendChangeRequest) {
                        // result[1] is the index before the move and insertPosition the index the
                        // dialog is moved to.
                        listener.onItemChanged((Integer) result[1], insertPosition);
                    }
                }
                return;
            }
        }
        // For a conversation not yet listed, mode 2 never adds it, modes 1 and 3 add only
        // non-service messages, and any other mode adds every message. For example, a service
        // message in mode 0 is added, but the same message in mode 3 is not.
        if (DialogsListFragment.getDialogsMode(ownerId) != 2 &&
                !((DialogsListFragment.getDialogsMode(ownerId) == 1 ||
                        DialogsListFragment.getDialogsMode(ownerId) == 3) &&
                        message.isService())) {
            fetchChatOwnerAndAdd(dialogs, usersAndGroups, message, peerId, ownerId);
        }
    }

    /**
     * Type 3 ends the loop of member fetches run through DialogLoadedCallback and
     * MembersLoadedCallback, which passes the type on raised by one.
     */
    public void addServiceMessageToDialog(final Message2 message, final long peerId, final long ownerId, final int type) {
        if (type == 3) {
            return;
        }
        AdminLog.logInfo("LongPollMessagesHelper: Adding service message to dialog.");
        loadDialogs(ownerId, new DialogLoadedCallback(this, message, peerId, ownerId, type));
    }

    /**
     * Looks up the message author's profile, stores it as the sender and in the profile list, then
     * runs updateDialog. On a network or API failure the callbacks do nothing, so the message is
     * not placed in a dialog.
     */
    private void fetchSenderAndUpdate(final ItemList dialogs, final ProfileList usersAndGroups, final Message2 message, final long peerId, final long ownerId) {
        AdminLog.logInfo("LongPollMessagesHelper: Getting sender.");

        ApiCallback2 callback = new ApiCallback2() {

            @Override
            public void onResult(ApiResponse response) {
                ItemList items = ItemList.fromResponse(response);

                // The first returned item is taken as the sender, so the response must hold at
                // least one.
                Attachment sender = (Attachment) items.getItems().get(0);
                message.setSender(sender);
                if (usersAndGroups != null) {
                    usersAndGroups.addItem(sender);
                    handleChatMembers(usersAndGroups, peerId, ownerId);
                }
                updateDialog(dialogs, usersAndGroups, message, peerId, ownerId);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog restriction) {

            }

            @Override
            public void onApiFailure(ApiError error) {

            }

            @Override
            public void onStart() {

            }
        };

        RequestParams params = new RequestParams();
        params.put("fields", "photo_200,photo_100");
        // A positive author id is a user and a negative one a community; for example, from id -42
        // is requested as group_id 42.
        if (message.getFromId() > 0) {
            params.put("user_ids", message.getFromId());
            VkApi.usersApi().get(params).enqueue(callback);
        }
        else {
            params.put("group_id", -message.getFromId());
            VkApi.groupsApi().getById(params).enqueue(callback);
        }
    }

    /**
     * Delivers [dialogs, profiles] to callback. A cached list is passed on at once. Otherwise the
     * list is requested from the server, and callback runs only after a non-empty server result,
     * never from the cache branch or for an empty list.
     */
    public void loadDialogs(final long ownerId, final DialogsLoadedCallback callback) {
        ItemList list = null;
        ProfileList usersAndGroups = null;
        // Shared by both listener methods below, so a server result overwrites what a cache load
        // stored.
        final Object[] out = new Object[2];
        // Cache keys join the prefix, the current dialogs mode and the owner id, for example
        // "dialogs_0-123" for mode 0 and owner -123; the profiles sit under the same key plus
        // "ug".
        boolean exists = ItemCache.getInstance().getItemCache().containsKey("dialogs_" + DialogsListFragment.getDialogsMode(ownerId) +
                ownerId);
        if (exists) {
            list = (ItemList) ItemCache.getInstance().getItemCache().get("dialogs_" + DialogsListFragment.getDialogsMode(ownerId) +
                    ownerId);
            usersAndGroups = (ProfileList) ItemCache.getInstance().getItemCache().get("dialogs_" + DialogsListFragment.getDialogsMode(ownerId) +
                    ownerId + "ug");
        }
        if (list == null) {
            AdminLog.logInfo("LongPollMessagesHelper: Loading dialogs list from server.");
            MessagesLoaderHelper loaderHelper = new MessagesLoaderHelper(ownerId, new MessagesLoaderHelper.DialogsListener() {

                @Override
                public void onDialogsReceived(ItemList dialogs, ProfileList usersAndGroups, boolean fromCache) {
                    if (fromCache)
                        onCacheLoaded(dialogs, usersAndGroups, false);
                    else
                        // the list arrives on the HTTP thread; the dialog update and notification run on the main one
                        App.postToMainHandler(() -> onServerLoaded(dialogs, usersAndGroups, false));
                }

                @Override
                public void onDialogsChanged(ItemList dialogs, ProfileList usersAndGroups, boolean fromCache) {
                }

                public void onServerLoaded(ItemList dialogs, ProfileList usersAndGroups, final boolean notifyOnly) {
                    // An empty server list is dropped: nothing is stored and callback is not
                    // called.
                    if (dialogs.getItems().size() > 0) {
                        out[0] = dialogs;
                        out[1] = usersAndGroups;
                        if (!notifyOnly) {
                            new DialogsDbHelper(App.getInstance(), ownerId).saveDialogsAsync(dialogs.getItems(), usersAndGroups);
                            // kept in memory too, where the conversation screen looks its dialog up
                            AccountManager.cacheDialogs(dialogs, usersAndGroups, ownerId);
                        }
                        if (callback != null) callback.onDialogsLoaded(out);
                    }
                }

                public void onCacheLoaded(ItemList dialogs, ProfileList usersAndGroups, boolean notifyOnly) {
                    if (dialogs.getItems().size() > 0) {
                        out[0] = dialogs;
                        out[1] = usersAndGroups;
                        if (!notifyOnly) {
                            AccountManager.cacheDialogs(dialogs, usersAndGroups, ownerId);
                        }
                    }
                }

                @Override
                public void setLoading(boolean isLoading) {

                }
            }, 100);
            loaderHelper.requestDialogs(0, 30, 0);
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                    .putInt("dialogs_mode_" + ownerId, 0).apply();
        } else {
            out[0] = list;
            out[1] = usersAndGroups;
            if (callback != null) callback.onDialogsLoaded(out);
        }
    }

    /**
     * Skips owners listed in LongPollService2.disabledMessages. Otherwise it looks for the sender
     * among the loaded profiles. Without one, it fetches the sender first through
     * fetchSenderAndUpdate; with one, it resolves the message's profiles and goes to updateDialog.
     */
    public void addMessage(final Message2 message, final long peerId, final long ownerId) {
        AdminLog.logInfo("LongPollMessagesHelper: Adding message to dialog with " + peerId);

        if (LongPollService2.disabledMessages.contains(ownerId)) {
            AdminLog.logInfo("LongPollMessagesHelper: messages disabled for " + peerId);
            return;
        }

        loadDialogs(ownerId, new DialogsLoadedCallback() {
            @Override
            public void onDialogsLoaded(Object[] data) {

                ItemList dialogs = (ItemList) data[0];
                ProfileList usersAndGroups = (ProfileList) data[1];
                if (dialogs != null) {
                    Attachment sender = null;
                    if (usersAndGroups != null) {
                        // Picks the profile to look up: the author for a service message in a
                        // chat, the owner itself for a service message outside a chat, and the
                        // author for any other message.
                        boolean isChat = message.isService() ? message.isChat() : false;
                        long id = isChat ? message.getFromId() : (message.isService() ? ownerId : message.getFromId());
                        sender =  (Attachment) usersAndGroups.getItemsById().get(id);
                    } else {
                        AdminLog.logInfo("LongPollMessagesHelper: getUsersAndGroups is null.");
                    }
                    // A null profile list also ends up here, because the sender stays null.
                    if (sender == null) {
                        AdminLog.logInfo("LongPollMessagesHelper: sender Object is null.");
                        fetchSenderAndUpdate(dialogs, usersAndGroups, message, peerId, ownerId);
                        return;
                    }
                    message.setSender(sender);
                    message.resolveProfiles(usersAndGroups);
                    updateDialog(dialogs, usersAndGroups, message, peerId, ownerId);
                } else {
                    AdminLog.logInfo("LongPollMessagesHelper: Dialogs list is null");
                }
            }
        });

    }

    /**
     * Fetches the conversation with extended profiles and puts it into the list as a new Dialog
     * carrying the message; a conversation already being fetched is not requested twice.
     */
    private void fetchChatOwnerAndAdd(final ItemList dialogs, final ProfileList usersAndGroups, final Message2 message, final long peerId, final long ownerId) {
        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                updateDialog(dialogs, usersAndGroups, message, peerId, ownerId);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog restriction) {

            }

            @Override
            public void onApiFailure(ApiError error) {

            }

            @Override
            public void onStart() {

            }
        };
        // The request id is tied to peer and owner so that concurrent events for the same
        // conversation share one in-flight request. Later callers chain a listener that runs the
        // earlier one, which inserts the dialog, and then puts their message into that dialog.
        final String requestId = "get_chat_owner_create_dialog" + peerId + "_" + ownerId;
        RequestParams params = new RequestParams();
        params.put("group_id", Math.abs(ownerId));
        params.put("peer_ids", peerId);
        params.put("fields", "photo_200,photo_100");
        params.put("extended", 1);
        if (VkApi.getRequest(requestId) == null) {
            VkApi.messagesApi().getConversationsById(params).enqueue(requestId, response -> {
                ConversationsResponse resp = ConversationsResponse.fromContext(response);
                // The first conversation is taken, so the response must hold at least one; the
                // profile stored under peerId becomes the sender.
                final Dialog dialog = (Dialog) resp.getConversations().getItems().get(0);
                Attachment sender = (Attachment) resp.getProfiles().getItemsById().get(peerId);
                if (!pendingIds.contains(2)) dialog.setUnreadCount(1);
                message.setSender(sender);
                dialog.setMessage(message);
                final int insertIndex = DialogsListFragment.toggleModeIndex(DialogsListFragment.getDialogsMode(ownerId));
                ArrayList<Attachment> items = dialogs.getItems();
                // Inserted at the mode-dependent index without a bounds check, so insertIndex must
                // not exceed the list size.
                items.add(insertIndex, dialog);
                if (usersAndGroups != null) {
                    usersAndGroups.addItem(sender);
                    message.resolveProfiles(usersAndGroups);
                    handleChatMembers(usersAndGroups, peerId, ownerId);
                }
                if (!dialog.isPushDisabledForever() && dialog.getPushDisabledUntil() == 0)
                    notifyNewMember(message, ownerId);
                if (listener != null) {
                    // Old index -1 marks an insertion rather than a move.
                    listener.onItemChanged(-1, insertIndex);
                }
            });
        } else {
            ApiRequest registeredRequest = VkApi.getRequest(requestId);
            if (registeredRequest != null) {
                final ApiCallback earlier = registeredRequest.getListener();
                registeredRequest.setListener(response -> {
                    earlier.onResult(response);
                    callback.onResult(response);
                });
            }
        }
    }

    /**
     * Loads the message by id, marks it important or not, and routes it through addMessage.
     * group_id is only sent for a negative owner; for example, owner -77 gives group_id 77.
     */
    public void setImportant(long messageId, final long peerId, final long ownerId, final boolean important) {
        RequestParams params = new RequestParams();
        params.put("message_ids", messageId);
        if (ownerId < 0) params.put("group_id", -ownerId);
        params.put("extended", 1);
        VkApi.messagesApi().getById(params).enqueue(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                Message2 message = (Message2) ItemList.fromResponse(response).getItems().get(0);
                message.setImportant(important);
                addMessage(message, peerId, ownerId);
            }
        });
    }

    /**
     * Fetches a message whose long-poll event came without its content, then puts it in its
     * dialog.
     */
    public void loadMessage(Long messageId, final long peerId, final long ownerId, final boolean edited) {
        RequestParams params = new RequestParams();
        params.put("message_ids", messageId);
        if (ownerId < 0) params.put("group_id", -ownerId);
        params.put("extended", 1);
        VkApi.messagesApi().getById(params).enqueue(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                ItemList messages = ItemList.fromResponse(response);
                // A missing or empty result ends the call and nothing is added.
                if (messages == null || messages.getItems().isEmpty())
                    return;
                Message2 message = (Message2) messages.getItems().get(0);
                message.setEdited(edited);
                addMessage(message, peerId, ownerId);
            }
        });
    }

    /**
     * At most the first 200 ids are requested. Author ids in fromIdByMessage replace those in the
     * response before the messages go to addMessagesToHistory with attempt 0.
     */
    public void fetchMessagesByIds(final List<Long> ids, final Map<Long, Long> peerByMessage, final Map<Long, Long> fromIdByMessage, final long ownerId) {
        List<Long> filteredIds = ids.size() > 200 ? ids.subList(0, 200) : ids;
        RequestParams params = new RequestParams();
        params.put("message_ids", CommonUtils.joinIds(filteredIds));
        if (ownerId < 0) params.put("group_id", -ownerId);
        VkApi.messagesApi().getById(params).enqueue(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                ItemList messages = ItemList.fromResponse(response);
                if (fromIdByMessage != null) {
                    for (Message2 m : (ArrayList<Message2>) (ArrayList) messages.getItems()) {
                        Long fromId = (Long) fromIdByMessage.get(m.getId());
                        if (fromId != null) m.setFromId(fromId);
                    }
                }
                addMessagesToHistory(messages.getItems(), peerByMessage, ownerId, 0, null);
            }
        });
    }

    /**
     * Sets the dialog's unread count to 0 and reports it at an unchanged index.
     */
    public void dropUnreadCounter(final long peerId, long ownerId, final long localMessageId) {
        loadDialogs(ownerId, new DialogsLoadedCallback() {
            @Override
            public void onDialogsLoaded(Object[] data) {
                AdminLog.logInfo("LongPollMessagesHelper: Drop messages counter for " + peerId);

                ItemList dialogs = (ItemList) data[0];

                if (dialogs != null) {
                    Object[] result = findDialogEntry(dialogs, peerId);
                    if (result == null || result[0] == null) return;
                    ((Dialog) result[0]).setUnreadCount(0);
                    if (listener != null) listener.onItemChanged((Integer) result[1], (Integer) result[1]);
                }
            }
        });
    }

    /**
     * Online state is stored only for one-to-one dialogs whose last message's sender is a
     * UserProfile; the listener is told either way when the dialog exists.
     */
    public void setOnlineState(final boolean online, final long lastSeen, final long peerId, long ownerId) {
        loadDialogs(ownerId, new DialogsLoadedCallback() {
            @Override
            public void onDialogsLoaded(Object[] data) {
                AdminLog.logInfo("LongPollMessagesHelper: Change onlinestate for " + peerId);

                ItemList dialogs = (ItemList) data[0];

                if (dialogs != null) {
                    Object[] result = findDialogEntry(dialogs, peerId);
                    if (result != null && result[0] != null) {
                        Dialog d = (Dialog) result[0];
                        if (!d.getMessage().isChat() && d.getMessage().getSender() instanceof UserProfile ) {
                            ((UserProfile)d.getMessage().getSender()).setOnline(online);
                            ((UserProfile)d.getMessage().getSender()).setLastSeen(lastSeen);
                        }
                        if (listener != null) listener.onItemChanged((Integer) result[1], (Integer) result[1]);
                    }
                }
            }
        });
    }

    public void removeDialog(final long peerId, long ownerId) {
        loadDialogs(ownerId, new DialogsLoadedCallback() {
            @Override
            public void onDialogsLoaded(Object[] data) {
                AdminLog.logInfo("LongPollMessagesHelper: Remove dialog with " + peerId);

                ItemList dialogs = (ItemList) data[0];

                if (dialogs != null) {
                    Object[] result = findDialogEntry(dialogs, peerId);
                    if (result == null || result[0] == null) return;
                    // intValue selects List.remove(int), which removes by index; passing the
                    // Integer would select remove(Object) and look for an equal element instead.
                    dialogs.getItems().remove(((Integer) result[1]).intValue());
                    if (listener != null)
                        listener.onItemChanged((Integer) result[1], Integer.MAX_VALUE - 1);
                }
            }
        });
    }

    /**
     * The dialog's last message takes its read flag from outgoing, and the row is reported in
     * place.
     */
    public void setReadState(final boolean outgoing, final long peerId, long ownerId, long messageId) {
        loadDialogs(ownerId, new DialogsLoadedCallback() {
            @Override
            public void onDialogsLoaded(Object[] data) {
                AdminLog.logInfo("LongPollMessagesHelper: Change readstate for " + peerId);
                ItemList dialogs = (ItemList) data[0];

                if (dialogs != null) {
                    Object[] result = findDialogEntry(dialogs, peerId);
                    if (result != null && result[0] != null) {
                        ((Dialog) result[0]).getMessage().setRead(outgoing);
                        if (listener != null)
                            listener.onItemChanged((Integer) result[1], (Integer) result[1]);
                    }
                }
            }
        });
    }

    public void setTyping(final long peerId, final long profileId, long ownerId) {
        loadDialogs(ownerId, new DialogsLoadedCallback() {
            @Override
            public void onDialogsLoaded(Object[] data) {
                AdminLog.logInfo("LongPollMessagesHelper: Set is typing for " + peerId);

                ItemList dialogs = (ItemList) data[0];

                if (dialogs != null) {
                    // A profile id above 1 is used as the conversation to find; otherwise peerId
                    // is used.
                    Object[] result = findDialogEntry(dialogs, profileId > 1 ? profileId : peerId);
                    if (result == null || result[0] == null) return;
                    Dialog d = (Dialog) result[0];
                    // One-to-one dialogs get a typing marker without a profile; chats get the
                    // profile stored under peerId in the loaded profile list.
                    if (!d.getMessage().isChat()) d.addTemporaryItem(null, true);
                    else {
                        Attachment sender = (Attachment) ((ProfileList)data[1]).getItemsById().get(peerId);
                        d.addTemporaryItem(sender, true);
                    }
                    if (listener != null)
                        listener.onItemChanged((Integer) result[1], (Integer) result[1]);
                }
            }
        });
    }

    /**
     * Wraps one message for addMessagesToHistory; pushType is passed as its attempt counter.
     */
    public void addSingleMessage(Message2 message, long peerId, long ownerId, int pushType) {
        ArrayList<Attachment> messages = new ArrayList<>();
        messages.add(message);
        Map<Long, Long> peerByMessage = new HashMap<>();
        peerByMessage.put(message.getId(), peerId);
        addMessagesToHistory(messages, peerByMessage, ownerId, pushType, null);
    }

    /**
     * Puts each message into the cached history of its conversation. Messages whose owners resolve
     * are inserted or replaced, then removed from messages and peerByMessage. Unresolved ones
     * stay, and their user and group ids go to DialogMessageHandler, whose profile request calls
     * this again with attempt + 1. A call with attempt 7 returns at once, so starting from 0 there
     * are at most seven passes.
     */
    public void addMessagesToHistory(final ArrayList<Attachment> messages, final Map<Long, Long> peerByMessage, final long ownerId, final int attempt, final ProfileList usersAndGroups) {
        if (attempt == 7) return;
        final List<Long> strangersIds = new ArrayList<>();
        final List<Long> strangerGroupIds = new ArrayList<>();
        // A Handler built without a Looper uses the calling thread's Looper, so the posted steps
        // run on that thread once the current work returns.
        final android.os.Handler handler = new android.os.Handler(new DialogMessageHandler(this, strangersIds, strangerGroupIds, messages, peerByMessage, ownerId, attempt));
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                MessagesLoaderHelper loader = new MessagesLoaderHelper(ownerId, null, 499);
                for (int i = 0; i < messages.size(); i++) {
                    Message2 message = (Message2) messages.get(i);
                    // Every message must have an entry in peerByMessage; unboxing a missing one
                    // throws.
                    final long peerId = ((Long) peerByMessage.get(message.getId()));
                    AdminLog.logInfo("LongPollMessagesHelper: Adding message to history with " + peerId);
                    MessagesHistoryResponse h = loader.getCachedDialog(peerId);
                    // Without a cached history, a lone message triggers a history load whose
                    // result is ignored here. In a batch the message is dropped, and i steps back
                    // so the next message is not skipped.
                    if (h == null) {
                        if (messages.size() == 1) {
                            AdminLog.logInfo("LongPollMessagesHelper: History with " + peerId + " not cached. Getting history.");
                            loader.getDialogHistory(peerId, -1, 1, new MessagesLoaderHelper.DialogHistoryListener() {
                                @Override
                                public void onHistoryLoaded(MessagesHistoryResponse response, int messageOffset, boolean isCache) {

                                }
                            });
                        }
                        else {
                            messages.remove(message);
                            i--;
                        }
                    }
                    else {
                        AdminLog.logInfo("LongPollMessagesHelper: History with " + peerId + " found.");
                        boolean joinResult = false;
                        ProfileList usersAndGroupsx = h.getProfiles();
                        ArrayList<Attachment> list = new ArrayList<>();
                        list.add(message);
                        // A true result means some owners of the message are still unresolved
                        joinResult = MessagesLoaderHelper.joinOwners(ownerId, list, usersAndGroupsx, null);
                        // The profile list passed in from an earlier round is tried only when the
                        // history's own profiles leave owners unresolved.
                        if (joinResult) {
                            if (usersAndGroups != null)
                                joinResult = MessagesLoaderHelper.joinOwners(ownerId, list, usersAndGroups, usersAndGroupsx);
                        }
                        if (!joinResult) {
                            boolean existing = false;
                            Intent intent = new Intent("com.vk.admin.broadcast.messages.updatedialog");
                            intent.putExtra("owner_id", ownerId);
                            intent.putExtra("peer_id", peerId);
                            AdminLog.logInfo("LongPollMessagesHelper: Joining owners of message for " + peerId + " ok.");
                            // A message with the same random id or id already in the history is
                            // replaced at its index, keeping its local and order ids, and that
                            // position is broadcast.
                            for (int j = 0; j < h.getMessages().getItems().size(); j++) {
                                Message2 m = (Message2) h.getMessages().getItems().get(j);
                                if (m.getRandomId() == message.getRandomId() || m.getId() == message.getId()) {
                                    AdminLog.logInfo(m.getText() + " id:" + m.getId() + " rand:" + m.getRandomId() + " == " + message.getText() + " id" + message.getId() + " rand:" + message.getRandomId());
                                    message.setLocalId(m.getLocalId());
                                    message.setOrderId(m.getOrderId());
                                    h.getMessages().getItems().remove(j);
                                    h.getMessages().getItems().add(j, message);
                                    AdminLog.logInfo("LongPollMessagesHelper: New message was already in dialog with " + peerId + ". Replacing message.");
                                    existing = true;
                                    intent.putExtra("position", j);
                                    message.setRandomId(CommonUtils.randomInRange(0, Integer.MAX_VALUE - 1));
                                    android.os.Message msg = new android.os.Message();
                                    msg.arg1 = 2;
                                    msg.obj = intent;
                                    handler.sendMessage(msg);
                                    break;
                                }
                            }
                            // Resolved messages leave both collections, so a later round only sees
                            // those still unresolved.
                            messages.remove(message);
                            peerByMessage.remove(message.getId());
                            i--;
                            if (!existing) {
                                int position = 0;
                                // The new message goes before the first entry with a smaller id.
                                // For example, with history ids 50, 40, 30, a message 45 lands at
                                // position 1, and a message 60, newer than the first entry, lands
                                // at 0.
                                if (h.getMessages().getItems().size() != 0 &&
                                        (h.getMessages().getItems().size() <= 0 ||
                                                ((Message2) h.getMessages().getItems().get(0)).getId() >= message.getId())) {
                                    for (int j = 0; j < h.getMessages().getItems().size(); j++) {
                                        if (((Message2) h.getMessages().getItems().get(j)).getId() < message.getId()) {
                                            position = j;
                                            break;
                                        }
                                    }
                                }
                                message.setRandomId(CommonUtils.randomInRange(0, Integer.MAX_VALUE - 1));
                                h.getMessages().getItems().add(position, message);
                                AdminLog.logInfo("LongPollMessagesHelper: New message added to dialog with " + peerId);
                                intent.putExtra("inserted", true);
                                intent.putExtra("position", position);
                                android.os.Message msg = new android.os.Message();
                                msg.arg1 = 2;
                                msg.obj = intent;
                                handler.sendMessage(msg);
                                // The total count grows only on insertion, not on replacement.
                                h.getMessages().setTotalCount(h.getMessages().getTotalCount() + 1);
                            }
                        }
                        else {
                            AdminLog.logInfo("LongPollMessagesHelper: Joining owners of message for " + peerId + " NOT ok.");
                            // Unresolved ids are gathered for the profile request that code 3
                            // below triggers.
                            message.collectIds(strangersIds, strangerGroupIds);
                            message.setProfiles(null);
                        }
                    }
                }
                // Posted after the loop so the id lists are complete; DialogMessageHandler sends
                // no request when both are empty.
                android.os.Message message = new android.os.Message();
                message.arg1 = 3;
                handler.sendMessage(message);
            }
        };
        if (messages.size() == 1) {
            r.run();
        }
        else
            new Thread(r).run();
    }



    void handleChatMembers(ProfileList usersAndGroups, long peerId, long ownerId) {
    }

    private void notifyNewMember(Message2 message, long ownerId) {
        if (!message.isService()) MyFirebaseMessagingService.showMessageNotification(message, ownerId);
    }

    /**
     * Returns [dialog, index] for the first Dialog matching conversationId, or [null, -1] when
     * none matches; items that are not Dialog are skipped. For example, chat id 5 matches
     * conversation 2000000005.
     */
    private Object[] findDialogEntry(ItemList dialogs, long conversationId) {
        Object[] result = new Object[2];
        result[1] = -1;
        for (int i = 0; i < dialogs.getItems().size(); i++) {
            if (!(dialogs.getItems().get(i) instanceof Dialog)) continue;
            Dialog d = (Dialog) dialogs.getItems().get(i);

            // Chats are addressed by their chat id shifted by 2000000000
            if ((d.getMessage().getChatId() != 0 ? d.getMessage().getChatId() + 2000000000 :  d.getMessage().getPeerId()) == conversationId) {
                result[0] = d;
                result[1] = i;
                return result;
            }
        }
        return result;
    }

    /**
     * data[0] is the ItemList of dialogs and data[1] its ProfileList, which may be null.
     */
    public interface DialogsLoadedCallback {
        void onDialogsLoaded(Object[] data);
    }

    /**
     * oldIndex -1 means an inserted dialog; equal indices mean a row changed in place.
     */
    public interface ItemChangeListener {
        void onItemChanged(int oldIndex, int newIndex);
    }
}
