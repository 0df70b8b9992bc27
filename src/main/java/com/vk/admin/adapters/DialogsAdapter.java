/*
 * Feeds a RecyclerView list of conversations and maps each row to one of three layouts: a
 * horizontal strip of users or groups, a switch that turns community online status on and off, or
 * a conversation row. The view type comes from getItemViewType, onCreateViewHolder builds the
 * matching holder, and onBindViewHolder fills it from the item at that position. Conversation rows
 * open the peer on tap and show an action sheet on long press when groupId is negative; actions go
 * to DialogActions or to a DialogActionListener. The online switch calls the groups API and
 * records the result in AccountManager's cached name for -groupId, which the next bind reads back.
 * groupId, enabled and sectionOffset are shared by all holders.
 */
package com.vk.admin.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.TextFormatter;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.ShareSheetFragment;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DialogActions;
import com.vk.admin.utils.PluralForms;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

/**
 * Adapter for a conversation list that mixes conversation rows with an optional header strip and
 * an online-status row. Holders are recycled, so every bind step sets each view state both ways.
 */
public class DialogsAdapter extends ItemListAdapter {
    /**
     * Pixel size of the small sender avatar, filled once by the static block. Both loads of that
     * avatar resize to it.
     */
    private static int avatarSize;
    /**
     * Click listener handed to the header strip's inner adapter when that adapter is first
     * created.
     */
    private ItemListAdapter.OnItemClickListener listener2;
    /**
     * Items for the header strip. A header row exists only while this is non-null, and only at
     * position 0.
     */
    private ArrayList<Attachment> items2;
    /**
     * One circle transform shared by every avatar request this adapter makes.
     */
    private CircleTransform avatarTransform = new CircleTransform();
    /**
     * Id whose sign decides behaviour: long-press menus are attached only when it is negative, and
     * -groupId is the key for the cached online flag and the group_id sent to the online API.
     */
    long groupId;
    /**
     * When false, the long-press handler returns false and shows no menu. Changed through
     * setEnabled.
     */
    boolean enabled = true;
    /**
     * Passed unchanged to DialogActions.markDialogImportant along with the row position.
     */
    int sectionOffset = 0;

    static {
        App.getInstance().getResources().getDimensionPixelSize(R.dimen.avatar_size_big);
        // 32dp converted to pixels for the current screen density.
        avatarSize = CommonUtils.dpToPx(32.0f);
    }

    /**
     * Callbacks for rows and for the online row. Each one is called only when the adapter's
     * listener is an instance of this interface, so a plain OnItemClickListener still receives
     * taps but no menu actions.
     */
    public interface DialogActionListener extends ItemListAdapter.OnItemClickListener {
        void onItemLongPress(Dialog item);

        void onShowAttachments(Dialog item);

        void onSearch(Dialog item);

        void onOpenSpyMode(Dialog item);

        void onAddToHomescreen(Dialog item);

        void onChannelClick();
    }

    /**
     * groupId must be set here, because DialogHolder reads it in its constructor to decide whether
     * to attach the long-press handler.
     */
    public DialogsAdapter(Context context, ArrayList<Attachment> items, long groupId) {
        super(context, items);
        this.groupId = groupId;
    }

    /**
     * Chooses the row layout, and onCreateViewHolder must use the same codes. An ArgHolder item at
     * any position gives 22 (online switch), position 0 gives 0 (header) only when items2 is set,
     * and everything else gives 1 (conversation).
     */
    @Override
    public int getItemViewType(int position) {
        // Checked before the header case, so an ArgHolder at position 0 becomes the online row
        // even when items2 is set.
        if (getItem(position) instanceof ArgHolder) {
            return 22;
        }

        if (position == 0 && items2 != null)
            return 0;

        return 1;
    }

