/*
 * Shows a list of videos, video albums, feed entries that wrap a video, and label headers in a
 * RecyclerView, and gives each video or album row a popup menu of actions. Rows are bound from the
 * displayed list `items`. `allItems` is a snapshot that `filter` rebuilds `items` from, and
 * removals keep the two lists in step. When an `ItemActionListener` is set, row and menu clicks go
 * to it; otherwise the adapter opens screens and shows its own menus. Delete actions take the row
 * out before the API call finishes and put it back at the same position if the call fails.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.VideoPlayerActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Album;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.FeedItem;
import com.vk.admin.model.Label;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.Video;
import com.vk.admin.fragments.ShareDialogFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DialogUtils;
import com.vk.admin.utils.PluralFormatter;
import com.vk.admin.utils.QrCodeDialog;
import com.vk.admin.utils.ReportDialog;
import com.vk.admin.utils.VideoActions;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Displayed rows, and the same list object the caller passed in, so `filter` and removals also
     * change the caller's list; every adapter position indexes this list.
     */
    ArrayList<Attachment> items;
    /**
     * Copy taken at construction that `filter` rebuilds `items` from; only `removeItem`, a
     * confirmed album delete and a bookmark removal shrink it, and nothing here adds to it.
     */
    ArrayList<Attachment> allItems;

    Context context;
    /**
     * Compared with fixed thresholds: below 2 hides the album menu for non-owners, below 3 hides
     * video delete for non-owners, and exactly 3 is passed as a flag to the album dialog.
     */
    int adminLevel;
    /**
     * A negative value is treated as a group, whose id is sent as `-ownerId`; it is also compared
     * with the current user's id to decide which actions appear.
     */
    long ownerId;
    /**
     * When non-null it takes over both row clicks and menu clicks, and is told to refresh after
     * each optimistic removal or restore.
     */
    ItemActionListener listener;
    /**
     * When true, the video menu also shows the remove-from-bookmarks action.
     */
    boolean inBookmarks = false;

    /**
     * Builds the comment-count part of a video row's subtitle.
     */
    PluralFormatter commentsFormatter = new PluralFormatter("comments_x_");

    /**
     * Passed to the add-to-album dialog; stays 0 unless `setAlbumId` is called.
     */
    long albumId = 0;

    /**
     * Lets the host replace the adapter's own click handling; `onRefresh` is called after the list
     * changes because of a delete or a restore.
     */
    public interface ItemActionListener {
        void onItemClick(Attachment item, int position);
        void onItemMenuClick(Attachment item, int position, View v);
        void onRefresh();
    }

    /**
     * Holder for video, feed and album rows; click handlers are attached once here and read the
     * position when clicked, so they stay correct after the holder is reused for another row.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView lockIcon;
        public ImageView sourceIcon;
        public ImageButton menuButton;
        public TextView titleText;
        public TextView timeText;
        public TextView subtitleText;
        public TextView dateText;

        public VideoViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.image_view);
            lockIcon = (ImageView) view.findViewById(R.id.lock);
            timeText = (TextView) view.findViewById(R.id.time);
            titleText = (TextView) view.findViewById(R.id.title);
            subtitleText = (TextView) view.findViewById(R.id.subtitle);
            dateText = (TextView) view.findViewById(R.id.date);
            sourceIcon = (ImageView) view.findViewById(R.id.source);
            menuButton = (ImageButton) view.findViewById(R.id.button);
            // Visible by default because album binding may hide it, and video binding shows it
            // again.
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setImageResource(R.drawable.ic_more_vert_small);

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taken at click time rather than bind time, so rows that moved after inserts
                    // or removals still resolve to the right item.
                    int i = getLayoutPosition();
                    Attachment item = getItem(i);
                    // A set listener wins, and the built-in menus are skipped entirely.
                    if (listener != null) {
                        listener.onItemMenuClick(item, i, v);
                        return;
                    }
                    if (item instanceof Video) {
                        showVideoMenu((Video) item, v, i);
                    } else if (item instanceof Album) {
                        showAlbumMenu((Album) item, v, i);
                    } else if (item instanceof FeedItem) {
                        // A feed entry is cast to its wrapped item as a `Video`, so it gets the
                        // same menu as a plain video.
                        showVideoMenu((Video) ((FeedItem) item).getItem(), v, i);
                    }
                }
            });

            // Whole-row click, using the same listener-first dispatch as the menu button.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = getLayoutPosition();
                    Attachment item = getItem(i);
                    if (listener != null) {
                        listener.onItemClick(item, i);
                        return;
                    }
                    if (item instanceof Video) {
                        openVideo((Video) item);
                    } else if (item instanceof Album) {
                        openAlbum((Album) item);
                    } else if (item instanceof FeedItem) {
                        openVideo((Video) ((FeedItem) item).getItem());
                    }
                }
            });
        }
    }

    /**
     * Used for `Label` rows; `onBindViewHolder` has no branch for labels, so these rows show only
     * what the inflated layout contains.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
            MyTextView textView = (MyTextView) view.findViewById(R.id.text_view);
        }
    }

    /**
     * Keeps a reference to `items` and copies it into `allItems`, so later filtering can always
     * return to this starting content.
     */
    public VideoListAdapter(Context context, ArrayList<Attachment> items, long ownerId, int adminLevel) {
        this.items = items;
        this.context = context;
        this.allItems = new ArrayList<>(this.items);
        this.ownerId = ownerId;
        this.adminLevel = adminLevel;
    }

    /**
     * Returns 0 for labels and 1 for everything else; these values must match the cases in
     * `onCreateViewHolder`.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Label) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Fills a reused holder for a video, a feed-wrapped video or an album, resetting visibility so
     * state from the previous row does not carry over.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Attachment item = getItem(position);

        if (item instanceof Video || item instanceof FeedItem) {
            Video v;
            // A feed entry is unwrapped first, so both cases bind through the same `Video`.
            if (item instanceof FeedItem) {
                v = (Video) ((FeedItem) item).getItem();
            } else {
                v = (Video) item;
            }

            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            viewHolder.titleText.setText(v.getVideoTitle());
            viewHolder.timeText.setText(CommonUtils.formatDuration(v.getDuration()));
            viewHolder.timeText.setVisibility(View.VISIBLE);
            // Shown again because the holder may have been used for an album row that hid it.
            viewHolder.menuButton.setVisibility(View.VISIBLE);
            viewHolder.dateText.setText(CommonUtils.formatTimestamp(v.getDate(), false));

            // Joins the parts that are non-zero: for example, 0 views and 3 comments gives only
            // the comments text, and views plus comments are joined with ", ".
            String subtitle = "";
            if (v.getViews() > 0) subtitle += v.getViewsText();
            if (v.getCommentsCount() > 0) {
                if (subtitle.length() > 0) subtitle += ", ";
                subtitle += commentsFormatter.format(v.getCommentsCount());
            }
            // Hidden when both counts are zero, so the row does not keep an empty line.
            if (subtitle.length() > 0) {
                viewHolder.subtitleText.setText(subtitle);
                viewHolder.subtitleText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subtitleText.setVisibility(View.GONE);
            }

            final String imageUrl = v.getBestPhoto();

            // Try the offline cache first, fall back to the network on failure
            if (imageUrl != null && imageUrl.length() > 0) {
                RequestCreator cr = Picasso.get().load(imageUrl);
                cr.networkPolicy(NetworkPolicy.OFFLINE);
                cr.into(viewHolder.thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // The cache lookup missed, so load again with the default policy, which
                        // allows the network.
                        Picasso.get().load(imageUrl).into(viewHolder.thumbnail);
                    }
                });
            }

            // Shown when privacy data exists and its level is below 4.
            if (v.getPrivacyView() != null && v.getPrivacyView().getLevel() < 4) {
                viewHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lockIcon.setVisibility(View.GONE);
            }

            // Compared case-insensitively, and an unmatched platform hides the source icon left
            // over from a previous row.
            if (v.getPlatform().equalsIgnoreCase("youtube")) {
                viewHolder.sourceIcon.setVisibility(View.VISIBLE);
                viewHolder.sourceIcon.setImageResource(R.drawable.ic_youtube_logo_2015);
            } else if (v.getPlatform().equalsIgnoreCase("vimeo")) {
                viewHolder.sourceIcon.setVisibility(View.VISIBLE);
                viewHolder.sourceIcon.setImageResource(R.drawable.ic_vimeo_logo);
            } else {
                viewHolder.sourceIcon.setVisibility(View.GONE);
            }

        } else if (item instanceof Album) {
            Album a = (Album) item;
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            viewHolder.titleText.setText(a.getAlbumTitle());
            // Albums have no duration, so the time label is hidden.
            viewHolder.timeText.setVisibility(View.GONE);
            viewHolder.dateText.setText(String.format(context.getString(R.string.updated_x),
                    CommonUtils.formatTimestamp(a.getUpdatedTime(), false)));
            // Fills the album's video count into the `videos_count` format string.
            viewHolder.subtitleText.setText(String.format(context.getString(R.string.videos_count), a.getCount()));

            final String imageUrl = a.getPhoto320();
            if (imageUrl != null && imageUrl.length() > 0) {
                RequestCreator cr = Picasso.get().load(imageUrl);
                cr.networkPolicy(NetworkPolicy.OFFLINE);
                cr.into(viewHolder.thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(imageUrl).into(viewHolder.thumbnail);
                    }
                });
            } else {
                // Clears a thumbnail the reused holder may still show from its previous row.
                viewHolder.thumbnail.setImageBitmap(null);
            }

            // Album actions are only available to the owner or to editors and above
            if (ownerId != AccountManager.getCurrentUser().getId() && adminLevel < 2) {
                // Hidden only; nothing in this branch shows it again, because video binding does
                // that.
                viewHolder.menuButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the album id handed to the add-to-album dialog from the video menu.
     */
    public void setAlbumId(long id) {
        this.albumId = id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the video row layout and type 0 the header layout; any other value is a
        // programming error.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.video_item, parent, false);
            return new VideoViewHolder(itemView);
        } else if (viewType == 0) {
            View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " make sure your using types correctly");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses the position as the id, so ids shift whenever rows are inserted, removed or filtered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public Attachment getItem(int position) {
        return items.get(position);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty filter restores every item; otherwise titles are matched as case-insensitive
     * substrings, so "Cat" matches "my cats".
     */
    public void filter(String filter) {
        if (filter == null || filter.length() == 0) {
            items.clear();
            items.addAll(allItems);
            notifyDataSetChanged();
            return;
        }

        items.clear();

        // Only videos and albums are tested, so feed entries and labels drop out while any filter
        // text is set.
        for (Attachment item : allItems) {
            if (item instanceof Video) {
                Video v = (Video) item;
                if (v.getVideoTitle().toLowerCase().contains(filter.toLowerCase())) {
                    items.add(v);
                }
            } else if (item instanceof Album) {
                Album a = (Album) item;
                if (a.getAlbumTitle().toLowerCase().contains(filter.toLowerCase())) {
                    items.add(a);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Updates both lists without notifying the RecyclerView, so the caller must send the matching
     * notification.
     */
    public void removeItem(Attachment item) {
        items.remove(item);
        allItems.remove(item);
    }

    /**
     * Opens the wrapper screen with fragment id 38, passing the video and owner ids plus the
     * current admin level.
     */
    public void openVideo(Video v) {
        Intent i = new Intent(context, WrapperActivity.class);
        i.putExtra("fragment_id", 38);
        i.putExtra("video_id", v.getId());
        i.putExtra("owner_id", v.getOwnerId());
        i.putExtra("admin_level", adminLevel);
        context.startActivity(i);
    }

    /**
     * Opens the wrapper screen with fragment id 37 for a single album, passing its owner, id and
     * title.
     */
    public void openAlbum(Album a) {
        Intent i = new Intent(context, WrapperActivity.class);
        i.putExtra("fragment_id", 37);
        i.putExtra("only_album", true);
        i.putExtra("owner_id", a.getOwnerId());
        i.putExtra("album_id", a.getId());
        i.putExtra("album_title", a.getAlbumTitle());
        context.startActivity(i);
    }

    /**
     * Menu with edit and delete for an album; `position` is captured when the menu opens and used
     * to remove and restore the row.
     */
    public void showAlbumMenu(final Album a, final View v, final int position) {
        PopupMenu pMenu = new PopupMenu(context, v);
        pMenu.inflate(R.menu.video_album_popup);

        pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit:
                        Intent i = new Intent(context, WrapperActivity.class);
                        i.putExtra("fragment_id", 39);
                        i.putExtra("album", a);
                        // Group owners are stored as negative ids, so ownerId -123 is sent as
                        // group_id 123.
                        if (ownerId < 0) {
                            i.putExtra("group_id", -ownerId);
                        }
                        // A `BaseActivity` is started for a result with request code 2324 so the
                        // caller can react after editing; any other context gets a plain start
                        // with no result.
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).startActivityForResult(i, 2324);
                        } else {
                            context.startActivity(i);
                        }
                        return true;
                    case R.id.delete:
                        DialogUtils.showConfirmDialog(context, context.getString(R.string.are_you_sure),
                                context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        RequestParams params = new RequestParams();
                                        params.put("album_id", a.getId());
                                        // The group id is added only for group-owned albums, in
                                        // the same way as for edit.
                                        if (ownerId < 0) {
                                            params.put("group_id", -ownerId);
                                        }
                                        // Remove optimistically, restore the album if the request fails
                                        VkApi.videoApi().deleteAlbum(params).enqueue(new ApiCallback2() {
                                            @Override
                                            public void onStart() {
                                                // Removed only from `items`, so a failed request can
                                                // put it back, while `allItems` is changed only
                                                // after the server confirms.
                                                items.remove(a);
                                                notifyItemRemoved(position);
                                                if (listener != null) {
                                                    listener.onRefresh();
                                                }
                                            }

                                            @Override
                                            public void onResult(ApiResponse response) {
                                                // A response that does not report success puts the
                                                // album back at its old position.
                                                if (!OperationResult.fromHolder(response).isSuccess()) {
                                                    items.add(position, a);
                                                    notifyItemInserted(position);
                                                    if (listener != null) {
                                                        listener.onRefresh();
                                                    }
                                                } else {
                                                    // The server confirmed, so the snapshot drops the
                                                    // album too and later filtering cannot bring it
                                                    // back.
                                                    allItems.remove(a);
                                                }
                                            }

                                            @Override
                                            public void onNetworkFailure(CaptchaDialog dialog) {
                                                // Network failure restores the row exactly like an
                                                // unsuccessful response.
                                                items.add(position, a);
                                                notifyItemInserted(position);
                                                if (listener != null) {
                                                    listener.onRefresh();
                                                }
                                            }

                                            @Override
                                            public void onApiFailure(ApiError error) {
                                                items.add(position, a);
                                                notifyItemInserted(position);
                                                if (listener != null) {
                                                    listener.onRefresh();
                                                }
                                            }
                                        });
                                    }
                                });
                        return true;
                    default:
                        return false;
                }
            }
        });

        pMenu.show();
    }

    /**
     * Builds the video popup, hiding actions that the video's flags or the user's role do not
     * allow, then handles the chosen action.
     */
    public void showVideoMenu(final Video video, final View v, int pos) {
        final int position = pos;
        PopupMenu pMenu = new PopupMenu(context, v);
        pMenu.inflate(R.menu.video_popup);

        // The link action is hidden when privacy data exists and its level is 0.
        if (video.getPrivacyView() != null && video.getPrivacyView().getLevel() == 0) {
            pMenu.getMenu().findItem(R.id.link).setVisible(false);
        }

        if (!video.canEdit()) {
            pMenu.getMenu().findItem(R.id.edit).setVisible(false);
        }

        if (!video.canAdd()) {
            pMenu.getMenu().findItem(R.id.add).setVisible(false);
        }

        // Delete stays visible only when the list belongs to the current user or the admin level
        // is at least 3.
        if (ownerId != AccountManager.getCurrentUser().getId() && adminLevel < 3) {
            pMenu.getMenu().findItem(R.id.delete).setVisible(false);
        }

        if (inBookmarks) {
            pMenu.getMenu().findItem(R.id.remove_from_bookmarks).setVisible(true);
        }

        pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.watch:
                        // Starts the player directly with the whole video object.
                        Intent i = new Intent(context, VideoPlayerActivity.class);
                        i.putExtra("video", video);
                        context.startActivity(i);
                        return true;
                    case R.id.add_to_album:
                        VideoActions v = new VideoActions();
                        // The dialog is given the list owner, the current album id and whether the
                        // admin level is exactly 3.
                        v.showAlbumDialog(context, ownerId, albumId, video, adminLevel == 3, new VideoActions.AlbumToggleCallback() {
                            @Override
                            public void onToggled(boolean removed) {
                                // When the video was taken out of an album, its row leaves both
                                // lists as well.
                                if (removed) {
                                    removeItem(video);
                                    notifyItemRemoved(position);
                                }
                            }

                            @Override
                            public void onError() {
                                items.add(position, video);
                                notifyItemInserted(position);
                            }
                        });
                        return true;
                    case R.id.add:
                        VideoActions d = new VideoActions();
                        d.showAddVideoDialog(context, video);
                        return true;
                    case R.id.edit:
                        // A `BaseActivity` is started for a result with request code 2323; other
                        // contexts get a plain start.
                        i = new Intent(context, WrapperActivity.class);
                        i.putExtra("fragment_id", 42);
                        i.putExtra("video", video);
                        i.putExtra("owner_id", ownerId);

                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).startActivityForResult(i, 2323);
                        } else {
                            context.startActivity(i);
                        }
                        return true;
                    case R.id.delete:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.are_you_sure);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Sends the video's own owner and id, with the list owner as the
                                // target.
                                RequestParams params = new RequestParams();
                                params.put("video_id", video.getId());
                                params.put("owner_id", video.getOwnerId());
                                params.put("target_id", ownerId);

                                // Remove optimistically, restore the video if the request fails
                                VkApi.videoApi().delete(params)
                                        .enqueue(new ApiCallback2() {
                                            @Override
                                            public void onStart() {
                                                // Removes from both lists before the response
                                                // arrives, unlike album delete, which removes only
                                                // from `items` at this point.
                                                removeItem(video);
                                                notifyItemRemoved(position);
                                                if (listener != null) {
                                                    listener.onRefresh();
                                                }
                                            }

                                            @Override
                                            public void onResult(ApiResponse response) {
                                                // On an unsuccessful response the video goes back
                                                // into `items` at its old position.
                                                if (!OperationResult.fromHolder(response).isSuccess()) {
                                                    items.add(position, video);
                                                    notifyItemInserted(position);
                                                    if (listener != null) {
                                                        listener.onRefresh();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onNetworkFailure(CaptchaDialog dialog) {
                                                items.add(position, video);
                                                notifyItemInserted(position);
                                                if (listener != null) {
                                                    listener.onRefresh();
                                                }
                                            }

                                            @Override
                                            public void onApiFailure(ApiError error) {
                                                items.add(position, video);
                                                notifyItemInserted(position);
                                                if (listener != null) {
                                                    listener.onRefresh();
                                                }
                                            }
                                        });
                            }
                        });
                        builder.show();
                        return true;
                    case R.id.link:
                        // Joins the owner id and the video id with an underscore, so owner -5 and
                        // id 42 end in "video-5_42", and shows that link as a QR code.
                        String url = "https://vk.com/video" + String.valueOf(video.getOwnerId()) + "_" + String.valueOf(video.getId());
                        QrCodeDialog.show(context, url);
                        return true;
                    case R.id.share:
                        ShareDialogFragment.showShareSheet(context, video, new ShareDialogFragment.ShareListener() {
                            @Override
                            public void onShare(ShareDialogFragment t) {
                                // The shared text is the site address followed by the video's
                                // `getTitle()` value.
                                t.shareText("https://vk.com/" + video.getTitle());
                            }
                        });
                        return true;
                    case R.id.claim:
                        // Opens a report dialog for this video, identified by its owner id and
                        // video id.
                        ReportDialog report = new ReportDialog(context, 3,
                                video.getOwnerId(), video.getId());
                        report.show();
                        return true;
                    case R.id.remove_from_bookmarks:
                        new DialogUtils();
                        DialogUtils.showConfirmDialog(context, context.getString(R.string.are_you_sure),
                                context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        VideoActions a = new VideoActions();
                                        // Toggles the like state of this video after the user
                                        // confirms.
                                        a.toggleLike(video, position, new VideoActions.LikeStateCallback() {
                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onLikeChanged(Video video, int position, boolean isLiked) {
                                                // Only a change to "not liked" removes the row, from
                                                // both lists, at the position the callback reports.
                                                if (!isLiked) {
                                                    items.remove(video);
                                                    allItems.remove(video);
                                                    notifyItemRemoved(position);
                                                }
                                            }
                                        });
                                    }
                                });
                        return true;
                    default:
                        return false;
                }

            }
        });
        pMenu.show();

    }
}
