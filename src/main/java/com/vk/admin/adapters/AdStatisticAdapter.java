/*
 * Shows ads statistics, where an AdStats item is drawn as an expandable card of counters and every
 * other item is passed on to AdsStatAdapter. The collapsed or expanded state of the card lives in
 * the sign of the item's flags. The "more/less" click multiplies flags by -1 and calls
 * notifyItemChanged, and the rebind then picks the layout from that sign. A flags value of 0 stays
 * 0 after the flip, so such a card stays expanded.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.ads.model.AdStats;

import java.util.ArrayList;

public class AdStatisticAdapter extends AdsStatAdapter {
    String showMoreText, showLessText;
    /**
     * onCreateViewHolder compares against this same field, so getItemViewType and the holder
     * factory stay in step if the value changes.
     */
    protected int statHeaderViewType = 3241;

    public AdStatisticAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items);
        showMoreText = context.getString(R.string.show_more);
        showLessText = context.getString(R.string.show_less);
    }

    @Override
    public Attachment getItem(int position) {
        // Returns null when there is no list instead of indexing into it.
        if (items == null)
            return null;
        else
            return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Attachment item = getItem(position);
        if (item instanceof AdStats) {
            return statHeaderViewType;
        }
        if (item instanceof EmptyAttachment) {
            // This type is not intercepted in onCreateViewHolder below, so the parent adapter
            // creates its holder.
            return 2324;
        }
        // Every other item takes whatever type the parent derives from the item itself.
        return super.getViewType(item);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        Attachment item = getItem(position);
        if (item instanceof AdStats) {
            AdStats item2 = (AdStats) item;
            AdStatHeaderHolder holder = (AdStatHeaderHolder) holder_;
            // Each counter view shows the value of the getter written next to it, not the value
            // its field name suggests. For example, counterLikes shows the subscribe count and
            // counterReposts shows the like count.
            holder.counterReach.setText(String.valueOf(item2.getReachTotal()));
            holder.counterLikes.setText(String.valueOf(item2.getSubscribeCount()));
            holder.counterReposts.setText(String.valueOf(item2.getLikeCount()));
            holder.counterClicks.setText(String.valueOf(item2.getViewCount()));
            holder.counterLinkClicks.setText(String.valueOf(item2.getLinks()));
            holder.counterGroupJoin.setText(String.valueOf(item2.getJoinGroup()));
            holder.counterHidings.setText(String.valueOf(item2.getHide()));
            ((TextView) holder.itemView.findViewById(R.id.counter_complains)).setText(String.valueOf(item2.getReport()));
            holder.counterAllPostsHidings.setText(String.valueOf(item2.getUnsubscribe()));
            holder.counterSubscribersReach.setText(String.valueOf(item2.getReachSubscribers()));
            // A negative flag means the extended block is collapsed
            if (item2.flags < 0) {
                holder.extendedLayout.setVisibility(View.GONE);
                holder.moreLessText.setText(showMoreText);
                // The arrow is placed in the right-hand drawable slot and points the way the next
                // tap will change the card.
                holder.moreLessText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_more_tiny_11_7, 0);
            } else {
                holder.extendedLayout.setVisibility(View.VISIBLE);
                holder.moreLessText.setText(showLessText);
                holder.moreLessText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_less_tiny_11_7, 0);
            }

        } else
            super.onBindViewHolder(holder_, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == statHeaderViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_ad_statistic_header, parent, false);
            return new AdStatHeaderHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Caches the counter views of the statistics card and wires the toggle that flips the card's
     * flags sign.
     */
    class AdStatHeaderHolder extends RecyclerView.ViewHolder {
        TextView counterReach, counterLikes, counterReposts, counterClicks,
                counterLinkClicks, counterGroupJoin, counterHidings, counterAllPostsHidings,
                counterSubscribersReach, moreLessText;
        ViewGroup extendedLayout;

        public AdStatHeaderHolder(View itemView) {
            super(itemView);
            counterReach = (TextView) itemView.findViewById(R.id.counter_reach);
            counterLikes = (TextView) itemView.findViewById(R.id.counter_likes);
            counterReposts = (TextView) itemView.findViewById(R.id.counter_reposts);
            counterClicks = (TextView) itemView.findViewById(R.id.counter_clicks);
            counterLinkClicks = (TextView) itemView.findViewById(R.id.counter_link_clicks);
            TextView counterGroupClicks = (TextView) itemView.findViewById(R.id.counter_group_clicks);
            counterGroupJoin = (TextView) itemView.findViewById(R.id.counter_group_join);
            counterHidings = (TextView) itemView.findViewById(R.id.counter_hidings);
            TextView counterComplains = (TextView) itemView.findViewById(R.id.counter_complains);
            counterAllPostsHidings = (TextView) itemView.findViewById(R.id.counter_all_posts_hidings);
            counterSubscribersReach = (TextView) itemView.findViewById(R.id.counter_subscribers_reach);
            moreLessText = (TextView) itemView.findViewById(R.id.more_less);
            extendedLayout = (ViewGroup) itemView.findViewById(R.id.extended_layout);
            // The whole "show/hide more" area handles the tap, not only the text label.
            itemView.findViewById(R.id.show_hide_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so the tap acts on whichever item the
                    // holder currently shows.
                    int position = getLayoutPosition();
                    Attachment item = getItem(position);
                    // Flipping the sign switches the state, for example -1 becomes 1 (expanded)
                    // and 1 becomes -1 (collapsed).
                    item.flags *= -1;
                    // Triggers onBindViewHolder for this row, which applies the new state.
                    notifyItemChanged(position);
                }
            });
        }
    }
}
