/*
 * Binds grid cards whose content depends on the item's type. Each bind resets every per-item
 * property that a recycled card could carry, then loads the image from cache first with a network
 * retry. It also installs a click handler that tries, in order, the item's own listener, selection
 * handling and the DrawerItemListener, then a host result or pick flow, and finally opens the
 * item. checkedStates tracks per-position selection, toggled by long clicks in selection mode, and
 * filter rebuilds the inherited items list from originalItems.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.fragments.GroupsListFragment;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DrawerItemListener;
import com.vk.admin.utils.PluralFormatter;
import com.vk.admin.views.MyTextView;
import com.vk.admin.views.SquareImageView;

import java.util.ArrayList;

/**
 * Grid variant of ItemListAdapter for market items and Group entries; positions holding an
 * ArgHolder are drawn as the shared header view.
 */
public class ItemListAdapter2 extends ItemListAdapter {

    /**
     * Card layout for non-header positions, which setLayoutId can swap. A layout may leave out
     * text_view_3 or text_view3; the holder treats both as optional.
     */
    private int layoutId = R.layout.good_item_grid_view;
    private DrawerItemListener listener3;
    private boolean selectionMode = false;

    public ItemListAdapter2(Context context, ArrayList<Attachment> items) {
        super(context, items);
        setHasStableIds(true);
        // The type labels are read from resources once here rather than on every bind.
        groupLabel = context.getString(R.string.group);
        publicPageLabel = context.getString(R.string.publicpage);
    }