    /**
     * Fills a row by holder type. Header and online rows return early. A conversation row gets its
     * title, avatar, online icon, date, unread count, sent marker, sender avatar, subtitle and
     * important mark from the Dialog at that position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            // The inner adapter is created once per header holder and kept, so a rebind reattaches
            // it without rebuilding its items or resetting its listener.
            if (headerHolder.innerAdapter == null) {
                headerHolder.innerAdapter = new UserGroupListAdapter(context, items2);
                ((UserGroupListAdapter) headerHolder.innerAdapter).setLayoutResId(R.layout.user_group_list_item_horizontal);
                headerHolder.innerAdapter.setListener(listener2);
            }
            headerHolder.recyclerView.setAdapter(headerHolder.innerAdapter);
            return;
        }

        if (holder instanceof OnlineHolder) {
            // A cached name under -groupId means online status is on. setOnline writes it on
            // enable and removes it on disable.
            boolean online = AccountManager.hasCachedName(-groupId);
            OnlineHolder oHolder = (OnlineHolder) holder;
            // setSwitchChecked sets the state without firing the switch listener, so binding never
            // sends an API request.
            oHolder.setSwitchChecked(online);

            Group currentGroup = AccountManager.getCurrentGroup();
            if (oHolder.channelButton != null) {
                // The channel button shows only when a current group exists and its peer id is
                // positive. Otherwise it is hidden, so a recycled row keeps no stale visibility.
                if (currentGroup != null && currentGroup.getPeerId() > 0)
                    oHolder.channelButton.setVisibility(View.VISIBLE);
                else
                    oHolder.channelButton.setVisibility(View.GONE);
            }

            return;
        }


        String title = "";
        String iconSource = null;
        String firstName;
        Dialog item = (Dialog) getItem(position);
        DialogHolder dialogHolder = (DialogHolder) holder;

        // Rows whose item is null are left as they were last bound.
        if (item == null) return;

        // Registers this holder's timeout listener on the item, so when the item times out this
        // row is rebound at its current position.
        item.setCallback(dialogHolder.changeListener);

        // For a user owner the title is the full name, and the online icon is the platform icon,
        // shown only for a one-to-one conversation while the user is online.
        if (item.getMessage().getOwner() instanceof UserProfile) {
            UserProfile profile = (UserProfile) item.getMessage().getOwner();
            title = profile.getFullName();
            firstName = profile.getFirstName();
            iconSource = profile.getPhoto100();

            if (!item.getMessage().isChat()) {
                int platformIcon = CommonUtils.getPlatformIcon(profile.getPlatform());
                dialogHolder.onlineImage.setImageResource(platformIcon);
                dialogHolder.onlineImage.setVisibility(profile.isOnline() ? View.VISIBLE : View.GONE);
            } else {
                dialogHolder.onlineImage.setVisibility(View.GONE);
            }
        } else {
            // For a group owner the online icon is hidden. For any other owner the title stays
            // empty and iconSource stays null, so the initials branch below draws the avatar.
            if (item.getMessage().getOwner() instanceof Group) {
                Group group = (Group) item.getMessage().getOwner();
                title = group.getName();
                iconSource = group.getPhoto100();
                dialogHolder.onlineImage.setVisibility(View.GONE);
            }
            // firstName follows the title for non-user owners. It is used only by the typing text
            // when no typing items are listed.
            firstName = title;
        }

        // Runs after the owner checks so that chat photo and chat title replace the owner's
        // values. A null chat photo sends the row to the initials avatar.
        if (item.getMessage().isChat()) {
            iconSource = item.getMessage().getPhoto();
            title = item.getMessage().getTitle();
            dialogHolder.onlineImage.setVisibility(View.GONE);
        }


        dialogHolder.title.setText(title);

        dialogHolder.date.setText(item.getMessage().getTimeText());
        // The counter shows only when the unread count is positive. A count of 0 hides it.
        if (item.getUnreadCount() > 0) {
            dialogHolder.counter.setVisibility(View.VISIBLE);
            dialogHolder.counter.setText(String.valueOf(item.getUnreadCount()));
        } else {
            dialogHolder.counter.setVisibility(View.GONE);
        }

        // Tries the cached image first with the OFFLINE policy. Only if that fails does onError
        // issue a second request for the same URL that may use the network, so rows already cached
        // draw without network traffic.
        if (iconSource != null) {
            final String avatarUrl = iconSource;
            RequestCreator requestCreator = Picasso.get().load(avatarUrl);
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            // Every avatar request here carries the same tag, so Picasso can pause or cancel them
            // as a group.
            requestCreator.tag("userlist_tag");
            requestCreator.transform(avatarTransform);
            requestCreator.into(dialogHolder.avatar,
                    new Callback() {
                        @Override
                        public void onSuccess() {

                        }


                        @Override
                        public void onError(Exception e) {
                            RequestCreator creator = Picasso.get().load(avatarUrl);
                            creator.tag("userlist_tag");
                            creator.transform(avatarTransform);
                            creator.into(dialogHolder.avatar);
                        }
                    });

            // The initials view is hidden whenever a photo URL exists, even before the image
            // loads.
            dialogHolder.avatarText.setVisibility(View.GONE);
        } else {
            // Clears any image left from a recycled row before the initials are shown.
            dialogHolder.avatar.setImageDrawable(null);

            // The tint is derived from the peer id, or from the chat id for chats, so a
            // conversation keeps the same color on every bind.
            long peerId = item.getMessage().getPeerId();
            if (item.getMessage().isChat())
                peerId = item.getMessage().getChatId();

            TextView avatarBackground = dialogHolder.avatarText;
            // MULTIPLY tints the initials background drawable in place.
            avatarBackground.getBackground().setColorFilter(PluralForms.pluralIndex(peerId), PorterDuff.Mode.MULTIPLY);
            avatarBackground.setVisibility(View.VISIBLE);

            String initials = "";
            // The first character of the title, upper-cased, is the initial. An empty title leaves
            // the initials empty rather than failing on substring.
            if (title.length() >= 1) {
                initials = title.substring(0, 1).toUpperCase();
            }
            dialogHolder.avatarText.setText(initials);
            dialogHolder.onlineImage.setVisibility(View.GONE);
        }

        // The sent marker shows only for an outgoing message not yet read.
        if (item.getMessage().isOut() && !item.getMessage().isRead()) {
            dialogHolder.outSign.setVisibility(View.VISIBLE);
        } else {
            dialogHolder.outSign.setVisibility(View.GONE);
        }

        // The small sender avatar appears for outgoing messages and for chats. Incoming one-to-one
        // messages hide it. Later steps may hide it again while someone is typing or when info[2]
        // is true.
        if (!item.getMessage().isOut() && !item.getMessage().isChat()) {
            dialogHolder.secondAvatar.setVisibility(View.GONE);
        } else {
            String url = null;
            // A user sender gives the 50px photo and a group sender the 100px photo. Both are
            // resized to avatarSize, and any other sender leaves url null.
            if (item.getMessage().getSender() instanceof UserProfile) {
                UserProfile profile = (UserProfile) item.getMessage().getSender();
                url = profile.getPhoto50();
            } else if (item.getMessage().getSender() instanceof Group) {
                Group group = (Group) item.getMessage().getSender();
                url = group.getPhoto100();
            }

            dialogHolder.secondAvatar.setVisibility(View.VISIBLE);
            // Copied into a final local so the error callback can retry the same URL.
            final String url3 = url;
            RequestCreator creator2 = Picasso.get().load(url);
            creator2.resize(avatarSize, avatarSize);
            creator2.networkPolicy(NetworkPolicy.OFFLINE);
            creator2.tag("userlist_tag");
            creator2.transform(avatarTransform);
            creator2.into(dialogHolder.secondAvatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                // The fallback keeps the same resize, tag and transform as the offline attempt but
                // omits the OFFLINE policy.
                @Override
                public void onError(Exception e) {
                    RequestCreator creator2 = Picasso.get().load(url3);
                    creator2.tag("userlist_tag");
                    creator2.resize(avatarSize, avatarSize);
                    creator2.transform(avatarTransform);
                    creator2.into(dialogHolder.secondAvatar);
                }
            });
        }

        // A temporary dialog shows the typing indicator in place of the last message text, and the
        // sender avatar is hidden.
        if (item.isTemporary()) {
            dialogHolder.typingView.setVisibility(View.VISIBLE);
            dialogHolder.subtitle.setTextColor(App.textSecondaryColor);

            // Collects a first name for each typing user and a name for each typing group, then
            // joins them with commas. Two or more names use the plural string and one name uses
            // the singular; an empty typing list falls back to the conversation's firstName.
            if (item.getTypingItems().size() > 0) {
                ArrayList<String> names = new ArrayList<>();
                for(Attachment a : item.getTypingItems()) {
                    if (a instanceof UserProfile)
                        names.add(((UserProfile)a).getFirstName());
                    else if (a instanceof Group)
                        names.add(((Group)a).getName());
                }
                String users = CommonUtils.joinWithCommaSpace(names);
                dialogHolder.subtitle.setText(String.format(App.getInstance().getString(names.size() > 1 ? R.string.x_are_typing : R.string.x_is_typing), users));
            } else {
                dialogHolder.subtitle.setText(String.format(App.getInstance().getString(R.string.x_is_typing), firstName));
            }
            dialogHolder.secondAvatar.setVisibility(View.GONE);
        } else {
            dialogHolder.typingView.setVisibility(View.GONE);
            // buildDisplayParts gives three slots that are read here by position: [0] a Boolean
            // that selects the link color, [1] the subtitle String, and [2] a Boolean that hides
            // the sender avatar when true. The order of these casts must match what it returns.
            Object[] info = item.getMessage().buildDisplayParts();
            dialogHolder.subtitle.setText((String) info[1]);

            if ((Boolean) info[0]) {
                dialogHolder.subtitle.setTextColor(ThemeColors.getColorLinks());
            } else {
                dialogHolder.subtitle.setTextColor(App.textSecondaryColor);
            }

            if ((Boolean) info[2]) {
                dialogHolder.secondAvatar.setVisibility(View.GONE);
            }
        }


        // The important mark changes alpha instead of visibility, so it keeps its layout space
        // whether or not it shows.
        if (item.isImportant()) {
            dialogHolder.importantView.setAlpha(1.0f);
        } else {
            dialogHolder.importantView.setAlpha(0.0f);
        }
    }

    /**
     * Inflates a layout for each code from getItemViewType: 0 becomes the horizontal header, 22
     * the online switch, and any other value a conversation row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_recycler_header_view, parent, false);
            holder = new HeaderHolder(view);
        } else if (viewType == 22) {
            holder = new OnlineHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.online_switcher_item, parent, false));
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_item_copy, parent, false);
            holder = new DialogHolder(view);
        }
        return holder;
    }

    /**
     * Holds the views of one conversation row and its click, long-press and timeout listeners.
     * They read the current position through getLayoutPosition when they fire.
     */
    class DialogHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        ImageView secondAvatar;
        MyTextView title;
        MyTextView subtitle;
        MyTextView date;
        TextView avatarText;
        ImageView onlineImage;

