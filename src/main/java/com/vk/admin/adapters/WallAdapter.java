/*
 * Binds wall posts, either direct WallPost entries or FeedItem entries unwrapped to their inner
 * post, to card views with like, repost and comment buttons. An optional header view sits at
 * position 0. setHeaderView marks that position by putting a placeholder TextAttachment at the
 * front of the list. Each button listener re-reads the holder's current layout position when
 * tapped and fetches the post through getWallItem, so it acts on whatever post the recycled holder
 * shows at that moment. Opening a post or its comments stores the post in ItemCache and starts
 * WrapperActivity with the owner and post ids.
 */
package com.vk.admin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.ShareDialogFragment;
import com.vk.admin.fragments.base.CommentListFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.FeedItem;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.model.WallPost;
import com.vk.admin.utils.AttachmentsLayoutBuilder;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.WallItemActions;
import com.vk.admin.views.CounterImageButton;
import com.vk.admin.views.WallItemContentView;

import java.util.ArrayList;

/**
 * Adapter for a list of wall posts with an optional header view
 */
public class WallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller and changed in place by setHeaderView and removeItem.
     */
    private ArrayList<Attachment> items;
    private Context context;
    /**
     * Builds attachment layouts at the width given to the constructor. It is used both for post
     * content and for the copy-history (repost) chain.
     */
    private AttachmentsLayoutBuilder photoLoader;

    private View headerView;
    private WallItemListener listener;

    /**
     * width sizes collages and attachments. screenWidth is computed from the Activity in the
     * constructor.
     */
    private int width = 0, screenWidth = 0;
    private boolean compactMode = false;
    private boolean canRepost = true;

    /**
     * Any value above zero sets the fourth flag passed to the share sheet.
     */
    private int repostThreshold = 0;

    public WallAdapter(Context context, ArrayList<Attachment> items, int width) {
        super();
        this.items = items;
        this.context = context;
        this.width = width;

        // Casts context to Activity, so the adapter must be built with an Activity context or this
        // throws ClassCastException.
        screenWidth = CommentListFragment.computeCommentWidth((Activity) context);
        photoLoader = new AttachmentsLayoutBuilder(context, width);
        AttachmentsLayoutBuilder screenWidthLoader = new AttachmentsLayoutBuilder(context, screenWidth);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 is a header only while a header view is set. Otherwise it binds as a post
        // row, where a placeholder entry resolves to null and is skipped.
        if (position == 0 && headerView != null)
            return 0;
        else
            return 1;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        switch (viewType) {
            case 0:
                // The header view arrives already built through setHeaderView, so there is nothing
                // to bind.
                break;

            case 1:
                try {
                    WallPost wallItem = (WallPost) getWallItem(position);
                    // Entries that are neither WallPost nor FeedItem resolve to null, and the row
                    // is left as previously bound.
                    if (wallItem == null)
                        break;

                    WallItemViewHolder wallItemViewHolder = (WallItemViewHolder) holder;
                    // Saved for the like callback, which compares it to the position it was
                    // started for.
                    wallItemViewHolder.position = position;


                    if (wallItem.getViewsCount() > 0) {
                        wallItemViewHolder.viewCounterText.setText(wallItem.getViewsText());
                        wallItemViewHolder.viewCounterText.setVisibility(View.VISIBLE);
                    } else {
                        wallItemViewHolder.viewCounterText.setVisibility(View.GONE);
                    }

                    // Cleared before setPost because recycled holders still show the previous
                    // post.
                    wallItemViewHolder.contentView.reset();
                    wallItemViewHolder.contentView.setPost(wallItem, photoLoader, true);

                    AttachmentsLayoutBuilder loader = photoLoader;

                    loader.bindWallItems(wallItem.getCopyHistory(), wallItemViewHolder.containerLayout, true, width);


                    // Special-type posts and compact mode hide the whole button row. Otherwise the
                    // counters and highlight states are refreshed from the post.
                    if (wallItem.isSpecialType() || compactMode) {
                        wallItemViewHolder.buttonsLayout.setVisibility(View.GONE);

                    } else {
                        wallItemViewHolder.buttonsLayout.setVisibility(View.VISIBLE);

                        wallItemViewHolder.likesButton.setText(wallItem.getLikesText());
                        wallItemViewHolder.likesButton.setHighlighted(wallItem.isLikedByUser());

                        if (wallItem.canPostComments()) {
                            wallItemViewHolder.commentsButton.setText(wallItem.getCommentsText());
                            wallItemViewHolder.commentsButton.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the button's space, so the other
                            // buttons do not shift.
                            wallItemViewHolder.commentsButton.setVisibility(View.INVISIBLE);
                        }
                        wallItemViewHolder.repostsButton.setText(wallItem.getRepostsText());
                        wallItemViewHolder.repostsButton.setHighlighted(wallItem.isRepostedByUser());
                    }

                } catch (Exception e) {
                    // Any failure while binding is only printed, so that row may stay partly
                    // bound.
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wall_item_block, parent, false);
            vh = new WallItemViewHolder(v);
            return vh;

        } else if (viewType == 0) {
            // Wraps the single headerView instance itself instead of inflating a layout.
            vh = new CollectionsViewHolder(headerView);
            return vh;

        } else {
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " make sure your using types correctly");
        }
    }

    /**
     * Views holder for collections layouts
     */
    class CollectionsViewHolder extends RecyclerView.ViewHolder {
        LinearLayout collectionsContainer;


        public CollectionsViewHolder(View itemView) {
            super(itemView);

            // findViewById gives null if the header view has no view with this id.
            collectionsContainer = (LinearLayout) itemView.findViewById(R.id.collections_container);
        }

    }

    /**
     * Represents wall post item view holder/wrapper
     */
    public class WallItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Adapter position from the latest bind. The like callback uses it to tell whether this
         * holder still shows the post that was liked.
         */
        public int position = 0;

        /**
         * Opens the post author's profile or page through CommonUtils.openPeer. It does nothing
         * when the position no longer resolves to a post.
         */
        View.OnClickListener headerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int itemPosition = getLayoutPosition();
                WallPost wallItem = (WallPost) getWallItem(itemPosition);

                if (wallItem != null) {
                    CommonUtils.openPeer(context, wallItem.getAuthor());
                }
            }
        };
        /**
         * A registered WallItemListener takes the tap. Otherwise the adapter opens the post
         * itself.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int itemPosition = getLayoutPosition();
                WallPost wallItem = (WallPost) getWallItem(itemPosition);
                if (listener != null) {
                    listener.onItemClick(wallItem, itemPosition);

                } else {
                    openWallItem(wallItem);
                }
            }
        };

        LinearLayout containerLayout;
        ViewGroup buttonsLayout;
        TextView viewCounterText;

        WallItemContentView contentView;

        private CounterImageButton likesButton;
        private CounterImageButton repostsButton;
        private CounterImageButton commentsButton;

        public WallItemViewHolder(View itemView) {
            super(itemView);

            containerLayout = (LinearLayout) itemView.findViewById(R.id.container_layout);
            buttonsLayout = (ViewGroup) itemView.findViewById(R.id.c_buttons_layout);
            // Requires wall_item_block to have the WallItemContentView as the first child of
            // container_layout.
            contentView = ((WallItemContentView) containerLayout.getChildAt(0));
            contentView.setCollageViewWidth(width);
            contentView.setHeaderClickListener(headerClickListener);

            viewCounterText = (TextView) itemView.findViewById(R.id.view_counter_text);

            //Buttons
            likesButton = (CounterImageButton) itemView.findViewById(R.id.likes_button);
            likesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = getLayoutPosition();
                    WallPost wallItem = (WallPost) getWallItem(itemPosition);

                    WallItemActions actions = new WallItemActions(context);

                    actions.toggleLike(wallItem, itemPosition, new WallItemActions.LikeListener() {
                        @Override
                        public void onLikeChanged(boolean isLiked, WallPost wallItem, int itemPosition) {
                            // Updates the button only if this holder was not rebound meanwhile. If
                            // a like starts on row 3 and the holder is recycled to row 7 before
                            // the callback, position is 7, so nothing changes.
                            if (position == itemPosition) {
                                likesButton.setText(wallItem.getLikesText());
                                likesButton.setHighlighted(wallItem.isLikedByUser());
                            }
                        }
                    });
                }
            });

            repostsButton = (CounterImageButton) itemView.findViewById(R.id.reposts_button);
            repostsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getLayoutPosition();
                    WallPost wallItem = (WallPost) getAdapter().getWallItem(position);
                    if (wallItem == null) {
                        return;
                    }


                    // The third argument is true when the post's from id is zero or negative, or
                    // when reposting is allowed. The fourth is true when the post is not
                    // publishable, or when repostThreshold is above zero.
                    ShareDialogFragment.showShareSheetExcept(
                            context,
                            wallItem,
                            wallItem.getFromId() <= 0 || canRepost,
                            wallItem.isPublishable() == false || repostThreshold > 0,
                            true,
                            new ShareDialogFragment.ShareListener() {
                                @Override
                                public void onShare(ShareDialogFragment t) {
                                    // Looks up the post again when the share action fires, because
                                    // the holder may have been rebound since the sheet opened.
                                    int position = getLayoutPosition();
                                    WallPost wallItem = (WallPost) getAdapter().getWallItem(position);
                                    if (wallItem != null) {
                                        // The shared link is the service's base address followed
                                        // by the post title.
                                        String url = "https://vk.com/" + wallItem.getTitle();
                                        t.shareText(url);
                                    }
                                }
                            },
                            wallItem.getOwnerId()
                    );

                }
            });

            commentsButton = (CounterImageButton) itemView.findViewById(R.id.comments_button);
            commentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = getLayoutPosition();
                    WallPost wallItem = (WallPost) getWallItem(itemPosition);

                    // Same extras as openWallItem plus go_to_comments.
                    Intent intent = new Intent(context, WrapperActivity.class);
                    intent.putExtra("fragment_id", 21);
                    intent.putExtra("owner_id", wallItem.getOwnerId());
                    intent.putExtra("item_id", wallItem.getPostId());
                    intent.putExtra("go_to_comments", true);

                    // Cache key format "wall_item_<ownerId>_<postId>"; for owner -5 and post 12
                    // this is "wall_item_-5_12". It matches the key used in openWallItem.
                    String cacheId = "wall_item_" + wallItem.getOwnerId() + "_" + wallItem.getPostId();
                    ItemCache.getInstance().getItemCache().put(cacheId, wallItem);

                    context.startActivity(intent);
                }
            });


            itemView.setOnClickListener(itemClickListener);

            // The overflow tap is forwarded only when a listener is set; otherwise it does
            // nothing.
            contentView.getOverflow().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int itemPosition = getLayoutPosition();
                        WallPost wallItem = (WallPost) getWallItem(itemPosition);

                        listener.onOverflowClick(wallItem, itemPosition, contentView.getOverflow());
                    }
                }
            });
        }

        final WallAdapter getAdapter() {
            return WallAdapter.this;
        }
    }

    /**
     * Returns null for out-of-range positions and for entries of other types, such as the header
     * placeholder. A FeedItem yields its inner item.
     */
    private Attachment getWallItem(int position) {

        if (position < 0 || position >= items.size())
            return null;

        Attachment item = items.get(position);

        if (item instanceof FeedItem) {
            return ((FeedItem) item).getItem();

        } else if (item instanceof WallPost) {
            return item;

        }

        return null;
    }


    public void setRepostThreshold(int threshold) {
        this.repostThreshold = threshold;
    }

    /**
     * Sets wall item listener
     */
    public void setItemListener(WallItemListener listener) {
        this.listener = listener;
    }

    /**
     * Sets header view, if there is any
     */
    public void setHeaderView(View view) {
        this.headerView = view;

        // Inserts the placeholder only when the list is empty or does not already start with a
        // TextAttachment, so repeated calls add one placeholder at most. It does not notify the
        // adapter.
        if (items != null && (items.size() == 0 || (items.size() > 0 && !(items.get(0) instanceof TextAttachment)))) {
            // Empty item marks the header position
            items.add(0, new TextAttachment());
        }
    }

    /**
     * Sets can reposting wall items
     */
    public void setCanRepost(boolean canRepost) {
        this.canRepost = canRepost;
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    public void removeItem(Attachment item) {
        // The index is taken before removal because the entry can no longer be found afterward.
        int position = items.indexOf(item);
        items.remove(item);
        notifyItemRemoved(position);
    }

    public void openWallItem(WallPost wallItem) {
        Intent intent = new Intent(context, WrapperActivity.class);
        intent.putExtra("fragment_id", 21);
        intent.putExtra("owner_id", wallItem.getOwnerId());
        intent.putExtra("item_id", wallItem.getPostId());

        String cacheId = "wall_item_" + wallItem.getOwnerId() + "_" + wallItem.getPostId();
        ItemCache.getInstance().getItemCache().put(cacheId, wallItem);

        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are their positions, so an id follows the slot rather than the post in it.
        return (long) position;
    }

    public interface WallItemListener {
        /**
         * Occurs when user taps on the wall post,
         *
         * @param wallItem user tapped on
         * @param position of this wall item
         */
        void onItemClick(WallPost wallItem, int position);

        /**
         * Occurs when the overflow button of a wall post is tapped
         */
        void onOverflowClick(WallPost wallItem, int position, View overflow);

    }
}