    String groupLabel;
    String publicPageLabel;
    /**
     * Selection flags keyed by adapter position; get returns false for positions never set, so
     * every card starts unchecked.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();


    private PluralFormatter formatter = new PluralFormatter("members_");

    public boolean isChecked(int position) {
        return checkedStates.get(position);
    }

    private BaseFragment host;

    public void setLayoutId(int i) {
        this.layoutId = i;
    }

    @Override
    public int getItemViewType(int position) {

        // Type 0 is the header, used for any ArgHolder position, and type 1 is a normal card;
        // onCreateViewHolder and onBindViewHolder branch on these two values.
        if (isSpecialItem(position)) {
            return 0;

        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Attachment item = getItem(position);
        // Header positions need no binding because they reuse the shared header view.
        if (getItemViewType(position) != 0) {
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;

            if (item instanceof MarketItem) {
                final MarketItem item2 = (MarketItem) item;
                // Hidden market items stay in the layout and still take their space, but are drawn
                // dimmed.
                if (item2.isHidden()) {
                    viewHolder.cardView.setAlpha(0.5f);
                } else {
                    viewHolder.cardView.setAlpha(1f);
                }

                viewHolder.title.setText(item2.getItemTitle());
                viewHolder.subtitle.setText(item2.getPriceText());
                if (item2.getThumbPhoto() != null && item2.getThumbPhoto().length() > 0) {

                    RequestCreator creator = Picasso.get().load(item2.getThumbPhoto());
                    // The first request reads the cache only; onError retries over the network
                    // with the same tag.
                    creator.networkPolicy(NetworkPolicy.OFFLINE);
                    creator.tag("main_tag");
                    creator.into(viewHolder.image, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            RequestCreator creator = Picasso.get().load(item2.getThumbPhoto());
                            creator.tag("main_tag");
                            creator.into(viewHolder.image);
                        }
                    });
                } else {
                    // Without a thumbnail, any pending load into this recycled ImageView is
                    // cancelled and the old picture is cleared, so neither a late response nor the
                    // previous item's image shows.
                    Picasso.get().cancelRequest(viewHolder.image);
                    viewHolder.image.setImageDrawable(null);
                }
                // A click listener carried by the item takes precedence over all of the adapter's
                // own click handling.
                if (item2.getClickListener() != null) {
                    viewHolder.cardView.setOnClickListener(item2.getClickListener());
                } else {
                    viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In selection mode, tapping a checked card only unchecks it and
                            // redraws it, instead of opening anything.
                            if (selectionMode && isChecked(position)) {
                                checkedStates.put(position, false);
                                notifyItemChanged(position);
                                return;
                            }

                            if (listener3 != null) {
                                listener3.onItemClick(item2, position);
                            } else if (host != null && host.requestCode == 333) {
                                // the host was opened to pick an item: hand it back as the result
                                Intent i = new Intent();
                                ArrayList<Object> list = new ArrayList();
                                list.add(item2);
                                i.putExtra("items", list);
                                host.getActivity().setResult(AppCompatActivity.RESULT_OK, i);
                                host.getActivity().finish();
                            } else {
                                // Otherwise the item opens in WrapperActivity, given fragment_id 1
                                // plus the item and owner ids.
                                Intent marketIntent = new Intent(context, WrapperActivity.class);
                                marketIntent.putExtra("fragment_id", 1);
                                marketIntent.putExtra("item_id", item2.getId());
                                marketIntent.putExtra("owner_id", item2.getOwnerId());
                                context.startActivity(marketIntent);
                            }
                        }
                    });
                }

                viewHolder.subtitle.setVisibility(View.VISIBLE);

                // A positive variant marks a card that also shows the "show all results" strip;
                // other cards hide it so that a recycled card does not keep it.
                if (item2.getVariant() > 0) {
                    viewHolder.moreView.setVisibility(View.VISIBLE);
                    viewHolder.caption.setText(context.getString(R.string.show_all_results));

                } else {
                    viewHolder.moreView.setVisibility(View.GONE);
                }
            } else if (item instanceof Group) {

                // Group cards reset the market-only state a recycled card may carry: the more
                // strip, the dimming and the subtitle.
                viewHolder.moreView.setVisibility(View.GONE);
                viewHolder.cardView.setAlpha(1f);
                final Group item2 = (Group) item;


                viewHolder.subtitle.setVisibility(View.GONE);
                viewHolder.title.setText(item2.getName());
                RequestCreator creator = Picasso.get().load(item2.getPhoto200());
                creator.networkPolicy(NetworkPolicy.OFFLINE);
                creator.tag("main_tag");
                creator.into(viewHolder.image, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        RequestCreator creator = Picasso.get().load(item2.getPhoto200());
                        creator.tag("main_tag");
                        creator.into(viewHolder.image);
                    }
                });


                // extraText is null for layouts without text_view_3, so the extra lines are filled
                // only where the layout has that view.
                if (viewHolder.extraText != null) {

                    viewHolder.extraText.setVisibility(View.VISIBLE);
                    // The second line is always the member count. The first line is the owner
                    // label for ordinary groups and pages, or the start date for events; a "page"
                    // reads the public page label, a newline, then the count.
                    if (!item2.getType().equals("event")) {
                        String ownerLabel = getOwnerLabel(item2) + "\n";
                        String s = ownerLabel + formatter.format(item2.getMembersCount());
                        viewHolder.extraText.setText(s);
                    } else {
                        String eventDate = CommonUtils.formatTimestamp(item2.getStartDate(), true) + "\n";
                        String s = eventDate + formatter.format(item2.getMembersCount());
                        viewHolder.extraText.setText(s);
                    }
                }

                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (selectionMode && isChecked(position)) {
                            checkedStates.put(position, false);
                            notifyItemChanged(position);
                            return;
                        }

                        if (listener3 != null) {
                            listener3.onItemClick(item2, position);
                        } else if (host != null && host instanceof GroupsListFragment && ((GroupsListFragment) host).pickMode) {
                            // In pick mode the group opens in WrapperActivity with fragment_id 48,
                            // its id negated (group 42 is sent as -42) and choose set. It is
                            // started for a result with the host's request code, so the reply
                            // comes back to the host fragment.
                            Intent intent = new Intent(host.getActivity(), WrapperActivity.class);
                            intent.putExtra("fragment_id", 48);
                            intent.putExtra("id", -item2.getId());
                            intent.putExtra("choose", true);
                            host.startActivityForResult(intent, host.requestCode);
                        } else {
                            // With no listener and no pick mode, the group opens through
                            // CommonUtils.openPeer.
                            CommonUtils.openPeer(context, item2);
                        }

                    }
                });

            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the card layout, and type 0 wraps the inherited headerView, so
        // every header position gets a holder around that same view instance.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == 0) {
            return new EmptyViewHolder(headerView);
        }
        return null;

    }

    public void setListener(DrawerItemListener listener) {
        this.listener3 = listener;
    }


    /**
     * True for ArgHolder entries, which are the header rows.
     */
    public boolean isSpecialItem(int position) {
        Attachment attachment = getItem(position);
        return attachment instanceof ArgHolder;
    }

