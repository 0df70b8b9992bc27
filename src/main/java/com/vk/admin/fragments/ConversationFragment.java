package com.vk.admin.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.ForwardMessagesActivity;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.TemplatesActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.MessageAdapter;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Comment;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.ads.details.MessagesHistoryResponse;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.Defaults;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.services.MyFirebaseMessagingService;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.AttachmentsPicker;
import com.vk.admin.utils.BanUserDialog;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DialogActions;
import com.vk.admin.utils.DialogUtils;
import com.vk.admin.utils.EventReporter;
import com.vk.admin.utils.LongPollMessagesHelper;
import com.vk.admin.utils.MessagesLoaderHelper;
import com.vk.admin.utils.PluralFormatter;
import com.vk.admin.utils.QrCodeDialog;
import com.vk.admin.utils.RecyclerPaging;
import com.vk.admin.utils.StringPairList;
import com.vk.admin.utils.db.UnsentMessagesDbHelper;
import com.vk.admin.views.AttachmentItemView;
import com.vk.admin.views.CommentBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ShareSheetFragment.OnItemSelectedListener {
    protected RecyclerView recyclerView;
    protected CommentBar commentBar;
    protected AttachmentsPicker attachmentHelper;

    protected ImageView avatarView;
    protected TextView titleView;
    protected TextView subtitleView;

    protected ProgressBar progressBar;

    /**
     * Peer of this conversation: a user id, a negated community id, or 2000000000 plus the chat id
     * for chats, as openFromItem and resolveDialog build it.
     */
    long peerId;
    /**
     * Account the conversation belongs to; when it is negative the owner is a community, and
     * -ownerId is sent as group_id in every request made here.
     */
    long ownerId;

    /**
     * Loaded conversation, newest message at index 0 to match the reversed layout; null until the
     * cache or the loader supplies it, which loadDialog and the connectivity broadcast check
     * before starting a load.
     */
    MessagesHistoryResponse history;
    /**
     * True between onStart and onStop; a new_window broadcast for the same peer closes this screen
     * only while it is false.
     */
    boolean resumed = false;
    /**
     * Copied from the spy_mode argument; while set, markAsReadDelayed never sends a mark-as-read
     * request.
     */
    private boolean spyMode = false;
    /**
     * Throttle for typing notifications: set when one is sent and cleared 5000 ms after its
     * response arrives, so keystrokes in between send nothing.
     */
    private boolean typingSent = false;

    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    /**
     * Peer of the conversation most recently created or started; markAsReadDelayed only marks read
     * while this still equals the instance's own peerId, so a screen left underneath another one
     * stops marking.
     */
    public static long currentPeerId;
    /**
     * Count of conversation instances that are between onStart and onStop, raised in onStart and
     * lowered in onStop.
     */
    public static int visibleCount;
    /**
     * Header model for the conversation (owner, title, important flag, typing items); it can stay
     * null until resolveDialog finds it, so nearly every user checks it first.
     */
    private Dialog dialogItem;
    /**
     * Cleared only when a new_window broadcast closes this screen, so onCloseRequested then leaves
     * the composer draft untouched.
     */
    private boolean keepCommentFocus = true;

    /**
     * Messages chosen for forwarding, kept statically from forwardMessages through the share sheet
     * choice to onActivityResult, which resets it to null after any result.
     */
    private static ArrayList<Attachment> forwardedMessages;

    // messages added while the history of a dialog was not loaded yet
    private static Map<String, MessagesHistoryResponse> cachedDialogs = new HashMap<>();
    /**
     * Dialog handed over by openFromItem, or built in resolveDialog, to the next resolveDialog
     * call, which takes it and clears the field.
     */
    private static Dialog pendingDialog = null;
    /**
     * Second toolbar shown over the main one while messages are multi-selected; hidden again
     * whenever the selection ends.
     */
    private android.support.v7.widget.Toolbar selectionToolbar;
    /**
     * Current paging listener; loadMore removes it while a request runs and updateScrollListener
     * installs a fresh one afterwards, so no further page request fires until the current one
     * returns.
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Holds the disable_enable_group_messages item, not the star item; updateMenuVisibility shows
     * it when the dialog owner is a community.
     */
    private MenuItem starMenuItem;
    private Menu menu;
    /**
     * Holds the star item; updateImportantButton switches its title between marking the dialog
     * important and unimportant.
     */
    private MenuItem importantMenuItem;
    private View importantView;
    private MessagesLoaderHelper messageLoader;
    /**
     * Created in onCreate and set to null in onDestroy; each delayed post through this field
     * checks for null first, so nothing new is scheduled after destruction.
     */
    private Handler handler;

    /**
     * Handles service broadcasts for typing, restored connectivity and a new window for the same
     * peer; any exception, including the one a missing action extra causes in the string switch,
     * is printed and ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long ownerId = intent.getLongExtra("owner_id", 0);
                switch (intent.getStringExtra("action")) {
                    case "typing":
                        if (ConversationFragment.this.ownerId != ownerId) {
                            return;
                        }
                        long peerId = intent.getLongExtra("peer_id", -1);
                        long chatId = intent.getLongExtra("chat_id", -1);
                        // Peers below 2000000000 are one-to-one dialogs; a typing event only
                        // counts there when its peer matches and the dialog owner is a user.
                        if(ConversationFragment.this.peerId < 2000000000){
                            if (ConversationFragment.this.peerId == peerId) {
                                if (dialogItem != null && dialogItem.getMessage().getOwner() instanceof UserProfile) {
                                    // Marks the user as typing in the dialog model so
                                    // updateSubtitle shows typing text, then refreshes again after
                                    // 4200 ms so the subtitle reflects whatever state the model
                                    // reports by then.
                                    dialogItem.addTemporaryItem(dialogItem.getMessage().getOwner(), true);
                                    updateSubtitle();
                                    if (handler != null) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateSubtitle();
                                            }
                                        }, 4200);
                                    }
                                }
                            }
                        }else{
                            // In chats the subtitle is only refreshed; no typing item is added
                            // here.
                            updateSubtitle();
                        }
                        break;
                    case "connectivity_appeared":
                        // Loads only when nothing has been loaded yet, so a reconnect does not
                        // replace history already on screen.
                        if (history == null) {
                            loadDialog();
                        }
                        break;
                    case "new_window":
                        if (ConversationFragment.this.ownerId != ownerId)
                            return;
                        long peerId2 = intent.getLongExtra("peer_id", -1);
                        // Another window for the same owner and peer was opened; this one finishes
                        // its activity only when it is not started, so a visible screen stays
                        // open.
                        if (peerId2 == ConversationFragment.this.peerId && !resumed) {
                            keepCommentFocus = false;
                            getActivity().finish();
                        }
                        break;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Applies list updates for this owner and peer only: position -2 redraws everything, otherwise
     * inserted chooses between an insertion with scroll handling and a single row refresh; any
     * failure falls back to a full redraw.
     */
    private BroadcastReceiver messageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long ownerId = intent.getLongExtra("owner_id", 0);
            long peerId = intent.getLongExtra("peer_id", 0);
            // A missing position defaults to 0, the newest message in the reversed list.
            int position = intent.getIntExtra("position", 0);

            boolean inserted = intent.getBooleanExtra("inserted", false);
            AdminLog.logInfo("DialogFragment: event with peer " + String.valueOf(peerId) + ", pos:" + String.valueOf(position));
            if (ownerId != ConversationFragment.this.ownerId || peerId != ConversationFragment.this.peerId) {
                return;
            }
            if (recyclerView == null || recyclerView.getAdapter() == null) {
                return;
            }
            try {
                if (position == -2) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    if (inserted) {
                        onMessageInserted(position);
                    } else {
                        refreshItem(position);
                    }

                }
            } catch (Exception e) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };


    public ConversationFragment() {
    }

    /**
     * Every result goes to the composer first for template handling; request 12 is the chat
     * chooser started by onItemSelected2, and its returned user or chat receives the messages kept
     * in forwardedMessages.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (commentBar != null)
            commentBar.onTemplateResult(requestCode, resultCode, data);
        if (resultCode == BaseActivity.RESULT_OK) {
            if (requestCode == 12) {
                long uid = data.getLongExtra("user_id", 0);
                String title = data.getStringExtra("name");
                long chatId = data.getLongExtra("chat_id", 0);
                // Relies on forwardedMessages still being set at this point; it is cleared just
                // below for every result code.
                ForwardMessagesActivity.startForwardMessages(getActivity(), uid, chatId, title, buildForwardTitle(forwardedMessages), buildForwardIds((forwardedMessages)));

            }
        }
        forwardedMessages = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog, container, false);
        boolean fromNotification = false;
        // init_message_id means the screen opens at a specific message, so the item cache entry
        // under this conversation's unique id is dropped and a fresh load around that message
        // follows.
        if (getArguments() != null) {
            // Without an owner_id argument the conversation belongs to the current user.
            ownerId = getArguments().getLong("owner_id", AccountManager.getCurrentUser().getId());
            peerId = getArguments().getLong("peer_id");
            spyMode = getArguments().getBoolean("spy_mode", false);
            if (getArguments().containsKey("init_message_id")) {
                String uid = "dialog_" + String.valueOf(peerId) + "_" + String.valueOf(ownerId);
                ItemCache.getInstance().getItemCache().remove(uid);
            }

            fromNotification = getArguments().getBoolean("from_notification", false);
        }
        // Claimed before history loads, so markAsReadDelayed and other screens treat this
        // conversation as the current one.
        currentPeerId = peerId;
        // Broadcasts a new_window event for this owner and peer; the actionReceiver of any other
        // such window closes it when that window is not started.
        Intent killOthersIntent = new Intent("com.vk.admin.broadcast.service");
        killOthersIntent.putExtra("action", "new_window");
        killOthersIntent.putExtra("peer_id", peerId);
        killOthersIntent.putExtra("owner_id", ownerId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(killOthersIntent);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        CommonUtils.tintProgressBar(progressBar);

        ViewGroup emptyStateLayout = (ViewGroup) view.findViewById(R.id.empty_state_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Reverse layout: adapter position 0, the newest message, sits at the bottom, which is why
        // new messages are inserted at index 0 throughout this class.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        recyclerView.setLayoutManager(llm);

        commentBar = (CommentBar) view.findViewById(R.id.comment_bar);
        commentBar.setStickersEnabled(true);
        // Receives -ownerId, which is the community id when the owner is a community.
        commentBar.setGroupID(-ownerId);
        // The picker's callbacks mirror its items, errors and place into the comment bar; a poll
        // edit request is ignored here.
        attachmentHelper = new AttachmentsPicker(getActivity(), 10, new AttachmentsPicker.AttachmentsListener() {
            @Override
            public void onItemsChanged(ArrayList<AttachmentItemView> items) {
                commentBar.setAttachments(items);
            }

            @Override
            public void onError(String error) {
                commentBar.appendText(error);
            }

            @Override
            public void onPlaceChanged(AttachmentItemView place) {
                commentBar.setPlace(place);
            }

            @Override
            public void onPollEditRequested(Poll poll) {

            }
        }, ownerId, 3);
        // Restores attachments stored by onSaveInstanceState, so a recreated screen keeps the
        // picked items.
        attachmentHelper.restoreState(savedInstanceState);
        commentBar.setMode(2);
        commentBar.setAttachButtonListener(clicked -> attachmentHelper.requestAttachment());
        commentBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the first keystroke in each throttle window triggers a typing notification;
                // sendTypingStatus checks the flag again itself.
                if (!typingSent) {
                    sendTypingStatus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        commentBar.setUniqueID(getUniqueId());
        commentBar.setListener(new CommentBar.MessageSendListener() {
            public boolean hasContent(Attachment item) {
                Message2 message = (Message2) item;
                // Content means non-blank text, any picked attachment, or a geo point; for example
                // text of three spaces with nothing else is rejected.
                return message.getText() != null && message.getText().length() > 0 && !message.getText().toString().trim().isEmpty() || attachmentHelper.hasAttachments() || message.getGeo() != null;
            }

            @Override
            public boolean sendComment(Long itemId, Comment comment) {
                return false;
            }

            @Override
            public boolean sendMessage(Message2 message) {
                // A non-zero id marks an edit of an existing message, which is sent even without
                // content; owner and peer are stamped before handing it on.
                if (hasContent(message) || (message.getId() != 0)) {
                    message.setFromId(ownerId);
                    message.setPeerId(peerId);
                    ConversationFragment.this.sendMessage(message, 0);
                    return true;
                }
                return false;
            }

            @Override
            public boolean sendMessageWithSticker(Message2 message, int packId) {
                // Stickers skip the content check; the pack id travels through sendMessage into
                // SendTask as the sticker id.
                message.setFromId(ownerId);
                message.setPeerId(peerId);
                ConversationFragment.this.sendMessage(message, packId);
                return true;
            }

            @Override
            public boolean sendCommentWithSticker(Long itemId, Comment comment, int packId) {
                return false;
            }

            @Override
            public void onCleared() {

            }
        });
        // Supplies template placeholders: the peer's first and last name when the dialog owner is
        // a user, and the name of the community matching this owner; null whenever the value is
        // not available.
        commentBar.setTemplatesParametersBuilder(new TemplatesActivity.UserInfo() {
            @Override
            public String getUserSurname() {
                if (dialogItem != null) {
                    Attachment item = dialogItem.getMessage().getOwner();
                    if (item instanceof UserProfile) {
                        return ((UserProfile) item).getLastName();
                    }
                }
                return null;
            }

            @Override
            public String getUserName() {
                if (dialogItem != null) {
                    Attachment item = dialogItem.getMessage().getOwner();
                    if (item instanceof UserProfile) {
                        return ((UserProfile) item).getFirstName();
                    }
                }
                return null;
            }

            @Override
            public String getCommunityName() {
                ArrayList<Attachment> groups = AccountManager.getGroups(true);
                if (groups != null) {
                    // The group list is cast wholesale to groups; a community matches when its id
                    // equals -ownerId, for example id 5 for owner -5.
                    for (Group group : (ArrayList<Group>) (ArrayList) groups) {
                        if (group.getId().longValue() == -ownerId) {
                            return group.getName();
                        }
                    }
                }
                return null;
            }
        });
        selectionToolbar = (android.support.v7.widget.Toolbar) view.findViewById(R.id.toolbar2);
        selectionToolbar.inflateMenu(R.menu.fragment_dialog_overlay);
        CommonUtils.resetToolbarStyle(selectionToolbar);
        ((BaseActivity) getActivity()).setToolbar(selectionToolbar);

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Change animations are off so per-row notifyItemChanged calls, such as upload progress or
        // send completion, redraw in place without a crossfade.
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setAddDuration(150);
        itemAnimator.setMoveDuration(150);
        itemAnimator.setRemoveDuration(150);

        toolbar = (android.support.v7.widget.Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitleMarginStart(0);
        CommonUtils.applyToolbarStyleToView(view, this);
        ((BaseActivity) getActivity()).setToolbar(toolbar);

        //setup custom toolbar view
        View customToolbar = inflater.inflate(R.layout.dialog_toolbar_view, null);
        // A custom layout inside the toolbar holds avatar, title, subtitle and the important
        // marker that the header methods fill in.
        toolbar.addView(customToolbar);
        avatarView = (ImageView) customToolbar.findViewById(R.id.avatar);
        avatarView.setContentDescription(getString(R.string.open_users_profile));
        titleView = (TextView) customToolbar.findViewById(R.id.title);
        subtitleView = (TextView) customToolbar.findViewById(R.id.subtitle);
        importantView = customToolbar.findViewById(R.id.important_view);

        // Loader bound to this owner; it supplies cached and network history to loadData and
        // loadMore.
        messageLoader = new MessagesLoaderHelper(ownerId, null, 480);
        // A cached history is only used for a normal open; opening at a given message always goes
        // through loadData.
        if (getArguments() != null && !getArguments().containsKey("init_message_id"))
            history = messageLoader.getCachedDialog(peerId);
        // Runs before loadDialog so dialogItem and the header can be ready before history and the
        // menu are set up.
        resolveDialog(0);
        loadDialog();

        menu = inflateToolbarMenu(R.menu.fragment_dialog);
        final MenuItem leaveItem = menu.findItem(R.id.leave_chat);
        starMenuItem = menu.findItem(R.id.disable_enable_group_messages);
        importantMenuItem = menu.findItem(R.id.star);
        if (dialogItem != null)
            updateImportantButton();

        // Notification settings and home screen shortcuts are hidden when the owner is a
        // community.
        if (ownerId < 0) {
            menu.findItem(R.id.notification_settings).setVisible(false);
            menu.findItem(R.id.add_to_homescreen).setVisible(false);
        }
        updateMenuVisibility();
        // Both receivers touch recyclerView and the header, so they are registered only after
        // those views exist; onDestroy unregisters them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageUpdateReceiver, new IntentFilter("com.vk.admin.broadcast.messages.updatedialog"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, new IntentFilter("com.vk.admin.broadcast.service"));
        // Reply targets and attachments handed over statically by DialogsListFragment are applied
        // only when not opened from a notification, and are cleared either way so they are used
        // once.
        if (!fromNotification && DialogsListFragment.chosenDialogsBackup != null) {
            commentBar.setReplyToMessages(DialogsListFragment.chosenDialogsBackup);
        }
        if (!fromNotification && DialogsListFragment.chosenDialogs != null) {
            for (Attachment item : DialogsListFragment.chosenDialogs)
                attachmentHelper.addAttachment(item);
        }
        DialogsListFragment.chosenDialogsBackup = null;
        DialogsListFragment.chosenDialogs = null;

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commentBar != null)
            commentBar.hideStickers();
        // With the handler gone, callbacks that check it stop scheduling further work.
        handler = null;
        // Any exception while unregistering, for example when getActivity no longer returns an
        // activity, is printed and ignored.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DialogActions actions;
        int id = item.getItemId();
        // Every action below needs dialogItem, so with no dialog resolved yet the item goes
        // straight to the superclass.
        if (dialogItem == null)
            return super.onOptionsItemSelected(item);

        actions = new DialogActions();
        switch (id) {
            case R.id.clear_history:
                // Once history is cleared the screen closes.
                DialogActions.DoneCallback callback = () -> getActivity().finish();
                // Clearing targets the chat address for chats and the plain peer id for one-to-one
                // dialogs.
                if (dialogItem.getMessage().isChat()) {
                    actions.showClearHistoryDialog(getActivity(), dialogItem.getMessage().getChatId() + 2000000000L, ownerId, callback);
                } else {
                    actions.showClearHistoryDialog(getActivity(), dialogItem.getMessage().getPeerId(), ownerId, callback);
                }
                break;
            case R.id.add_to_homescreen:
                actions.addDialogShortcut(getActivity(), dialogItem, ownerId);
                break;
            case R.id.leave_chat:
                // Removes the current user from the chat on behalf of this owner.
                actions.removeFromChat(dialogItem.getMessage().getChatId(), AccountManager.getCurrentUser().getId(), ownerId);
                break;
            case R.id.mark_as_answered:
                markAsAnswered();
                break;
            case R.id.ban_user:
                // Bans the peer from the community whose id is -ownerId.
                new BanUserDialog(getActivity(), peerId, -ownerId).showDialog();
                break;
            case R.id.copy_link:
                // Shows a QR code for the peer's profile address built from peerId.
                QrCodeDialog.show(getActivity(), "https://vk.com/id" + String.valueOf(peerId));
                break;
            case R.id.disable_enable_group_messages:
                actions.toggleGroupMessages(getActivity(), dialogItem.getMessage().getPeerId());
                break;
            case R.id.star:
                toggleImportant();
                break;
            case R.id.search_in_dialog:
                if (dialogItem == null)
                    break;
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("local_mode_num", 6);
                intent.putExtra("owner", ownerId);
                // Search is limited to this conversation, addressed the same way as clearing
                // history.
                intent.putExtra("peer_id", dialogItem.getMessage().isChat() ? dialogItem.getMessage().getChatId() + 2000000000L : dialogItem.getMessage().getPeerId());
                startActivityForResult(intent, 333);
                break;
            case R.id.show_attachments:
                if (dialogItem == null)
                    break;
                intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 63);
                intent.putExtra("owner_id", ownerId);
                intent.putExtra("peer_id", dialogItem.getMessage().isChat() ? dialogItem.getMessage().getChatId() + 2000000000L : dialogItem.getMessage().getPeerId());
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadingChanged(boolean isLoadingMore) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Picked attachments are saved so onCreateView can restore them after recreation.
        attachmentHelper.saveState(outState);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        // Each start restarts long polling, claims currentPeerId, counts itself in visibleCount
        // and cancels this conversation's notification, whose id is peerId + 6000 - ownerId; for
        // peer 100 and owner -5 that is 6105.
        super.onStart();
        App.startLongPoll(ownerId, false);
        selectedPositions.clear();
        currentPeerId = peerId;
        visibleCount++;
        resumed = true;
        MyFirebaseMessagingService.cancelNotification((int) (peerId + 6000 - ownerId));
        // Redraws rows that may have changed while stopped and schedules marking read, but only
        // once an adapter exists.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
            markAsReadDelayed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the increment in onStart, so visibleCount only counts started screens.
        visibleCount--;

        resumed = false;
    }

    /**
     * Joins ownerId_messageId pairs with commas; for owner -5 and messages 7 and 9 the result is
     * -5_7,-5_9. The list must not be null.
     */
    private String buildForwardIds(ArrayList<Attachment> messages) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            Message2 msg = (Message2) messages.get(i);
            builder.append(String.valueOf(ownerId) + "_" + String.valueOf(msg.getId()));
            if (i < messages.size() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    private void refreshItem(int position) {
        recyclerView.getAdapter().notifyItemChanged(position);

    }

    /**
     * Key into cachedDialogs, peerId then ownerId; for peer 100 and owner -5 it is 100_-5.
     */
    private String peerKey() {
        return String.valueOf(peerId) + "_" + String.valueOf(ownerId);
    }

    /**
     * Scans from the end of the list, where the oldest messages sit, for the first real server
     * message, skipping unsent, still-sending and date separator items; returns 0 when there is
     * none.
     */
    private long getOldestMessageId() {
        for (int i = history.getMessages().getItems().size() - 1; i >= 0; i--) {
            Message2 item = (Message2) history.getMessages().getItems().get(i);
            if (!item.isUnsent() &&
                    !item.isSending() && (item.getServiceType() == null || !item.getServiceType().equals("date")))
                return item.getId();
        }
        return 0;
    }

    /**
     * Same filter as getOldestMessageId, scanning from index 0 where the newest messages sit.
     */
    private long getNewestMessageId() {
        for (int i = 0; i < history.getMessages().getItems().size(); i++) {
            Message2 item = (Message2) history.getMessages().getItems().get(i);
            if (!item.isUnsent() &&
                    !item.isSending() && (item.getServiceType() == null || !item.getServiceType().equals("date")))
                return item.getId();
        }
        return 0;
    }

    /**
     * Moves messages gathered in the cache entry to the front of history in their order: walking
     * backwards and inserting each at 0 leaves the cache's first item at index 0. Owners are
     * joined from history's profiles first. An empty entry is created if none existed; callers
     * remove it right after.
     */
    private void prependCachedMessages() {
        MessagesHistoryResponse cachedItem = getOrCreateCachedDialog();
        if (cachedItem != null) {
            MessagesLoaderHelper.joinOwners(ownerId, cachedItem.getMessages().getItems(), history.getProfiles(), null);
            for (int i = cachedItem.getMessages().getItems().size() - 1; i >= 0; i--) {
                history.getMessages().getItems().add(0, cachedItem.getMessages().getItems().get(i));
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Without history, starts a visible load and meanwhile shows an adapter over the cache entry,
     * so messages sent before loading ends appear; with history, shows it at once and checks it
     * against the server.
     */
    private void loadDialog() {
        if (history == null) {
            AdminLog.logError("Data == null");
            loadData(false);
            showEmptyAdapter();
            recyclerView.setAlpha(1.0f);
        } else {
            onDataLoaded(false, 0);
            checkConsistency();
        }
    }

    /**
     * Skipped while a long poll request for this owner runs. Otherwise one execute call fetches
     * the ids of the latest 200 messages and the peer's last activity; if the ids disagree with
     * local history, the cached dialog is dropped and history reloads silently.
     */
    private void checkConsistency() {
        AdminLog.logError("Checking for consistency");

        if (VkApi.getRequest("get_long_poll_" + String.valueOf(ownerId)) != null) {
            AdminLog.logInfo("Consistency check for " + peerId + " cannot be performed because of long poll history refresh.");
            return;
        }
        // Server-side script returning the id of each fetched message under messages and the last
        // activity object under online, so one request serves both checks.
        String code = "return {messages:API.messages.getHistory({peer_id:" + String.valueOf(peerId)
                + ",group_id:" + String.valueOf(-ownerId) + ",count:" + String.valueOf(200) + "}).items@.id,";
        code+=" online:API.messages.getLastActivity({user_id:"+String.valueOf(peerId)+"})};";
        RequestParams p = new RequestParams();
        p.put("code", code);
        if (ownerId < 0) {
            p.put("group_id", -ownerId);
        }
        VkApi.executeApi().execute(p).execute(new AlbumResponseListener() {
            boolean inconsistent = false;
            long onlineTime = 0;
            boolean online = false;
            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {

            }

            @Override
            public void onApiFailure(ApiError apiError) {

            }

            @Override
            public void onResponse(Attachment item, JSONObject response) {
                try {
                    JSONObject jItem = response.getJSONObject("response");
                    Object tmp = jItem.opt("online");
                    if(tmp!=null && tmp instanceof JSONObject){
                        onlineTime = ((JSONObject)tmp).optLong("time");
                        online = ((JSONObject)tmp).optInt("online", 0)==1;
                    }
                    JSONArray array = jItem.optJSONArray("messages");
                    if (history == null || history.getMessages() == null) {
                        AdminLog.logError("Consistency check: item=null");
                        inconsistent = true;
                        return;
                    }
                    // More server ids than local items means local history is missing messages.
                    if (array.length() > history.getMessages().getItems().size()) {
                        inconsistent = true;
                        AdminLog.logError("Consistency check: array>item.size");
                        return;
                    }
                    // Walks local items in order, skipping those with id 0, and requires each to
                    // equal the next server id; local ids 0, 12, 11 match server ids 12, 11.
                    // Reaching the end of the server list ends the check as consistent.
                    int aIndex = 0;
                    for (int index = 0; index < history.getMessages().getItems().size(); index++) {
                        Message2 chkItem = (Message2) history.getMessages().getItems().get(index);
                        if (chkItem.getId() != 0) {
                            if (array.optLong(aIndex) != chkItem.getId()) {
                                AdminLog.logError("Consistency check: ids not equal");
                                inconsistent = true;
                                return;
                            } else {
                                aIndex++;
                                if (aIndex > array.length() - 1) {
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AdminLog.logError("Consistency check failed for peer " + String.valueOf(peerId));
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(ApiResponse response) {
                // Runs after onResponse; the online state is applied whether or not the history
                // matched.
                if (inconsistent) {
                    AdminLog.logError("Dialog history with " + String.valueOf(peerId) + " inconsistent. Refreshing dialog.");
                    ItemCache.getInstance().getItemCache().remove("get_dialog_" + String.valueOf(peerId) + "_" + String.valueOf(ownerId));
                    loadData(true);
                } else {
                    AdminLog.logInfo("Dialog history with " + String.valueOf(peerId) + " consistent.");
                }
                updateOnlineState(online, onlineTime);
            }
        });
    }

    /**
     * The screen closes as soon as the request starts; on success a dialog_removed broadcast with
     * dialogs_mode 3 lets lists drop this conversation, and a toast confirms it.
     */
    private void markAsAnswered() {
        RequestParams params = new RequestParams();
        params.put("peer_id", peerId);
        if (ownerId < 0)
            params.put("group_id", -ownerId);
        params.put("answered", 1);
        VkApi.executeApi().markDialogAsAnswered(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                Activity activity = ConversationFragment.this.getActivity();
                if (activity != null)
                    activity.finish();
            }

            @Override
            public void onResult(ApiResponse response) {
                Intent intent = new Intent("com.vk.admin.broadcast.service");
                intent.putExtra("owner_id", ownerId);
                intent.putExtra("peer_id", peerId);
                intent.putExtra("action", "dialog_removed");
                intent.putExtra("dialogs_mode", 3);
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.dialog_marked_as_answered_toast), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {

            }

            @Override
            public void onApiFailure(ApiError apiError) {

            }
        });
    }

    /**
     * Needs dialogItem to be non-null, so callers check it first.
     */
    private void updateImportantButton() {
        if (dialogItem.isImportant()) {
            this.importantView.setVisibility(View.VISIBLE);
            if (importantMenuItem != null)
                importantMenuItem.setTitle(R.string.mark_dialog_as_unimportant);
        } else {
            importantView.setVisibility(View.GONE);
            if (importantMenuItem != null)
                importantMenuItem.setTitle(R.string.mark_dialog_as_important);
        }
    }

    private void toggleImportant() {
        // The flag is captured before the request and inverted only when DialogActions reports
        // completion, then the marker and menu title are refreshed.
        if (dialogItem == null)
            return;
        final boolean important = dialogItem.isImportant();
        DialogActions actions = new DialogActions();
        actions.markDialogImportantWithCallback(dialogItem, -2, ownerId, DialogsListFragment.getDialogsMode(ownerId), new DialogActions.DoneCallback() {
            @Override
            public void onDone() {
                dialogItem.setImportant(!important);
                updateImportantButton();
            }
        });
    }

    private void markAsReadDelayed() {
        App.getInstance();
        // After 700 ms marks the conversation read, only if spy mode is off in both the argument
        // and settings, this peer is still current, no request under the same key is pending, no
        // cache entry for this peer remains, and Defaults.batchSize is not 0.
        App.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!spyMode && !AppSettings.isSpyMode() && currentPeerId == peerId &&
                        VkApi.getRequest("mark_as_read_" + String.valueOf(ownerId) + "_" + String.valueOf(peerId)) == null &&
                        cachedDialogs.get(peerKey()) == null && Defaults.batchSize!=0) {
                    RequestParams params = new RequestParams();
                    params.put("peer_id", peerId);
                    if (ownerId < 0)
                        params.put("group_id", -ownerId);
                    // Executing under the same key that is checked above collapses repeated calls
                    // into one request at a time.
                    VkApi.messagesApi().markAsRead(params).execute("mark_as_read_" +
                            String.valueOf(ownerId) + "_" + String.valueOf(peerId), null);
                }
            }
        }, 700);
    }

    private void updateMenuVisibility() {
        if (menu == null)
            return;
        // Chats hide the one-to-one actions; otherwise the group messages toggle is shown when the
        // dialog owner is a community. Items are only hidden or shown here, never reset.
        boolean isChat = dialogItem != null && dialogItem.getMessage().isChat();
        if (isChat) {
            menu.findItem(R.id.star).setVisible(false);
            menu.findItem(R.id.mark_as_answered).setVisible(false);
            menu.findItem(R.id.ban_user).setVisible(false);
            menu.findItem(R.id.copy_link).setVisible(false);
            menu.findItem(R.id.leave_chat).setVisible(false);
            menu.findItem(R.id.clear_history).setVisible(false);
            menu.findItem(R.id.disable_enable_group_messages).setVisible(false);
        } else {
            if (starMenuItem != null && dialogItem != null) {
                if (dialogItem.getMessage().getOwner() instanceof Group) {
                    starMenuItem.setVisible(true);
                }
            }
        }
    }

    private void updateScrollListener() {
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);
        // Replaces the paging listener: onTopReached loads newer messages through loadMore(true)
        // and onLoadMore loads older ones through loadMore(false).
        scrollListener = RecyclerPaging.addPagingListenerWithDirection(recyclerView, LinearLayoutManager.VERTICAL,
                false, new RecyclerPaging.TopReachedListener() {
                    @Override
                    public void onTopReached() {
                        loadMore(true);
                    }

                    @Override
                    public void onLoadMore() {
                        loadMore(false);
                    }
                });
    }

    /**
     * Returns this conversation's cache entry, creating an empty message list under peerKey on
     * first use; the map is static, so the entry outlasts this instance until applyDialogData
     * removes it.
     */
    private MessagesHistoryResponse getOrCreateCachedDialog() {
        if (cachedDialogs.containsKey(peerKey()))
            return cachedDialogs.get(peerKey());
        else {
            MessagesHistoryResponse item = new MessagesHistoryResponse();
            item.setMessages(new ItemList(Message2.class));
            cachedDialogs.put(peerKey(), item);
            return item;
        }
    }

    private void showEmptyAdapter() {
        // The adapter lists the cache entry, so messages sent before history arrives are shown.
        MessageAdapter adapter = new MessageAdapter(getActivity(), getOrCreateCachedDialog());
        recyclerView.setAdapter(adapter);
    }

    public String getUniqueId() {
        // For peer 100 and owner -5 this gives dialog_100_-5; onCreateView builds the same string
        // to drop the item cache entry, and the comment bar and AttachmentUploader receive it.
        return "dialog_" + this.peerId + "_" + this.ownerId;
    }

    private void updateOnlineState(boolean online, long lastSeen){
        // Only one-to-one dialogs with a user owner carry an online state; the subtitle is
        // refreshed after updating it.
        if (dialogItem != null && !dialogItem.getMessage().isChat() && dialogItem.getMessage().getOwner() instanceof UserProfile) {
            ((UserProfile) dialogItem.getMessage().getOwner()).setLastSeen(lastSeen);
            ((UserProfile) dialogItem.getMessage().getOwner()).setOnline(online);
            updateSubtitle();
        }
    }

    private void resolveDialog(int retryNumber) {
        // Finds the header model in at most four passes, retry numbers 0 to 3: a pending dialog
        // wins; else the cached dialog list for the current mode is searched; else a chat
        // placeholder is built or the dialog list is reloaded and the search repeated.
        if (retryNumber > 3) {
            return;
        }
        try {
            if (pendingDialog != null) {
                dialogItem = pendingDialog;
                updateHeader();
                pendingDialog = null;
                updateMenuVisibility();
                return;
            }
            // Key is dialogs_ plus the dialogs mode plus the owner; mode 1 with owner -5 gives
            // dialogs_1-5.
            ItemList list = (ItemList) ItemCache.getInstance().getItemCache().get("dialogs_" + String.valueOf(DialogsListFragment.getDialogsMode(ownerId)) + String.valueOf(ownerId));
            if (list != null) {
                for (Attachment item : (List<Attachment>) list.getItems()) {
                    if (!(item instanceof Dialog))
                        continue;
                    // chats are addressed by 2000000000 + chat id
                    boolean isDialogItem = ((Dialog) item).getMessage().getPeerId() == (peerId) || (((Dialog) item).getMessage().getChatId() + 2000000000L) == (peerId);
                    if (isDialogItem) {
                        dialogItem = (Dialog) item;
                        break;
                    }
                }
                // Runs even when nothing matched; updateHeader does nothing for a null dialog.
                updateHeader();
                updateMenuVisibility();
            }

            if (dialogItem == null) {
                // A chat with no cached dialog gets a placeholder titled with the current
                // community; the recursive call then takes it as pendingDialog.
                if (peerId > 2000000000) {
                    Dialog dialog = new Dialog();
                    Group grp = AccountManager.getCurrentGroup();
                    if (grp != null) {
                        Message2 msg = new Message2();
                        msg.setOwner(grp);
                        msg.setSender(grp);
                        msg.setTitle(grp.getName());
                        msg.setPhoto(grp.getPhotoUrl());
                        msg.setChatId(peerId - 2000000000L);
                        dialog.setMessage(msg);
                    }
                    pendingDialog = dialog;
                    resolveDialog(retryNumber + 1);
                    return;
                }
                AdminLog.logInfo("Need to get dialog");
                LongPollMessagesHelper helper = new LongPollMessagesHelper(null, null);
                helper.loadDialogs(ownerId, new LongPollMessagesHelper.DialogsLoadedCallback() {
                    @Override
                    public void onDialogsLoaded(Object[] data) {
                        // After the reload the search runs again, and a one-to-one dialog with a
                        // user owner also fetches the online status.
                        resolveDialog(retryNumber + 1);
                        if(dialogItem!=null && !dialogItem.getMessage().isChat() && dialogItem.getMessage().getOwner() instanceof UserProfile){
                            loadOnlineStatus();
                        }
                    }
                });
            }
        }catch(Exception e){
            // Any exception retries after 300 ms while the handler exists, still limited by the
            // retry count.
            if(handler!=null){
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resolveDialog(retryNumber+1);
                    }
                }, 300);
            }
        }
        // Any pending dialog left over is dropped, so a later screen cannot take one meant for
        // this peer.
        pendingDialog = null;
    }

    private void updateSubtitle() {
        // Called from broadcasts and delayed posts, so it returns quietly once detached or before
        // a dialog is resolved.
        if(getActivity()==null)
            return;
        if (dialogItem == null) {
            return;
        }
        subtitleView.setVisibility(View.VISIBLE);
        // Picks one subtitle: typing text while the dialog is temporary, the community label for a
        // community owner, a member count for chats, or online or last seen for users.
        if (dialogItem.isTemporary()) {
            if (dialogItem.getTypingItems().size() > 1) {
                ArrayList<String> names = new ArrayList<>();
                for (Attachment item : dialogItem.getTypingItems()) {
                    if (item instanceof UserProfile) {
                        names.add(((UserProfile) item).getFirstName());
                    } else if (item instanceof Group) {
                        names.add(((Group) item).getName());
                    }
                }
                String namesStr = CommonUtils.joinWithCommaSpace(names);
                // Names of typing users and communities are joined with comma and space; the
                // plural wording is used when more than one name was collected.
                subtitleView.setText(String.format(App.getInstance().getString(names.size() > 1 ? R.string.x_are_typing : R.string.x_is_typing), namesStr));

            } else {
                subtitleView.setText(App.getInstance().getString(R.string.is_typing));
            }
        } else {
            if (dialogItem.getMessage().getOwner() instanceof Group) {
                subtitleView.setText(R.string.community);
            } else {
                if(dialogItem.getMessage().isChat() || !(dialogItem.getMessage().getOwner() instanceof UserProfile)){
                    // With a badge count of 0 the previous subtitle text stays.
                    if(dialogItem.getBadgeCount()>0) {
                        PluralFormatter formatter = new PluralFormatter("members_");
                        subtitleView.setText(formatter.format(dialogItem.getBadgeCount()));
                    }
                }else {
                    UserProfile profile = (UserProfile) dialogItem.getMessage().getOwner();
                    if (profile.isOnline()) {
                        subtitleView.setText(R.string.online);
                    } else if (profile.getLastSeen() > 0) {
                        // Sex value 1 selects the female last-seen wording; the timestamp is
                        // formatted by CommonUtils.
                        subtitleView.setText(String.format(getString(profile.getSex()==1?R.string.last_seen_x_female:R.string.last_seen_x),
                                CommonUtils.formatTimestamp(((UserProfile) dialogItem.getMessage().getOwner()).getLastSeen(), true)));
                    } else {
                        // The line is hidden for a user who is neither online nor has a known
                        // last-seen time.
                        subtitleView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void updateHeader() {
        // Title and avatar come from the owner profile or community, replaced by the chat title
        // and photo for chats; only non-chat headers open the owner's page on click. The composer
        // is switched to chat mode first.
        if (dialogItem != null) {
            Attachment item;
            String title;
            String imageURL = null;
            if(commentBar!=null)
                commentBar.setChannel(dialogItem.getMessage().isChat());
            if (dialogItem.getMessage().getOwner() instanceof UserProfile) {
                item = dialogItem.getMessage().getOwner();
                title = ((UserProfile) item).getFullName();
                imageURL = ((UserProfile) item).getPhotoUrl();
            } else if (dialogItem.getMessage().getOwner() instanceof Group) {
                item = dialogItem.getMessage().getOwner();
                title = ((Group) item).getName();
                imageURL = ((Group) item).getPhotoUrl();
            } else {
                title = "";
            }
            // Safe to call here because dialogItem was checked above, as updateImportantButton
            // requires.
            updateImportantButton();

            if(dialogItem.getMessage().isChat()){
                title = dialogItem.getMessage().getTitle();
                imageURL = dialogItem.getMessage().getPhoto();
            }else {

                View.OnClickListener openListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventReporter evt = new EventReporter("profile_click");
                        evt.withKey3("action", "from_messages");
                        evt.send();
                        CommonUtils.openPeer(ConversationFragment.this.getActivity(), dialogItem.getMessage().getOwner());
                    }
                };
                avatarView.setOnClickListener(openListener);
                subtitleView.setOnClickListener(openListener);
                titleView.setOnClickListener(openListener);
            }
            updateSubtitle();
            titleView.setText(title);
            if (imageURL != null && imageURL.length() > 0) {

                // The avatar is loaded from Picasso's cache only; on failure the same URL is
                // requested again over the network.
                RequestCreator creator = Picasso.get().load(imageURL);
                creator.networkPolicy(NetworkPolicy.OFFLINE);
                creator.transform(new CircleTransform());
                final String url = imageURL;
                creator.into(avatarView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        RequestCreator creator = Picasso.get().load(url);
                        creator.transform(new CircleTransform());
                        creator.into(avatarView);
                    }
                });
            } else {
                // Without an image URL a letter bitmap drawn from the title fills the avatar.
                Bitmap bitmap = DialogActions.createLetterBitmap(title, 0xFF5181B8);
                avatarView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Wires the adapter's selection and tap events: a selection shows the toolbar with a count
     * title and actions that each clear the selection afterwards; a tap offers retry and delete
     * for unsent messages, or a menu for sent ones.
     */
    private void setupSelectionMode(MessageAdapter adapter) {
        PluralFormatter formatter = new PluralFormatter("messages_");
        adapter.setListener(new MessageAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(ArrayList<Attachment> list) {
                if (list.size() > 0) {
                    selectionToolbar.setVisibility(View.VISIBLE);
                    selectionToolbar.setTitle(formatter.format(list.size()));
                    selectionToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.reply:
                                    setReplyTo(list);
                                    break;
                                case R.id.delete:
                                    ArrayList<Attachment> deleteList = new ArrayList<>(list);
                                    confirmDeleteMessages(deleteList);
                                    break;
                                case R.id.fwd:
                                    ArrayList<Attachment> fwdList = new ArrayList<>(list);
                                    forwardMessages(fwdList);
                                    break;
                                case R.id.copy_text:
                                    if (list.size() > 0) {
                                        CommonUtils.copyToClipboard(((Message2) list.get(0)).getText());
                                    }
                                    break;
                            }
                            adapter.clearSelection();
                            selectionToolbar.setVisibility(View.GONE);
                            return true;
                        }
                    });
                    selectionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.clearSelection();
                            selectionToolbar.setVisibility(View.GONE);
                        }
                    });

                    // Copying text is offered only when exactly one message is selected.
                    if (list.size() == 1) {
                        selectionToolbar.getMenu().findItem(R.id.copy_text).setVisible(true);
                    } else {
                        selectionToolbar.getMenu().findItem(R.id.copy_text).setVisible(false);
                    }
                } else {
                    selectionToolbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemClick(Attachment item, final int pos) {
                final Message2 message = (Message2) item;
                if (message.isUnsent()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Both choices first delete the stored unsent copy; only if that succeeds is
                    // the row removed, and Retry then passes the message and its sticker id to
                    // sendMessage again.
                    builder.setItems(new CharSequence[]{getString(R.string.retry), getString(R.string.delete)}, (dialog, which) -> {
                        UnsentMessagesDbHelper helper = new UnsentMessagesDbHelper(getActivity(),ownerId);
                        if(helper.deleteUnsent(message.getRandomId())) {
                            history.getMessages().getItems().remove(message);
                            if (recyclerView != null && recyclerView.getAdapter() != null)
                                recyclerView.getAdapter().notifyItemRemoved(pos);
                            if(which==0){
                                sendMessage(message, message.getStickerId());
                            }
                        }
                    });
                    builder.show();
                } else {
                    final Message2 item2 = (Message2) item;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    StringPairList items = new StringPairList();
                    final String text = item2.getBody();

                    // Edit is offered only for own outgoing messages from the current user with no
                    // sticker or gift and less than 24 hours old; date is in seconds, so date*1000
                    // is compared with 86400000 ms.
                    if(item2.isOutgoing() && !item2.getAttachments().hasSticker() && !item2.getAttachments().hasGift()
                            && System.currentTimeMillis()-item2.getDate()*1000L<86400000L && item2.getFromId()==AccountManager.getCurrentUser().getId() )
                    {
                        items.add(getString(R.string.edit), "edit");
                    }

                    items.add(getString(R.string.reply), "reply");
                    items.add(getString(R.string.forward), "forward");
                    items.add(getString(R.string.delete), "delete");
                    if (text != null && text.length() > 0) {
                        items.add(getString(R.string.copy_text), "copy_text");
                    }
                    // Labels map to keys and then to action numbers 0 to 4, so menu order can
                    // vary; without edit and without text, index 2 is delete.
                    builder.setItems(items.toArray(), (dialog, which) -> {
                        ArrayList<Attachment> list = new ArrayList<Attachment>();
                        list.add(item);
                        int action = -1;
                        switch (items.valueAt(which)) {
                            case "reply":
                                action = 0;
                                break;
                            case "forward":
                                action = 1;
                                break;
                            case "delete":
                                action = 2;
                                break;
                            case "copy_text":
                                action = 3;
                                break;
                            case "edit":{
                                action = 4;
                            }
                        }
                        switch (action) {
                            case 0:
                                setReplyTo(list);
                                break;
                            case 1:
                                ArrayList<Attachment> fwdList = new ArrayList<>(list);
                                forwardMessages(fwdList);
                                break;
                            case 2:
                                confirmDeleteMessages(list);
                                break;
                            case 3:
                                CommonUtils.copyToClipboard(text);
                                break;
                            case 4:
                                editMessage(item2);
                                break;
                        }

                    });
                    builder.setTitle(R.string.message);
                    builder.show();
                }
            }
        });
    }

    /**
     * Linear search for the message with the given id; returns 0, the newest position, when none
     * matches.
     */
    private int indexOfMessage(long pos, MessagesHistoryResponse item){
        for(int i=0;i<item.getMessages().getItems().size();i++){
            if(((Message2)item.getMessages().getItems().get(i)).getId()==pos)
                return i;
        }
        return 0;
    }
    /**
     * Normally requests from no start id with rev 1; when opened at a message it requests around
     * init_message_id with rev -100. On arrival history is replaced and applyDialogData scrolls to
     * and highlights the target index; network results animate, cached ones do not.
     */
    private void loadData(boolean silently) {
        if (!silently) {
            progressBar.setAlpha(1.0f);
            progressBar.setVisibility(View.VISIBLE);
        }
        if (dialogItem != null && !dialogItem.getMessage().isChat() && dialogItem.getMessage().getOwner() instanceof UserProfile) {
            loadOnlineStatus();
        }


        final boolean hasInit;
        long startId = -1;
        int rev;
        if (getArguments() != null && getArguments().containsKey("init_message_id")) {
            hasInit = true;
            startId = getArguments().getLong("init_message_id");
            rev = -100;
        } else {
            hasInit = false;
            rev = 1;
        }
        final long id = startId;
        AdminLog.logError("Getting data");

        messageLoader.getDialogHistory(peerId, startId, rev, false, new MessagesLoaderHelper.DialogHistoryListener() {
            @Override
            public void onHistoryLoaded(MessagesHistoryResponse item, int newMessages, boolean cached) {
                history = item;
                int pos = hasInit?indexOfMessage(id, item):0;
                applyDialogData(!cached, pos, hasInit);
            }
        });


    }

    private void loadMore(final boolean scrollDown) {

        // Returns here only when both flags are set; each single direction is blocked by its own
        // check below.
        if (history.isLoading() && history.isRefreshing())
            return;

        long id = 0;
        int revId = 1;
        // Older page starts at the oldest server message; reaching the known first id sets the
        // refreshing flag, which then blocks this direction.
        if (!scrollDown) {
            id = getOldestMessageId();
            if (id == history.getFirstMessageId() || history.isRefreshing()) {
                history.setRefreshing(true);
                return;
            }
        } else {
            // Newer page starts at the newest server message with rev -200; reaching the known
            // last id sets the loading flag.
            id = getNewestMessageId();
            if (id == history.getLastMessageId() || history.isLoading()) {
                history.setLoading(true);
                return;
            }
            revId = -200;
        }

        long finalId = id;
        // Paging stops while the request runs and is restored by updateScrollListener in the
        // callback.
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);

        AdminLog.logError("Getting more data");
        messageLoader.getDialogHistory(peerId, finalId, revId, scrollDown, new MessagesLoaderHelper.DialogHistoryListener() {
            @Override
            public void onHistoryLoaded(MessagesHistoryResponse item, int newMessages, boolean cached) {
                AdminLog.logInfo("New messages count:"+String.valueOf(newMessages));
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    if (!scrollDown) {
                        // Older messages were appended at the end, so the former last row is
                        // refreshed and the new range inserted; 50 items after 20 new ones refresh
                        // position 29 and insert 30 to 49.
                        recyclerView.getAdapter().notifyItemChanged(history.getMessages().getItems().size() - newMessages - 1);
                        recyclerView.getAdapter().notifyItemRangeInserted(history.getMessages().getItems().size() - newMessages, newMessages);
                    } else {
                        // keep the top visible message in place after newer messages are added
                        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int top = llm.findFirstCompletelyVisibleItemPosition();
                        int offset = 0;
                        if (top >= 0) {
                            final View topView = llm.findViewByPosition(top);
                            View parentView = (View) topView.getParent();
                            // Offset is the gap between the view's bottom and the visible bottom
                            // edge of the list; the same item then sits at top + newMessages, so
                            // top 3 with 5 new messages scrolls to 8 at that offset.
                            offset = parentView.getHeight() - parentView.getPaddingBottom() - llm.getDecoratedBottom(topView);
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                        if (top >= 0) {
                            llm.scrollToPositionWithOffset(top + newMessages, offset);
                        }
                    }
                }

                updateScrollListener();
            }
        });
    }

    private void onDataLoaded(boolean animate, final int scrollToMessagePos) {
        applyDialogData(animate, scrollToMessagePos, false);
    }

    /**
     * Adds stored unsent messages missing from history, matched by random id, to the front, then
     * builds a fresh adapter or just redraws. A fresh adapter fades out the progress bar, installs
     * paging, scrolls to and may highlight a target, merges cached messages and drops the cache
     * entry.
     */
    private void applyDialogData(boolean animate, final int scrollToMessagePos, boolean animateHighlight){
        if (history != null) {
            UnsentMessagesDbHelper helper = new UnsentMessagesDbHelper(getActivity(), ownerId);
            ArrayList<Message2> items = helper.loadUnsent(peerId);
            if (items != null) {
                for (Message2 item : items) {
                    if (history.getMessages() != null && history.getMessages().getItems() != null) {
                        boolean exists = false;
                        for (int i = history.getMessages().getItems().size() - 1; i >= 0; i--) {
                            if (((Message2) history.getMessages().getItems().get(i)).getRandomId() == item.getRandomId()) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists)
                            history.getMessages().getItems().add(0, item);
                    }
                }
            }
            // A remaining cache entry means the adapter still shows the list from
            // showEmptyAdapter, so it is swapped for one over history.
            if (recyclerView.getAdapter() == null || cachedDialogs.containsKey(peerKey())) {

                if (animate) {
                    recyclerView.setAlpha(0.0f);
                    recyclerView.setTranslationY(CommonUtils.dpToPx(8.0f));
                }
                progressBar.animate().alpha(0.0f).setDuration(100).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
                updateScrollListener();
                // A non-zero target position always takes the animated path.
                if (scrollToMessagePos != 0)
                    animate = true;
                if (animate) {
                    recyclerView.animate().alpha(1.0f).setDuration(200).translationY(0).start();
                    MessageAdapter messageAdapter = new MessageAdapter(getActivity(), history);
                    recyclerView.setAdapter(messageAdapter);
                    setupSelectionMode(messageAdapter);
                    if (scrollToMessagePos != 0) {
                        recyclerView.getLayoutManager().scrollToPosition(scrollToMessagePos);
                    }
                    if (animateHighlight) {
                        highlightItem(scrollToMessagePos);
                    }
                    // Cached messages are merged after the adapter is set, and removing the entry
                    // lets markAsReadDelayed mark read again.
                    prependCachedMessages();
                    cachedDialogs.remove(peerKey());
                    markAsReadDelayed();
                } else {
                    if (history != null && history.getMessages() != null) {
                        MessageAdapter messageAdapter = new MessageAdapter(getActivity(), history);
                        recyclerView.setAdapter(messageAdapter);
                        if (scrollToMessagePos != 0) {
                            recyclerView.getLayoutManager().scrollToPosition(scrollToMessagePos);
                        }
                        setupSelectionMode(messageAdapter);
                        if (animateHighlight) {
                            highlightItem(scrollToMessagePos);
                        }
                        prependCachedMessages();
                        cachedDialogs.remove(peerKey());
                        markAsReadDelayed();
                    }
                }
            } else {
                // An adapter over history already exists, so the same list is just redrawn.
                recyclerView.getAdapter().notifyDataSetChanged();
                markAsReadDelayed();
            }
        }
    }

    private void forwardMessages(ArrayList<Attachment> messages) {
        // Sorts by id ascending, ties counting as greater, then stores the list in
        // forwardedMessages and offers two destinations in a share sheet; onItemSelected2 handles
        // the choice.
        Collections.sort(messages, new Comparator<Attachment>() {
            @Override
            public int compare(Attachment o1, Attachment o2) {
                return ((Message2) o1).getId() < ((Message2) o2).getId() ? -1 : 1;
            }
        });
        ArrayList<String> items = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        items.add(getString(R.string.forward_messages_to_community_messages));
        icons.add(R.drawable.ic_email_black_24dp1);
        items.add(getString(R.string.forward_messages_to_my_messages));
        icons.add(R.drawable.ic_people_black_24dp);
        forwardedMessages = messages;
        ShareSheetFragment.show(getActivity(), items, icons, this);
    }

    private void confirmDeleteMessages(final ArrayList<Attachment> messages) {
        // After confirmation sends the ids of all given messages joined by CommonUtils.joinIds;
        // only on success are they removed from the adapter and the list redrawn.
        DialogUtils.showConfirmDialogById(getActivity(), R.string.are_you_sure_delete_messages, R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RequestParams params = new RequestParams();
                if (ownerId < 0) {
                    params.put("group_id", -ownerId);
                }
                ArrayList<Long> ids = new ArrayList<Long>();
                for (Attachment item : messages) {
                    ids.add(((Message2) item).getId());
                }
                params.put("message_ids", CommonUtils.joinIds(ids));
                VkApi.messagesApi().delete(params).execute(new ApiCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        if (recyclerView != null && recyclerView.getAdapter() != null) {
                            for (int i = 0; i < messages.size(); i++) {
                                ((MessageAdapter) recyclerView.getAdapter()).removeItem(messages.get(i));
                            }
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemSelected2(int position) {
        // Index 0 opens the community dialog chooser with the messages; index 1 opens a chooser
        // for the current user's chats, whose result arrives in onActivityResult with request code
        // 12.
        switch (position) {
            case 0:
                DialogsListFragment.startDialogsChooser(getActivity(), ownerId, null, forwardedMessages);
                break;
            case 1:
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 62);
                intent.putExtra("owner_id", AccountManager.getCurrentUser().getId());
                intent.putExtra("choose_return", true);
                startActivityForResult(intent, 12);
                break;
        }
    }

    private void sendMessage(Message2 message, final int stickerPackID) {
        Dialog item = dialogItem;
        // In chats the sender identity is copied from the dialog's message before the message is
        // shown.
        if (item != null && item.getMessage().isChat()) {
            message.setFromId(dialogItem.getMessage().getFromId());
            message.setSender(dialogItem.getMessage().getSender());
        }
        ItemList collection = null;
        if (history != null) {
            // A positive id means an edit, so the existing row is replaced in place; otherwise the
            // message is inserted at the front and counted.
            if (message.getId() > 0) {
                replaceMessage(message);
            } else {
                collection = history.getMessages();
                if (collection != null) {
                    collection.getItems().add(0, message);
                    collection.setCount(collection.getCount() + 1);
                    onMessageInserted(0);
                }
            }
        }

        // While history is not loaded, the cache entry receives the message, so the list from
        // showEmptyAdapter shows it.
        if (cachedDialogs.containsKey(peerKey())) {
            cachedDialogs.get(peerKey()).getMessages().getItems().add(0, message);
            onMessageInserted(0);
        }
        message.setUnsent(false);

        final RequestParams params = new RequestParams();

        // Without a sticker, location parameters are added and attachments are uploaded, with
        // progress redrawing the message row; onFinished stores the message through saveMessage.
        if (stickerPackID == 0) {

            attachmentHelper.putLocationParams(params);
            attachmentHelper.uploadAttachments(message, new AttachmentsPicker.UploadCallback() {
                @Override
                public void onFinished() {
                    saveMessage(message);
                }

                @Override
                public void onProgress() {
                    try {
                        int position = history.getMessages().getItems().indexOf(message);
                        recyclerView.getAdapter().notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // SendTask runs after 300 ms; once onDestroy has cleared the handler no send is scheduled.
        if (handler != null) {
            handler.postDelayed(new SendTask(this, params, message, stickerPackID, null), 300);
        }

    }

    /**
     * Marks the message unsent, stores it for this owner and peer so applyDialogData can restore
     * it later, and redraws; SendCallback calls it on failure.
     */
    void saveMessage(Message2 message2) {
        message2.setUnsent(true);
        UnsentMessagesDbHelper helper = new UnsentMessagesDbHelper(App.getInstance(), this.ownerId);
        helper.saveUnsent(message2, peerId);
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            try {
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void highlightItem(final int position) {
        // After 400 ms selects the row only if it lies within the visible range, so an off-screen
        // target is not highlighted.
        if (handler != null) {

            handler.postDelayed(() -> {
                MessageAdapter adapter = (MessageAdapter) recyclerView.getAdapter();
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (position < llm.findFirstVisibleItemPosition() || position > llm.findLastVisibleItemPosition())
                    return;
                adapter.setItemSelected(position);
            }, 400);
        }
    }

    /**
     * Notifies the insertion and, when the newest row was visible, scrolls back to it so the list
     * follows new messages; an incoming message at that position schedules marking read.
     */
    private void onMessageInserted(int position) {
        if (recyclerView == null || recyclerView.getAdapter() == null)
            return;

        try {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            int top = llm.findFirstVisibleItemPosition();
            recyclerView.getAdapter().notifyItemInserted(position);
            if (top == 0) {
                llm.scrollToPosition(0);
            }
            Message2 tmpMessage = (Message2) ((MessageAdapter) recyclerView.getAdapter()).getItem(position);
            if(tmpMessage!=null && !tmpMessage.isOutgoing())
                markAsReadDelayed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when it consumed the back action by ending an active selection, true when
     * there was nothing to close.
     */
    public boolean hideSelectionBar() {
        if (selectionToolbar != null && selectionToolbar.getVisibility() == View.VISIBLE) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((MessageAdapter) recyclerView.getAdapter()).clearSelection();
                selectionToolbar.setVisibility(View.GONE);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isClosable() {
        // The composer decides first, so an open panel or draft can keep the screen open.
        if (commentBar != null)
            return commentBar.onBackPressed();
        return true;
    }

    @Override
    public boolean onCloseRequested() {
        // Clears the draft unless this screen is closing because a newer window for the same peer
        // opened.
        if (commentBar != null && keepCommentFocus) {
            commentBar.clearComposer();
        }
        return true;
    }

    /**
     * Swaps in the edited message at the index holding the same id and refreshes that row; returns
     * that index, or 0 when not found or no adapter exists.
     */
    private int replaceMessage(Message2 message2) {
        if (recyclerView == null || recyclerView.getAdapter() == null)
            return 0;
        for (int i = 0; i < history.getMessages().getItems().size(); i++) {
            if (message2.getId() == ((Message2) history.getMessages().getItems().get(i)).getId()) {
                history.getMessages().getItems().remove(i);
                history.getMessages().getItems().add(i, message2);
                recyclerView.getAdapter().notifyItemChanged(i);
                return i;
            }
        }
        return 0;
    }

    private void setReplyTo(ArrayList<Attachment> messages) {
        commentBar.setReplyToMessages(messages);
    }

    /**
     * Returns a plural count such as three messages for several items, the body of a single
     * message, or null for a null or empty list.
     */
    private String buildForwardTitle(ArrayList<Attachment> messages) {
        if (messages != null && messages.size() > 0) {
            if (messages.size() > 1) {
                PluralFormatter formatter = new PluralFormatter("messages_");
                return formatter.format(messages.size());
            } else {
                return ((Message2) messages.get(0)).getBody();
            }
        }
        return null;
    }

    /**
     * Loads the message's attachments into the picker and puts the composer in edit mode; the
     * message keeps its id, so sendMessage treats it as an edit.
     */
    public void editMessage(Message2 message)
    {
        attachmentHelper.setAttachments(message.getAttachments());
        commentBar.setEdit(message);
    }
    public static void startConversation(Context context, long peerId, long ownerId, boolean spyMode) {
        startConversation(context, peerId, ownerId, spyMode, null);
    }

    /**
     * init_message_id is added only when a message id is given, which makes the new screen open
     * around that message.
     */
    public static void startConversation(Context context, long peerId, long ownerId, boolean spyMode, Long messageId) {
        Intent intent = new Intent(context, WrapperActivity.class);
        intent.putExtra("fragment_id", 64);
        intent.putExtra("owner_id", ownerId);
        intent.putExtra("spy_mode", spyMode);
        intent.putExtra("peer_id", peerId);
        if (messageId != null) {
            intent.putExtra("init_message_id", messageId);
        }
        context.startActivity(intent);
    }

    public static void openFromItem(Context activity, Attachment item, long ownerId, boolean spyMode) {
        openFromItem(activity, item, ownerId, spyMode, null);
    }

    /**
     * Converts a dialog, community or user into a peer id and, except for chats, stores a Dialog
     * in pendingDialog for the new screen's resolveDialog. Chats become 2000000000 plus the chat
     * id and communities their negated id; other item types open nothing.
     */
    public static void openFromItem(Context activity, Attachment item, long ownerId, boolean spyMode, Long messageId) {
        if (item instanceof Dialog) {
            Dialog dialog = (Dialog) item;
            if (dialog.getMessage().isChat()) {
                startConversation(activity, dialog.getMessage().getChatId() + 2000000000L, ownerId, spyMode, messageId);
            } else {
                pendingDialog = dialog;
                startConversation(activity, dialog.getMessage().getPeerId(), ownerId, spyMode, messageId);
            }
        } else if (item instanceof Group) {
            final Dialog dialog = new Dialog();
            Message2 message = new Message2();
            message.setOwner(item);
            dialog.setMessage(message);
            pendingDialog = dialog;
            startConversation(activity, -((Group) item).getId().longValue(), ownerId, spyMode, messageId);
        } else if (item instanceof UserProfile) {
            final Dialog dialog = new Dialog();
            Message2 message = new Message2();
            message.setOwner(item);
            dialog.setMessage(message);
            pendingDialog = dialog;

            startConversation(activity, ((UserProfile) item).getId(), ownerId, spyMode, messageId);
        }
    }

    private void sendTypingStatus() {

        // Respects the show-typing setting; typingSent stays true until 5000 ms after the
        // response, so at most one notification goes out per window.
        if (!typingSent && AppSettings.isShowTyping()) {
            typingSent = true;
            RequestParams params = new RequestParams();
            params.put("type", "typing");
            if (ownerId < 0) {
                params.put("group_id", -ownerId);
            }
            params.put("peer_id", peerId);

            VkApi.messagesApi().setActivity(params).execute(response -> {
                if (handler != null) {
                    handler.postDelayed(() -> {
                        typingSent = false;
                    }, 5000);
                }
            });
        }
    }

    /**
     * Fetches the peer's last activity for this owner and applies online and last-seen time
     * through updateOnlineState; a response without a response object changes nothing.
     */
    private void loadOnlineStatus() {
        RequestParams params = new RequestParams();
        params.put("user_id", peerId);
        if (ownerId < 0) {
            params.put("group_id", -ownerId);
        }

        VkApi.messagesApi().getLastActivity(params).execute(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                JSONObject rsp = response.json.optJSONObject("response");
                if(rsp!=null){
                    long lastSeen = rsp.optLong("time");
                    boolean online = rsp.optInt("online",0)==1;
                    updateOnlineState(online, lastSeen);
                }
            }
        });
    }
}
