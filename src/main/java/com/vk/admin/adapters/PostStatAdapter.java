/*
 * Shows a table of wall post reach figures. Position 0 is always the column header and every later
 * position is a WallPost row with a title, a formatted date and its reach. Tapping a row opens a
 * PostStatsDialog for that post. The view type depends only on the position, so the item stored at
 * index 0 is never cast or bound.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.WallPost;
import com.vk.admin.d.t.poll.ReachStats;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.PostStatsDialog;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class PostStatAdapter extends ItemListAdapter {
    String defaultTitle;

    public PostStatAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items);
        defaultTitle = context.getString(R.string.wall_post);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        // The header row has no data to bind.
        if (position != 0) {
            WallPost item = (WallPost) getItem(position);
            PostStatItemHolder holder = (PostStatItemHolder) holder_;
            String text;
            // An empty short text falls back to the generic "wall post" label.
            text = item.getShortText().toString();
            if (text.length() > 0)
                holder.postTitle.setText(text);
            else
                holder.postTitle.setText(defaultTitle);
            holder.postDate.setText(CommonUtils.formatTimestamp(item.getDate(), true));
            ReachStats stats = item.getStats();
            // Without stats the reach cell is cleared so a recycled row's value is not kept.
            // Otherwise the format is "total / subscribers", e.g. "1500 / 300".
            if (stats != null)
                holder.postReach.setText(String.valueOf(stats.getTotalReach()) + " / " + String.valueOf(stats.getSubscribersReach()));
            else
                holder.postReach.setText("");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_stat_table_header, parent, false);
            return new PostStatHeaderHolder(view);
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_stat_table_item, parent, false);
            return new PostStatItemHolder(view);
        }
        throw new RuntimeException("there is no type that matches the type "
                + viewType + " make sure your using types correctly");
    }

    @Override
    public int getItemViewType(int position) {
        // The header is chosen by index, not by item class, so every item after index 0 must be a
        // WallPost.
        return position == 0 ? 0 : 1;
    }

    class PostStatHeaderHolder extends RecyclerView.ViewHolder {

        public PostStatHeaderHolder(View itemView) {
            super(itemView);
            MyTextView title = (MyTextView) itemView.findViewById(R.id.title);
            MyTextView date = (MyTextView) itemView.findViewById(R.id.date);
            MyTextView reach = (MyTextView) itemView.findViewById(R.id.reach);
        }
    }

    class PostStatItemHolder extends RecyclerView.ViewHolder {
        MyTextView postTitle;
        MyTextView postDate;
        MyTextView postReach;

        public PostStatItemHolder(View itemView) {
            super(itemView);
            postTitle = (MyTextView) itemView.findViewById(R.id.title);
            postDate = (MyTextView) itemView.findViewById(R.id.date);
            postReach = (MyTextView) itemView.findViewById(R.id.reach);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WallPost item = (WallPost) getItem(getLayoutPosition());
                    // The owner id is passed with its sign flipped, for example -123 becomes 123,
                    // together with the post id and the post itself.
                    PostStatsDialog dialog =
                            new PostStatsDialog(context, -item.getOwnerId(), item.getPostId(), item);
                    dialog.showStatsDialog();
                }
            });
        }
    }
}