    public void setHost(BaseFragment host) {
        this.host = host;
    }

    /**
     * Holder for the header; it has no views of its own to bind.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        MyTextView title, subtitle, caption;
        SquareImageView image;

        FrameLayout cardView;
        ImageView arrow;
        ViewGroup moreView;

        MyTextView extraText;

        public ItemViewHolder(View v) {
            super(v);
            title = (MyTextView) v.findViewById(R.id.text_view);
            image = (SquareImageView) v.findViewById(R.id.image_view);
            cardView = (FrameLayout) v.findViewById(R.id.card_view);
            subtitle = (MyTextView) v.findViewById(R.id.text_view2);

            extraText = (MyTextView) v.findViewById(R.id.text_view_3);
            arrow = (ImageView) v.findViewById(R.id.arrow_image);
            caption = (MyTextView) v.findViewById(R.id.text_view3);
            ViewGroup main = (ViewGroup) v.findViewById(R.id.main);
            moreView = (ViewGroup) v.findViewById(R.id.more_view);

            // The arrow, subtitle and caption take the theme's primary colour once, when the
            // holder is created, not on each bind.
            arrow.setColorFilter(ThemeColors.getColorPrimary(), PorterDuff.Mode.MULTIPLY);
            subtitle.setTextColor(ThemeColors.getColorPrimary());

            if (caption != null) {
                caption.setTextColor(ThemeColors.getColorPrimary());
            }
            // Long clicks do anything only when listener3 is set. In selection mode they also flip
            // the position's checked flag and redraw the card. Returning false reports the event
            // as not consumed.
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener3 != null) {
                        int position = getLayoutPosition();

                        Attachment item = getItem(position);
                        listener3.onItemLongClick(item, position);
                        if (selectionMode) {
                            checkedStates.put(position, !isChecked(position));
                            notifyItemChanged(position);
                        }
                    }
                    return false;
                }
            });


        }


    }

    /**
     * Pages get the public page label and every other type gets the group label; events never
     * reach here, because the caller checks for them first.
     */
    private String getOwnerLabel(Group item) {
        String ownerLabel;
        if (item.getType().equals("page")) {
            ownerLabel = publicPageLabel;
        } else {
            ownerLabel = groupLabel;
        }
        return ownerLabel;
    }


    /**
     * Rebuilds items from originalItems on each call. A non-empty query keeps profiles whose first
     * or last name contains it, and groups whose name contains it, ignoring case. Every other
     * entry is dropped, market items and ArgHolder headers included. A null or empty query
     * restores the full list.
     */
    public void filter(String charText) {
        if ((charText != null) && (charText.length() != 0)) {
            items.clear();
            for (Attachment item : originalItems) {
                if (item instanceof UserProfile) {
                    UserProfile profile = (UserProfile) item;
                    if (profile.getFirstName().toLowerCase().contains(charText.toLowerCase()) || profile.getLastName().toLowerCase().contains(charText.toLowerCase())) {
                        items.add(profile);
                    }
                } else if (item instanceof Group) {
                    Group group = (Group) item;
                    if (group.getName().toLowerCase().contains(charText.toLowerCase())) {
                        items.add(group);
                    }
                }
            }
        } else {
            items.clear();
            items.addAll(originalItems);
        }

        notifyDataSetChanged();

    }


}
