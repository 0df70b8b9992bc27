/*
 * Drives a navigation drawer list from one list of OptionItem entries, where each item's subtitle
 * string picks how its row looks and acts: menu rows, divider variants, user or group rows,
 * ads-account rows, and an optional header at position 0. getItemViewType turns the subtitle into
 * a numeric type. onCreateViewHolder turns that type into a holder class and layout, and
 * onBindViewHolder fills that holder from the item's title, payload and flags. Clicks, long
 * clicks, check changes and divider button presses all go through a single OnDrawerItemListener.
 * User, group and ads clicks first write the new selection to shared preferences or
 * AccountManager, then notify it.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.cache.OptionItem;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.UserProfile;
import com.vk.admin.ads.model.AdsAccount;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.EventReporter;
import com.vk.admin.utils.NavigationDrawerController;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

/**
 * Drawer adapter showing menu items, dividers, users, groups and ads accounts.
 * Menu items may carry a check box.
 */
public class DrawerAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Receives every row interaction. Each handler checks it for null, so clicks before
     * setListener do nothing; the AdsViewHolder click path is the one exception.
     */
    private OnDrawerItemListener listener;
    private boolean checkable = false;
    
    /**
     * When set, position 0 always shows this view as type 0, whatever item sits at index 0.
     * replaceItems and setHeaderView keep a placeholder item there so the header takes a list
     * slot.
     */
    private View headerView;
    ArrayList<OptionItem> items;
    Context context;

    public DrawerAdapter2(Context context, ArrayList<OptionItem> items, int resource) {
        super();
        // Copies the caller's list, so later changes to the caller's list don't reach the adapter;
        // use replaceItems instead.
        this.items = new ArrayList<>(items);
        this.context = context;
        itemLayoutRes = resource;
    }
    
    /**
     * The field initializer runs before the constructor body, so the constructor's resource
     * argument always replaces this default.
     */
    private int itemLayoutRes = R.layout.drawer_item;

    private OptionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across replaceItems.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps subtitles case-insensitively to types: "divider_text" is 2, "divider" 3, "user" 4
     * (users and groups alike), "ads_account" and "ads_account_client" 5, "divider_text_icon" 6,
     * "divider_spacing" 7, and anything else 1, a menu row. For example, "settings_main" falls
     * through to 1 and is then labelled as settings by its prefix in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so the placeholder item at index 0 never has its subtitle
        // examined.
        if (position == 0 && headerView != null) {
            return 0;
        }
        OptionItem item = getItem(position);
        if (item.subtitle.equalsIgnoreCase("divider_text")) return 2;
        if (item.subtitle.equalsIgnoreCase("divider")) return 3;
        if (item.subtitle.equalsIgnoreCase("user")) return 4;
        if (item.subtitle.equalsIgnoreCase("divider_text_icon")) return 6;
        if (item.subtitle.equalsIgnoreCase("divider_spacing")) return 7;
        if (item.subtitle.equalsIgnoreCase("ads_account")) return 5;
        if (item.subtitle.equalsIgnoreCase("ads_account_client")) return 5;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        OptionItem item = getItem(position);
        // The type is recomputed here rather than read from the holder; it must match what
        // onCreateViewHolder built or the casts below fail.
        int type = getItemViewType(position);

        if(type == 0 || type == 7) {
            // header or spacing: nothing to bind
        } else if (type == 2) {
            final DividerViewHolder dvHolder = (DividerViewHolder) holder;
            dvHolder.title.setText(item.title);
        } else if (type == 6) {
            // division with text and button
            final DividerViewHolder dvHolder = (DividerViewHolder) holder;
            dvHolder.title.setText(item.title);
            if (null != dvHolder.button) {
                // The button's accessibility label depends on itemId: 1 labels it as groups, any
                // other value as the ads accounts list.
                dvHolder.button.setContentDescription(
                        context.getString(item.itemId == 1L ? R.string.groups : R.string.ads_accounts_list_manager_title)
                );
                dvHolder.button.setVisibility(View.VISIBLE);
            }
        } else if (type == 5) {
            // ads accounts
            final AdsViewHolder uvHolder = (AdsViewHolder) holder;
            AdsAccount dialog = (AdsAccount)item.payload;
            uvHolder.image.setImageResource(R.drawable.circle);
            // MULTIPLY tints the plain circle drawable with the account's own color, giving each
            // ads account a colored disc behind its initials.
            uvHolder.image.setColorFilter(dialog.getColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
            // View.setForeground exists only from API 23, so older devices show the disc without
            // the gradient overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uvHolder.image.setForeground(context.getDrawable(R.drawable.circle_white_gradient));
            }
            uvHolder.text.setText(dialog.getName());

            AdsAccount currentDialog = AccountManager.getCurrentDialog();
            // The account that is currently selected gets a blue ring. Every other row clears its
            // background, because recycled holders may still carry the ring.
            if (currentDialog != null && currentDialog.getAccountId() == dialog.getAccountId()) {
                uvHolder.image.setBackgroundResource(R.drawable.circle_blue_border);
            } else {
                uvHolder.image.setBackground(null);
            }

            // Show initials:
            uvHolder.initials.setVisibility(View.VISIBLE);
            uvHolder.initials.setText(dialog.getInitial());
        } else if (type == 4) {
            // user or group
            final UserViewHolder uvHolder = (UserViewHolder) holder;
            // Initials are only for ads rows. This holder class is shared, so a recycled row must
            // hide them again.
            uvHolder.initials.setVisibility(View.GONE);
            // Stays 0 for users, so their unread badge is always hidden; only groups look up a
            // count.
            int unread = 0;
            if (item.payload instanceof UserProfile) {
                // user
                final UserProfile profile = (UserProfile) item.payload;
                uvHolder.text.setText(profile.getFullName());

                RequestCreator creator = Picasso.get().load(profile.getPhoto());
                // The first attempt reads only Picasso's caches, so cached avatars show without a
                // network round trip. On a cache miss, onError retries with the default network
                // policy.
                creator.networkPolicy(NetworkPolicy.OFFLINE);
                // The shared tag lets these avatar loads be paused or cancelled as a group through
                // Picasso's tag API.
                creator.tag("comments_tag");
                creator.transform(new CircleTransform());
                creator.into(uvHolder.image, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        //try again
                        RequestCreator creator = Picasso.get().load(profile.getPhoto());
                        creator.tag("comments_tag");
                        creator.transform(new CircleTransform());
                        creator.into(uvHolder.image);
                    }
                });

                // The signed-in user is ringed. The null check keeps binding from failing when no
                // user is current.
                if (AccountManager.getCurrentUser() != null &&
                    profile.getId() == AccountManager.getCurrentUser().getId()) {
                    uvHolder.image.setBackgroundResource(R.drawable.circle_blue_border);
                } else {
                    uvHolder.image.setBackground(null);
                }
            } else if (item.payload instanceof Group) {
                // group
                final Group group = (Group) item.payload;
                unread = AccountManager.getGroupsManager().getUnreadCount(group.getId(), "unread_dialogs");
                uvHolder.text.setText(group.getName());
                RequestCreator creator = Picasso.get().load(group.getPhoto());
                creator.networkPolicy(NetworkPolicy.OFFLINE);
                creator.tag("comments_tag");
                creator.transform(new CircleTransform());
                creator.into(uvHolder.image, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        //try again
                        RequestCreator creator = Picasso.get().load(group.getPhoto());
                        creator.tag("comments_tag");
                        creator.transform(new CircleTransform());
                        creator.into(uvHolder.image);
                    }
                });

                // A group is ringed only while no ads account is selected. Selecting an ads
                // account in AdsViewHolder moves the ring off the group.
                if (group.getId() == AccountManager.getCurrentGroupId() && AccountManager.getCurrentDialog() == null) {
                    uvHolder.image.setBackgroundResource(R.drawable.circle_blue_border);
                } else {
                    uvHolder.image.setBackground(null);
                }
            }
            if (unread > 0) {
                uvHolder.counter.setText(String.valueOf(unread));
                uvHolder.counterBackground.setVisibility(View.VISIBLE);
            } else {
                uvHolder.counterBackground.setVisibility(View.GONE);
            }
        } else if (type == 1) {
            final DialogViewHolder dvHolder = (DialogViewHolder) holder;

            if (item.subtitle != null) {
                // Label and icon come from string resources keyed by subtitle prefix, not from
                // item.title. A subtitle matching none of these prefixes leaves whatever text and
                // image a recycled holder last showed.
                if (item.subtitle.startsWith("search")) {
                    dvHolder.text.setText(context.getString(R.string.search));
                    dvHolder.image.setImageResource(R.drawable.ic_action_bar_search_black_24dp);
                } else if (item.subtitle.startsWith("settings")) {
                    dvHolder.text.setText(context.getString(R.string.action_settings));
                    dvHolder.image.setImageResource(R.drawable.ic_settings_black_24dp);
                } else if (item.subtitle.startsWith("qr")) {
                    dvHolder.text.setText(context.getString(R.string.read_qr));
                    dvHolder.image.setImageResource(R.drawable.ic_center_focus_weak_black_24dp);
                } else if (item.subtitle.startsWith("add_account")) {
                    dvHolder.text.setText(context.getString(R.string.account_management));
                    dvHolder.image.setImageResource(R.drawable.ic_settings_black_24dp);
                } else if (item.subtitle.startsWith("new_group")) {
                    dvHolder.text.setText(context.getString(R.string.create_group));
                    dvHolder.image.setImageResource(R.drawable.ic_action_bar_add_black_24dp);
                } else if (item.subtitle.startsWith("all_groups_updates")) {
                    dvHolder.text.setText(context.getString(R.string.all_groups_updates));
                    dvHolder.image.setImageResource(R.drawable.ic_history_black_24dp);
                }
            }

            // Menu rows never show an unread badge. Layouts without the badge views are skipped.
            if (null != dvHolder.counterBackground && null != dvHolder.counter) {
                dvHolder.counterBackground.setVisibility(View.GONE);
            }

            if (null != dvHolder.checkBox) {
                // If the recycled box's state differs, setChecked also fires the
                // OnCheckedChangeListener from DialogViewHolder, which writes item.enabled and
                // calls onItemChecked during binding.
                dvHolder.checkBox.setChecked(item.enabled);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {  //menu item
            // Only menu rows use the layout given to the constructor. User and ads rows always
            // inflate drawer_item.
            View convertView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
            return new DialogViewHolder(convertView);
        } else if (viewType == 0) {  //header
            // The header view instance is wrapped directly rather than inflated, so it can back
            // only one holder at a time.
            return new CollectionsViewHolder(headerView);
        } else if (viewType == 2) {  //division
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divider_text, parent, false);
            return new DividerViewHolder(convertView, true);
        } else if (viewType == 3) {  //division
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divider, parent, false);
            return new DividerViewHolder(convertView, false);
        } else if (viewType == 4) {  //user or group
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
            return new UserViewHolder(convertView);
        } else if (viewType == 5) {  //ads account
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
            return new AdsViewHolder(convertView);
        } else if (viewType == 6) {  //division with text and button
            View convertView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.drawer_divider_text_button, parent, false);
            return new DividerViewHolder(convertView, true);
        } else if (viewType == 7) {
            // division spacing
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divider_spacing, parent, false);
            return new DividerViewHolder(convertView, true);
        } else {
            // Reached only if getItemViewType returns a value not handled above.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " make sure your using types correctly");
        }
    }


    class CollectionsViewHolder extends RecyclerView.ViewHolder {

        public CollectionsViewHolder(View itemView) {
            super(itemView);
            LinearLayout collectionsContainer = (LinearLayout) itemView.findViewById(R.id.collections_container);

        }
    }

    class DialogViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public MyTextView text;
        public TextView counter;
        public View counterBackground;
        AppCompatCheckBox checkBox;


        /**
         * A menu row that carries a "user" subtitle saves the selection before notifying. A
         * UserProfile payload stores its id as the current user id, and a Group payload stores its
         * id under a key built from the current user's id. commit() writes synchronously, so the
         * listener can read the new value immediately.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final int position = getLayoutPosition();
                if (listener != null) {
                    OptionItem item = items.get(position);
                    if (item.subtitle.equals("user")) {
                        if (item.payload instanceof UserProfile) {
                            UserProfile profile = (UserProfile) item.payload;
                            // Clicking the already-active user ends here without notifying the
                            // listener.
                            if (profile.getId() == AccountManager.getCurrentUser().getId()) {
                                // already the current user
                                return;
                            }
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            prefs.edit().putLong("currentVkUserID", profile.getId()).commit();
                        } else if (item.payload instanceof Group) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            prefs.edit().putLong("last_gr_" + String.valueOf(AccountManager.getCurrentUser().getId()),
                                    ((Group) item.payload).getId()).commit();
                        }
                    }
                    // The listener gets a numeric code converted from the subtitle string, plus
                    // the adapter position.
                    listener.onItemClick(NavigationDrawerController.typeToCode(item.subtitle),
                            position);
                }
            }
        };

        /**
         * Long presses on "user" rows return false, so the press is not consumed and can fall
         * through to a plain click. Other rows notify the listener and report the press as
         * handled, even when no listener is set.
         */
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                final int position = getLayoutPosition();
                if (listener != null) {
                    OptionItem item = items.get(position);
                    if (item.subtitle.equals("user")) {
                        return false;
                    } else {
                        listener.onItemLongClick(NavigationDrawerController.typeToCode(item.subtitle),
                                position);
                    }
                }
                return true;
            }
        };

        public DialogViewHolder(View itemView) {
            super(itemView);

            TextView initials = (TextView) itemView.findViewById(R.id.initials);
            text = (MyTextView) itemView.findViewById(R.id.text);
            counter = (TextView) itemView.findViewById(R.id.counter);
            // Badge views are optional in menu layouts, so each is null-checked before the theme
            // color is applied.
            if (counter != null) {
                counter.setTextColor(ThemeColors.getCachedInstance().getColorPrimary());
            }
            counterBackground = itemView.findViewById(R.id.counter_background);
            if (counterBackground != null) {
                // The badge background drawable is tinted with MULTIPLY using the cached theme's
                // secondary button color.
                counterBackground.getBackground().setColorFilter(ThemeColors.getCachedInstance().getSecondaryButtonNormal(), PorterDuff.Mode.MULTIPLY);
            }
            ImageButton chatButton = (ImageButton) itemView.findViewById(R.id.chat_button);
            image = (ImageView) itemView.findViewById(R.id.image);
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);

            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkBox);
            if (null != checkBox) {
                CommonUtils.tintCheckBox(checkBox);
                checkBox.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                // Writes the new state back into the model item, so the next bind
                                // of this position restores it.
                                OptionItem item = items.get(getLayoutPosition());
                                item.enabled = isChecked;
                                if (listener != null) {
                                    listener.onItemChecked(item);
                                }
                            }
                        }
                );
            }
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView initials;
        public MyTextView text;
        public TextView counter;
        public View counterBackground;
        public ImageView image;

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final int position = getLayoutPosition();
                // getLayoutPosition returns -1 for a holder that is not laid out, and the list may
                // have been replaced since. The range check keeps items.get in bounds.
                if (listener != null && position >= 0 && position <= items.size() - 1) {
                    onItemClick(position);
                }
            }
        };

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves long presses unconsumed for user, group and ads rows.
                return false;
            }
        };

        public UserViewHolder(View itemView) {
            super(itemView);
            initials = (TextView) itemView.findViewById(R.id.initials);
            text = (MyTextView) itemView.findViewById(R.id.text);
            counter = (TextView) itemView.findViewById(R.id.counter);
            image = (ImageView) itemView.findViewById(R.id.image);
            counter = (TextView) itemView.findViewById(R.id.counter);
            counterBackground = itemView.findViewById(R.id.counter_background);
            // The badge starts hidden. onBindViewHolder shows it only for groups with unread
            // items.
            counterBackground.setVisibility(View.GONE);

            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        /**
         * Overridable hook for a validated click; AdsViewHolder replaces it. Here it uses the same
         * preference-writing rules as DialogViewHolder's click before notifying the listener.
         */
        protected void onItemClick(int position) {
            OptionItem item = items.get(position);
            if (item.subtitle.equals("user")) {
                if (item.payload instanceof UserProfile) {
                    UserProfile profile = (UserProfile) item.payload;
                    if (profile.getId() == AccountManager.getCurrentUser().getId()) {
                        // already the current user
                        return;
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    prefs.edit().putLong("currentVkUserID", profile.getId()).commit();
                } else if (item.payload instanceof Group) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    prefs.edit().putLong("last_gr_" + String.valueOf(AccountManager.getCurrentUser().getId()),
                            ((Group) item.payload).getId()).commit();
                }
            }
            listener.onItemClick(NavigationDrawerController.typeToCode(item.subtitle),
                    position);
        }
    }

    class AdsViewHolder extends UserViewHolder {

        public AdsViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void onItemClick(int position) {
            // Selecting an ads account stores it in AccountManager and sends a "menu_click"
            // analytics event. The listener is then notified even if the payload is not an
            // AdsAccount.
            OptionItem item = items.get(position);
            if (item.subtitle.equals("ads_account") || item.subtitle.equals("ads_account_client")) {
                if (item.payload instanceof AdsAccount) {
                    AccountManager.setCurrentDialog((AdsAccount)item.payload);

                    EventReporter eventReporter = new EventReporter("menu_click");
                    eventReporter.withKey3("item", "ads");
                    eventReporter.send();
                }
            }
            // Unlike the other click paths, this call has no null check of its own. It relies on
            // UserViewHolder's click handler having checked the listener.
            listener.onItemClick(NavigationDrawerController.typeToCode(item.subtitle),
                    position);
        }
    }

    class DividerViewHolder extends RecyclerView.ViewHolder {
        MyTextView title;
        ImageButton button;

        /**
         * enabled decides whether the title text is shown. Plain "divider" rows pass false, and
         * every other divider type passes true.
         */
        public DividerViewHolder(View itemView, boolean enabled) {
            super(itemView);
            title = (MyTextView) itemView.findViewById(R.id.text_view);
            button = (ImageButton) itemView.findViewById(R.id.button);

            if (null != title) {
                if (enabled) {
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }
            }

            // Only layouts with a button view wire this up, so in practice the "divider_text_icon"
            // rows. The click passes the item's itemId, which the type-6 binding also uses to
            // choose the button's label.
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int position = getLayoutPosition();
                        OptionItem item = getItem(position);
                        if (listener != null) {
                            listener.onButtonClick(item.itemId);
                        }
                    }
                });
            }
        }
    }

    public boolean getCheckable() {
        return checkable;
    }

    /**
     * Only stores the flag; nothing in this adapter reads it apart from getCheckable.
     */
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setListener(OnDrawerItemListener listener) {
        this.listener = listener;
    }

    public interface OnDrawerItemListener {
        public void onItemClick(int type, int position);
        public void onButtonClick(long itemId);
        public void onItemChecked(OptionItem item);
        public void onItemLongClick(int type, int position);
    }

    /**
     * Clears the list, then lets setHeaderView re-insert a placeholder, so with a header the new
     * items start at index 1. For example, 3 new items give 4 rows: header, item, item, item.
     */
    public void replaceItems(ArrayList<OptionItem> items) {
        this.items.clear();
        if (headerView != null) {
            setHeaderView(headerView);
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged. The placeholder is added only when the list is empty, so
     * calling this on a filled list turns its first item into the header slot.
     */
    public void setHeaderView(View view) {
        this.headerView = view;
        if (items != null && items.size() == 0) {
            this.items.add(new OptionItem());     // ensure at least one item
        }
    }
}