        View typingView;
        View importantView;
        TextView counter;
        View outSign;

        public DialogHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            secondAvatar = (ImageView) itemView.findViewById(R.id.avatar2);
            title = (MyTextView) itemView.findViewById(R.id.text_view);
            subtitle = (MyTextView) itemView.findViewById(R.id.text_view2);
            date = (MyTextView) itemView.findViewById(R.id.date);
            avatarText = (TextView) itemView.findViewById(R.id.avatar_text);
            typingView = itemView.findViewById(R.id.is_typing_view);
            importantView = itemView.findViewById(R.id.important_view);
            counter = (TextView) itemView.findViewById(R.id.counter);

            itemView.findViewById(R.id.divider);
            onlineImage = (ImageView) itemView.findViewById(R.id.online_image);
            // Fixed SRC_ATOP tint applied to the platform and online icon once per holder, not on
            // each bind.
            onlineImage.setColorFilter(0xff69ad53, PorterDuff.Mode.SRC_ATOP);

            outSign = itemView.findViewById(R.id.out_sign);
            // The sent marker's background is tinted with the theme link color and shown at 40%
            // alpha.
            Drawable drawable = outSign.getBackground();
            drawable.setColorFilter(ThemeColors.getColorLinks(), PorterDuff.Mode.MULTIPLY);
            outSign.setAlpha(0.4f);

