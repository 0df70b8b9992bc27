/*
 * Lists board topics mixed with Label header rows, and relies on CommentAdapter for drawing the
 * author part. Labels get view type 0 and a stub header holder that this class never binds. Topics
 * get view type 1 and a TopicViewHolder that adds a title and a subtitle made of the comment count
 * plus a status. filterItems rebuilds items from originalItems by text match. Row, background and
 * overflow taps go to the adapter's listener; the background and overflow taps require that
 * listener to be a TopicClickListener.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.BoardTopic;
import com.vk.admin.model.Comment;
import com.vk.admin.model.Label;
import com.vk.admin.utils.PluralFormatter;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;
import java.util.Iterator;

public class TopicListAdapter extends CommentAdapter {

    PluralFormatter formatter;

    public TopicListAdapter(Context context, ArrayList<Attachment> items, int ownerId, String type, long id) {
        super(context, items, ownerId, type, id);
        // The PluralFormatter built with this prefix turns a comment count into the subtitle's
        // leading text.
        formatter = new PluralFormatter("comments_x_");
    }

    public void filterItems(String query) {
        // A null or empty query restores the whole snapshot, Label rows included.
        if (query == null || query.length() == 0) {
            this.items.clear();
            this.items.addAll(originalItems);
        } else {
            this.items.clear();
            for (Iterator<Attachment> it = originalItems.iterator(); it.hasNext(); ) {
                Attachment item2 = it.next();
                // Only BoardTopic items can match, so Label headers disappear while a query is
                // active.
                if (item2 instanceof BoardTopic) {
                    BoardTopic topic = (BoardTopic) item2;
                    // Matching is a case-insensitive substring test on the string form of the
                    // title or of the last comment. For example, "rules" matches the title "Group
                    // Rules".
                    if (topic.getTopicTitle().toString().toLowerCase().contains(query.toLowerCase())
                            || topic.getLastComment().toString().toLowerCase().contains(query.toLowerCase()))
                        this.items.add(topic);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // These type numbers must agree with onCreateViewHolder: 0 gives the stub header and 1
        // gives a topic row.
        if (items.get(position) instanceof Label)
            return 0;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only topic rows are bound; Label headers keep their stub holder as is.
        if (!(getItem(position) instanceof BoardTopic) || !(holder instanceof TopicViewHolder))
            return;
        BoardTopic topic = (BoardTopic) getItem(position);

        final TopicViewHolder viewHolder = (TopicViewHolder) holder;

        // The author and comment part is drawn by CommentAdapter's helper. The topic owner is cast
        // to Comment, so an owner of any other type throws here.
        bindCommentWithFallback(viewHolder, (Comment) topic.getOwner(), true);

        viewHolder.title.setText(topic.getTopicTitle());

        // Topic rows never show the likes button, even though the layout shares it with comment
        // rows.
        viewHolder.likesButton.setVisibility(View.GONE);

        {
            String text = "";
            int numberOfComments = topic.getComments();
            text = formatter.format(numberOfComments);
            // The combined case is tested first, so a topic that is both fixed and closed gets one
            // combined suffix rather than two. For example, a closed topic with 5 comments shows
            // the formatted count, then ", ", then the topicIsClosed string.
            if (topic.isFixed() && topic.isClosed()) {
                text += ", " + context.getString(R.string.topic_is_fixed_and_closed);
            } else if (topic.isClosed()) {
                text += ", " + context.getString(R.string.topicIsClosed);
            } else if (topic.isFixed()) {
                text += ", " + context.getString(R.string.topic_is_fixed);
            }
            viewHolder.subtitle.setText(text);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_view, parent, false);
            return new TopicViewHolder(v);
        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
            return new StubViewHolder(v);
        }
        throw new RuntimeException("there is no type that matches the type "
                + viewType + " make sure your using types correctly");
    }

    class TopicViewHolder extends CommentViewHolder {

        MyTextView title, subtitle;
        ImageButton overflowButton;

        public TopicViewHolder(View v) {
            super(v);

            // The reply button and the divider inherited from CommentViewHolder are both hidden
            // for topic rows.
            v.findViewById(R.id.reply_button).setVisibility(View.GONE);
            title = v.findViewById(R.id.title);
            subtitle = v.findViewById(R.id.subtitle);

            divider.setVisibility(View.GONE);

            overflowButton = v.findViewById(R.id.overflow);

            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is cast to TopicClickListener, so an adapter given a plain
                    // OnItemClickListener throws when the overflow button is tapped.
                    if (outerAdapter().listener != null) {
                        int position = getLayoutPosition();
                        TopicListAdapter adapter = outerAdapter();
                        ((TopicClickListener) adapter.listener).onOverflowClick(overflowButton, (BoardTopic) adapter.getItem(position), position);
                    }
                }
            });

            // A tap on the row outside the background view goes through the base onItemClick with
            // the item at its current position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (outerAdapter().listener != null) {
                        int position = getLayoutPosition();
                        TopicListAdapter adapter = outerAdapter();
                        adapter.listener.onItemClick(adapter.getItem(position), position);
                    }
                }
            });

            // background - use another clicker - for selecting topic for viewing
            v.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on the background view are consumed by this listener, so they reach
                    // onTopicClick and not the row's onItemClick. The same cast rule as the
                    // overflow button applies.
                    if (outerAdapter().listener != null) {
                        int position = getLayoutPosition();
                        TopicListAdapter adapter = outerAdapter();
                        ((TopicClickListener) adapter.listener).onTopicClick((BoardTopic) adapter.getItem(position), position);
                    }
                }
            });
        }

        /**
         * Gives the anonymous listeners a typed handle on the enclosing adapter, so they can reach
         * its listener and items.
         */
        final TopicListAdapter outerAdapter() {
            return TopicListAdapter.this;
        }
    }

    /**
     * A topic list's listener must implement this interface because the overflow and background
     * taps cast to it; onItemClick is inherited from the base listener.
     */
    public interface TopicClickListener extends ItemListAdapter.OnItemClickListener {
        public void onOverflowClick(View view, BoardTopic comment, int position);

        public void onTopicClick(BoardTopic topic, int position);
    }
}
