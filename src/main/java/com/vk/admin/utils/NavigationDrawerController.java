/*
 * Builds and maintains the navigation drawer list. It has a header with the current user's name,
 * avatar and blurred background, followed by items for ads cabinets and managed groups read from
 * caches. One shared items list feeds every registered DrawerAdapter2: the main one and,
 * optionally, a compact one added by setupSmallHeader, whose scrolling moves the main list. The
 * account switcher flips the main adapter between that list and an accounts list, using the
 * adapter's checkable flag as the state. Header buttons and item types map to integer codes that
 * are passed to the listener.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.AccountManager;
import com.vk.admin.ads.model.AdsAccount;
import com.vk.admin.adapters.DrawerAdapter2;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.cache.OptionItem;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import jp.wasabeef.picasso.transformations.BlurTransformation;

import java.util.ArrayList;

public class NavigationDrawerController implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView nameView;
    private ImageView avatar, smallAvatar, background;
    private ImageButton accountSwitcher;
    /**
     * Main adapter. Its checkable flag is true while it shows the accounts list instead of items.
     */
    final DrawerAdapter2 adapter;
    /**
     * The same list instance is passed to every adapter, so clearing it in rebuildItems affects
     * what all of them were given.
     */
    private ArrayList<OptionItem> items;
    /**
     * Adapters refreshed and refilled together. The main adapter is added first.
     */
    private ArrayList<DrawerAdapter2> adapters;
    private DrawerAdapter2.OnDrawerItemListener listener;
    private Context context;

    public NavigationDrawerController(Context context, View root, DrawerAdapter2.OnDrawerItemListener listener) {
        this.context = context;
        recyclerView = (RecyclerView) root.findViewById(R.id.drawer_recycler);
        DrawerLayout drawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
        this.listener = listener;
        View headerView = LayoutInflater.from(context).inflate(R.layout.nav_header_main, null);
        nameView = (TextView) headerView.findViewById(R.id.text_view);
        avatar = (ImageView) headerView.findViewById(R.id.imageView);
        background = (ImageView) headerView.findViewById(R.id.background);
        accountSwitcher = (ImageButton) headerView.findViewById(R.id.account_switcher);
        headerView.findViewById(R.id.search_button).setOnClickListener(this);
        headerView.findViewById(R.id.settings_button).setOnClickListener(this);
        items = new ArrayList<>();
        if (adapters == null) {
            adapters = new ArrayList<>();
        }
        adapter = new DrawerAdapter2(this.context, items, R.layout.drawer_item);
        adapters.add(adapter);
        adapter.setHeaderView(headerView);
        adapter.setListener(listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Adds 8dp of bottom padding. With clipToPadding off, rows can scroll into that padding.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom() + CommonUtils.dpToPx(8.0F));
        recyclerView.setClipToPadding(false);
        // Fills the list at once. If groups are not cached yet, this schedules retries.
        rebuildItems(0);
        updateBackground();
        accountSwitcher.setVisibility(View.VISIBLE);
        accountSwitcher.setOnClickListener(this);
    }

    private OptionItem createDivider() {
        OptionItem item = new OptionItem();
        // Rows are told apart by their subtitle string, and this value marks a blank spacer row.
        item.subtitle = "divider_spacing";
        return item;
    }

    private void updateSwitcherIcon() {
        // The arrow points up while the accounts list is shown and down otherwise.
        if (adapter.getCheckable()) {
            accountSwitcher.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);
        } else {
            accountSwitcher.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
        }
    }

    private void updateBackground() {
        if (background != null) {
            background.setBackgroundColor(ThemeColors.getColorPrimary());
        }
    }

    public void notifyAdapters() {
        for (DrawerAdapter2 drawerAdapter : adapters) {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    public void toggleAccounts() {
        if (!adapter.getCheckable()) {
            // The accounts view holds a spacer, one user item per stored account, then an
            // add_account item. Toggling back restores items.
            ArrayList<OptionItem> accounts = new ArrayList<>();
            accounts.add(createDivider());
            for (UserProfile user : App.accounts) {
                OptionItem item = createItem("user");
                item.payload = user;
                accounts.add(item);
            }
            accounts.add(createItem("add_account"));
            adapter.replaceItems(accounts);
        } else {
            adapter.replaceItems(items);
        }
        // The flag is flipped only after the list is replaced, so the earlier getCheckable() check
        // saw the state from before this toggle.
        adapter.setCheckable(!adapter.getCheckable());
        updateSwitcherIcon();
    }

    public void bindCurrentUser() {
        UserProfile user = AccountManager.getCurrentUser();
        if (user != null) {
            nameView.setText(user.getFullName());
            // The same photo URL is loaded up to three times: a circular avatar, a blurred
            // background with radius 25, and the small header avatar when setupSmallHeader has
            // run.
            RequestCreator request = Picasso.get().load(user.getPhotoUrl());
            request.transform(new CircleTransform());
            request.into(avatar);
            RequestCreator request2 = Picasso.get().load(user.getPhotoUrl());
            request2.transform(new BlurTransformation(context, 25));
            request2.into(background);
            if (smallAvatar != null) {
                RequestCreator request3 = Picasso.get().load(user.getPhotoUrl());
                request3.transform(new CircleTransform());
                request3.into(smallAvatar);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Header buttons use the same codes as typeToCode: search sends -1231 and settings sends
        // 45, always with position 0.
        switch (v.getId()) {
            case R.id.search_button:
                if (listener != null) {
                    listener.onItemClick(-1231, 0);
                }
                break;
            case R.id.settings_button:
                if (listener != null) {
                    listener.onItemClick(45, 0);
                }
                break;
            case R.id.account_switcher:
                // The switcher does nothing while no accounts are stored.
                if (App.accounts.size() > 0) {
                    toggleAccounts();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps an item type to the code sent to the listener. messages, all_groups_updates and any
     * unknown type all return 0, so a code alone cannot tell them apart. A null type throws on
     * equals.
     */
    public static int typeToCode(String type) {
        if (type.equals("settings")) {
            return 45;
        } else if (type.equals("search")) {
            return -1231;
        } else if (type.equals("user")) {
            return -9922;
        } else if (type.equals("add_account")) {
            return -9923;
        } else if (type.equals("new_group")) {
            return -9924;
        } else if (type.equals("messages")) {
            return 0;
        } else if (type.equals("all_groups_updates")) {
            return 0;
        } else if (type.equals("ads_account")) {
            return 104;
        } else if (type.equals("ads_account_client")) {
            return 112;
        }
        return 0;
    }

    private OptionItem createItem(String type) {
        OptionItem item = new OptionItem();
        item.subtitle = type;
        return item;
    }

    /**
     * Puts a compact adapter over the same items list into the given RecyclerView, with its own
     * small header.
     */
    public void setupSmallHeader(RecyclerView recyclerView) {
        View headerView = LayoutInflater.from(context).inflate(R.layout.drawer_header_small, null);
        smallAvatar = (ImageView) headerView.findViewById(R.id.imageView);
        final DrawerAdapter2 recyclerHeaderAdapter = new DrawerAdapter2(context, items, R.layout.drawer_item_small);
        adapters.add(recyclerHeaderAdapter);
        recyclerHeaderAdapter.setHeaderView(headerView);
        recyclerHeaderAdapter.setListener(listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(recyclerHeaderAdapter);
        recyclerView.setClipToPadding(false);
        // 86dp offset used when the main list is aligned to the compact list's first visible row.
        final int offset = CommonUtils.dpToPx(86.0F);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                super.onScrolled(recyclerView1, dx, dy);

                // keep the main drawer list aligned with the small one
                if (NavigationDrawerController.this.recyclerView != null) {
                    LinearLayoutManager anotherManager = (LinearLayoutManager) NavigationDrawerController.this.recyclerView.getLayoutManager();
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView1.getLayoutManager();
                    // Example: if the compact list's first visible position is 3, the main list
                    // scrolls so that position 3 sits 86dp below its top.
                    anotherManager.scrollToPositionWithOffset(manager.findFirstVisibleItemPosition(), offset);
                }
            }
        });
        // The rebuild also fills the new adapter, because replaceItems runs over every registered
        // adapter.
        rebuildItems(0);
    }

    /**
     * rebuildItems runs last, so when groups are cached the drawer ends on the groups list with
     * checkable false, whatever toggleAccounts just showed.
     */
    public void refresh() {
        toggleAccounts();
        updateBackground();
        bindCurrentUser();
        notifyAdapters();
        rebuildItems(0);
    }

    public void rebuildItems(final int attempt) {
        // Attempt 0 runs immediately and retries 1 to 4 follow in 300 ms steps. The call scheduled
        // as attempt 5 returns without doing anything.
        if (attempt == 5) {
            return;
        }
        // Cleared before the cache check, so while groups are missing the shared list stays empty
        // until a retry succeeds.
        items.clear();
        ItemList groups = (ItemList) ItemCache.getInstance().getItemCache().get("groups_management_list");
        if (groups == null) {
            // groups are not loaded yet, retry later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rebuildItems(attempt + 1);
                }
            }, 300);
            return;
        }
        ItemList chats = AccountManager.getDialogsCache();
        // The ads section appears only when the dialogs cache, which MainDataLoader fills with
        // AdsAccount items, has entries. Agency accounts get the client item type.
        if (chats != null && chats.getItems().size() > 0) {
            items.add(createDivider());
            OptionItem item = createTextDivider(context.getString(R.string.ads_cabinet), 2);
            items.add(item);
            for (Attachment account : chats.getItems()) {
                Attachment cab = account;
                String type = "ads_account";
                if (((AdsAccount) cab).getType().equals("agency")) {
                    type = "ads_account_client";
                }
                OptionItem cabinetItem = createItem(type);
                cabinetItem.payload = cab;
                items.add(cabinetItem);
            }
        }
        items.add(createDivider());
        // The groups header is always added. Its itemId of 1 sets it apart from the ads header's
        // 2.
        OptionItem item = createTextDivider(context.getString(R.string.groups), 1);
        items.add(item);
        // Groups reuse the user item type. An empty group list gets a single new_group item
        // instead.
        if (groups.getItems().size() > 0) {
            for (Attachment attachment : groups.getItems()) {
                OptionItem gourpItem = createItem("user");
                gourpItem.payload = attachment;
                items.add(gourpItem);
            }
        } else {
            OptionItem ne = createItem("new_group");
            items.add(ne);
        }
        for (DrawerAdapter2 adapter : adapters) {
            adapter.replaceItems(items);
        }
        // Every rebuild puts the main adapter back into the non-account state and updates the
        // arrow to match.
        adapter.setCheckable(false);
        updateSwitcherIcon();
    }

    private OptionItem createTextDivider(String text, long header) {
        OptionItem item = new OptionItem();
        item.subtitle = "divider_text_icon";
        item.title = text;
        // The header value is stored in itemId to tell the text dividers apart.
        item.itemId = header;
        return item;
    }

}