            // clickListener is a field initializer, so it is assigned before this constructor body
            // runs and is non-null here.
            itemView.setOnClickListener(clickListener);

            // Long press is wired only when groupId is negative. For other ids the row reacts to
            // taps alone.
            if (groupId < 0L) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(!enabled) return false;

                        // Position and item are captured when the press happens. Later actions
                        // such as clearing history and marking important use this position, not
                        // the position at the moment the action runs.
                        final int position = getLayoutPosition();
                        final Dialog d = (Dialog) getItem(position);
                        if (d.getMessage() == null) return false;

                        // Named isGroup, but it holds the chat flag. Chats get only the
                        // attachments and search entries, while one-to-one conversations get the
                        // full menu.
                        boolean isGroup = d.getMessage().isChat();

                        if (listener instanceof DialogActionListener) {
                            ((DialogActionListener) listener).onItemLongPress(d);
                        }

                        // Three parallel lists: labels and icons for the sheet, and action codes
                        // in the same order. The chosen sheet index picks from actions, so every
                        // add must push one entry to each list together.
                        final ArrayList<String> items = new ArrayList<>();
                        final ArrayList<Integer> icons = new ArrayList<>();
                        final ArrayList<Integer> actions = new ArrayList<>();

                        // 1. spy mode
                        if (!isGroup) {
                            items.add(App.getInstance().getString(R.string.open_with_spy_mode));
                            icons.add(R.drawable.ic_remove_red_eye_black_24dp);
                            // Each code here is matched by a case in the switch below. For
                            // example, a one-to-one conversation whose peer id passes no condition
                            // gives 324, 11, 20, 30, 40, and 60 is added before 40 only when
                            // App.pollingMode is 0.
                            actions.add(324);

                            // 2. important dialog
                            actions.add(11);

                            if (d.isImportant()) {
                                items.add(App.getInstance().getString(R.string.mark_dialog_as_unimportant));
                                icons.add(R.drawable.ic_star_border_black_24dp);
                            } else {
                                items.add(App.getInstance().getString(R.string.mark_dialog_as_important));
                                icons.add(R.drawable.ic_star_black_24dp);
                            }

                            // 3. notification settings
                            if(groupId > 0) {
                                items.add(App.getInstance().getString(R.string.notification_settings));
                                icons.add(R.drawable.ic_notifications_black_24dp);
                                actions.add(10);
                            }

                            // 4. mute or unmute
                            if(d.getMessage().getPeerId() < 0 || (d.getMessage().getPeerId() > 1000000000 && d.getMessage().getPeerId() < 2000000000)) {
                                items.add(App.getInstance().getString(R.string.disable_enable_group_messages));
                                icons.add(R.drawable.ic_do_not_disturb_on_black_24dp);
                                actions.add(46);
                            }
                        }

                        // 5. show attachments
                        items.add(App.getInstance().getString(R.string.show_attachments));
                        icons.add(R.drawable.ic_attach_file_black_24dp);
                        actions.add(20);

                        // 6. search
                        items.add(App.getInstance().getString(R.string.search_in_dialog));
                        icons.add(R.drawable.ic_search_black_24dp);
                        actions.add(30);

                        if (!isGroup) {
                            // 7. add to homescreen
                            if (App.pollingMode == 0) {
                                items.add(App.getInstance().getString(R.string.add_to_homescreen));
                                icons.add(R.drawable.ic_home_black_24dp);
                                actions.add(60);
                            }

                            // 8. clear history
                            items.add(App.getInstance().getString(R.string.clear_history));
                            icons.add(R.drawable.ic_delete_black_24dp);
                            actions.add(40);
                        }

                        // Shows the sheet, then turns the selected index into an action code
                        // through the actions list.
                        ShareSheetFragment.show(context, items, icons, new ShareSheetFragment.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected2(int index) {

                                // A new DialogActions instance is made for each selection.
                                DialogActions ac = new DialogActions();

                                int action = actions.get(index);
                                switch (action) {
                                    case 40: {
                                        // The row is removed only after the clear-history dialog
                                        // reports completion through onDone.
                                        DialogActions.DoneCallback callback = new DialogActions.DoneCallback() {
                                            @Override
                                            public void onDone() {
                                                removeItemAt(position);
                                            }
                                        };

                                        // chat peer ids are offset by 2000000000
                                        if (d.getMessage().isChat()) {
                                            ac.showClearHistoryDialog(context, d.getMessage().getChatId() + 2000000000, groupId, callback);
                                        } else {
                                            ac.showClearHistoryDialog(context, d.getMessage().getPeerId(), groupId, callback);
                                        }
                                        break;
                                    }

                                    case 11: {
                                        // Passes the captured position and sectionOffset along so
                                        // DialogActions can locate the row.
                                        ac.markDialogImportant(d, position, groupId, sectionOffset);
                                        break;
                                    }

                                    case 50: {
                                        ac.removeFromChat(d.getMessage().getChatId(), AccountManager.getCurrentUser().getId(), groupId);
                                        break;
                                    }

                                    case 20: {
                                        // Attachments, search, home-screen shortcut and spy mode
                                        // are handed to the listener. If the listener does not
                                        // implement DialogActionListener, these choices do
                                        // nothing.
                                        if (listener != null && listener instanceof DialogActionListener) {
                                            ((DialogActionListener) listener).onShowAttachments(d);
                                        }
                                        break;
                                    }

                                    case 30: {
                                        if (listener != null && listener instanceof DialogActionListener) {
                                            ((DialogActionListener) listener).onSearch(d);
                                        }
                                        break;
                                    }

                                    case 46: {
                                        // Toggles group messages using the raw peer id, which the
                                        // mute condition above has already checked.
                                        ac.toggleGroupMessages(context, d.getMessage().getPeerId());
                                        break;
                                    }

                                    case 60: {
                                        if (listener != null && listener instanceof DialogActionListener) {
                                            ((DialogActionListener) listener).onAddToHomescreen(d);
                                        }
                                        break;
                                    }

                                    case 324: {
                                        if (listener != null && listener instanceof DialogActionListener) {
                                            ((DialogActionListener) listener).onOpenSpyMode(d);
                                        }
                                        break;
                                    }
                                }
                            }
                        });

                        return true;
                    }
                });
            }
        }

        /**
         * A tap goes to the adapter's listener with the item and its current position. Without a
         * listener, the peer opens directly through CommonUtils.openPeer.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getLayoutPosition();
                Attachment item = getItem(position);

                if (listener != null) {
                    listener.onItemClick(item, position);
                } else {
                    CommonUtils.openPeer(context, item);
                }
            }
        };

        /**
         * Called by the Dialog this holder was bound to, for example when its temporary typing
         * state ends. Notifying the current layout position makes onBindViewHolder redraw the row
         * from the item's new state.
         */
        Dialog.TimeoutListener changeListener = new Dialog.TimeoutListener() {
            @Override
            public void onTimeout() {
                final int position = getLayoutPosition();
                notifyItemChanged(position);
            }
        };
    }

    /**
     * Holds the horizontal strip shown at position 0. Its inner adapter is created during the
     * first bind, not in the constructor.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        ItemListAdapter innerAdapter;
        RecyclerView recyclerView;

        public HeaderHolder(View itemView) {
            super(itemView);

            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            // Nested scrolling is off so the strip does not pass vertical scroll gestures to the
            // outer list, and fixed size lets the strip skip re-measuring itself when its items
            // change.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(true);
        }
    }

    /**
     * Holds the online-status switch, its status icon and an optional channel button. This holder
     * handles the button's clicks itself and routes them to the listener.
     */
    class OnlineHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SwitchCompat switcher;
        View icon;
        View channelButton;

        public OnlineHolder(View itemView) {
            super(itemView);

            switcher = (SwitchCompat) itemView.findViewById(R.id.switcher);
            // The listener is attached here and detached around every programmatic change in
            // setSwitchChecked.
            switcher.setOnCheckedChangeListener(checkedListener);
            icon = itemView.findViewById(R.id.icon);

            channelButton = itemView.findViewById(R.id.channel_button);
            // The channel button may be absent from the layout, so it is null-checked here and in
            // every other use.
            if (channelButton != null) {
                channelButton.setOnClickListener(this);
            }
        }

        /**
         * Sets the switch without calling checkedListener: it detaches the listener, sets the
         * state, then reattaches it. The icon is updated to match, so a bind or a revert never
         * sends an API request.
         */
        public void setSwitchChecked(boolean value) {
            switcher.setOnCheckedChangeListener(null);
            switcher.setChecked(value);
            switcher.setOnCheckedChangeListener(checkedListener);
            updateIcon(value);
        }

        public void updateIcon(boolean isOnline) {
            if (icon != null) {
                icon.setBackgroundResource(isOnline ? R.drawable.community_online_on : R.drawable.community_online_off);
            }
        }

        /**
         * A user turning the switch on enables online status at once. Turning it off asks for
         * confirmation only when the cached flag says online is on. If no flag is cached, the
         * switch simply stays off and no request is sent.
         */
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    boolean onlineSetUp = AccountManager.hasCachedName(-groupId);
                    if (onlineSetUp) {
                        confirmDisable();
                    }
                } else {
                    setOnline(true);
                }
            }
        };

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.channel_button) {
                if (listener instanceof DialogActionListener) {
                    ((DialogActionListener) listener).onChannelClick();
                }
            }
        }

        /**
         * Builds the confirmation text from an HTML string resource with its URL spans replaced.
         * Yes disables online status, Cancel turns the switch back on, and tapping the text opens
         * the community online dialog.
         */
        private void confirmDisable() {
            if (context != null) {
                String source = App.getInstance().getString(R.string.online_disable_confirmation);
                SpannableString text = new SpannableString(Html.fromHtml(source));
                TextFormatter.replaceUrlSpans(text);

                showConfirmDialog(text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.showCommunityOnlineDialog(context);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOnline(false);
                    }
                }, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSwitchChecked(true);
                    }
                });
            }
        }

        /**
         * Shows an alert whose body is the given text, with clickListener attached to it. Because
         * the dialog cannot be cancelled, the user has to choose a button. With a positive
         * listener it shows that caption and Cancel; with a null listener it shows only a plain OK
         * that does nothing.
         */
        private void showConfirmDialog(CharSequence message, View.OnClickListener clickListener, DialogInterface.OnClickListener positiveListener, String positiveCaption, DialogInterface.OnClickListener negativeListener) {
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View v = LayoutInflater.from(context).inflate(R.layout.alert_dialog_message_layout, null);
                TextView textView = ((TextView) v.findViewById(android.R.id.text1));
                textView.setText(message);
                textView.setOnClickListener(clickListener);

                builder.setView(v);
                builder.setCancelable(false);
                if (positiveListener != null) {
                    builder.setPositiveButton(positiveCaption, positiveListener);
                    builder.setNegativeButton(R.string.cancel, negativeListener);
                } else {
                    builder.setPositiveButton("OK", null);
                }

                builder.show();
            }
        }

        /**
         * Sends enableOnline or disableOnline for group_id = -groupId and keeps the switch
         * disabled while the request runs. Only a successful result changes the cached flag, the
         * switch state and the counters.
         */
        private void setOnline(final boolean enabled) {
            RequestParams params = new RequestParams();
            params.put("group_id", -groupId);

            ApiCallback2 callback = new ApiCallback2() {
                @Override
                public void onResult(ApiResponse response) {
                    // On success the cached flag is written or removed first, and only then is the
                    // switch updated and re-enabled, so the next bind reads the new state.
                    OperationResult or = OperationResult.fromHolder(response);
                    if (or.isSuccess()) {
                        if (enabled) {
                            AccountManager.cacheName(-groupId, "online");
                        } else {
                            AccountManager.removeCachedName(-groupId);
                        }
                        if (context != null) {
                            setSwitchChecked(enabled);
                            App.sendCountersUpdate();
                            switcher.setEnabled(true);
                        }
                    }
                }

                @Override
                public void onStart() {
                    switcher.setEnabled(false);
                }

                // Every API failure re-enables the switch. Only code 8 gets further handling: if
                // the text from getUrl() contains neither "online is not enabled" nor "online is
                // already enabled", the limit message is shown and the switch flips back to its
                // previous state. Other codes leave the switch where the user put it.
                @Override
                public void onApiFailure(ApiError error) {
                    switcher.setEnabled(true);
                    if (error.getCode() == 8) {
                        if (!error.getUrl().contains("online is not enabled") && !error.getUrl().contains("online is already enabled")) {
                            if (context != null) {
                                String source = App.getInstance().getString(R.string.online_enable_limit_reached_error);
                                SpannableString text = new SpannableString(Html.fromHtml(source));
                                TextFormatter.replaceUrlSpans(text);

                                showConfirmDialog(text, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CommonUtils.showCommunityOnlineDialog(context);
                                    }
                                }, null, null, null);
                            }
                            setSwitchChecked(!enabled);
                        }
                    }
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {
                    switcher.setEnabled(true);
                }
            };

            // The same callback serves both requests, and its captured enabled flag decides which
            // cache update and switch state follow a success.
            if (enabled) {
                VkApi.groupsApi().enableOnline(params).execute(callback);
            } else {
                VkApi.groupsApi().disableOnline(params).execute(callback);
            }
        }
    }


    /**
     * Read by the long-press handler each time it fires, so a change takes effect on rows that are
     * already bound.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores the offset that later mark-important actions pass to
     * DialogActions.markDialogImportant. Rows that are already bound need no rebind.
     */
    public void setSectionOffset(int offset) {
        this.sectionOffset = offset;
    }
}
