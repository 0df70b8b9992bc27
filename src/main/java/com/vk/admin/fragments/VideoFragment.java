/*
 * Shows one video with its owner, preview, stats, like button, avatars of users who liked it and a
 * comment list, on top of the shared comment-list fragment base. setupViews reads the ids from the
 * arguments, builds the header and load-more views and calls loadVideo, which takes the video from
 * ItemCache or fetches it through VkApi and then calls hideGoBackView to fill the header and
 * attach the comment adapter. The loaded PostLikesItem in the video field is the state every later
 * step reads, so menu actions, liking and comment paging have effect only after it is set. Liking
 * runs through reattachPendingListeners, which updates the count optimistically and rolls back on
 * failure.
 */
package com.vk.admin.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.VideoPlayerActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.CommentAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.methods.CommentApi;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Likes;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.ads.details.PostLikesItem;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.base.CommentListFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.QrCodeDialog;
import com.vk.admin.utils.ReportDialog;
import com.vk.admin.utils.VideoActions;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.CounterImageButton;
import com.vk.admin.views.MyTextView;

public class VideoFragment extends CommentListFragment {

    /**
     * Video id from the arguments, sent as video_id or item_id and part of getUniqueId.
     */
    private long videoId;
    /**
     * Owner of the video; stays 0 only until setupViews, which replaces 0 with the current user's
     * id.
     */
    private long ownerId = 0;
    /**
     * Admin level passed by the caller; a value of 3 alone lets canBanUsers return true.
     */
    private int adminLevel = 0;
    /**
     * Token from the arguments, added to the video fetch and comment-creation parameters; empty
     * string when absent.
     */
    private String token = "";

    private View headerView;
    private View loadMoreView;
    private ViewGroup addMoreContainer;
    private ViewGroup ownerLayout;
    private ViewGroup videoLayout;
    private ImageView imageView;
    private ImageView sourceView, avatarView;
    private TextView durationView;
    private TextView viewsCountView;
    private TextView descriptionView;
    private TextView titleView;
    private TextView ownerNameView;
    private TextView subtitleView;

    private ViewGroup likesAvatarsLayout;
    private CounterImageButton likesButton, repostButton;

    /**
     * Loaded video bundle holding the item, liked users, comments, owner and group; null until
     * loadVideo succeeds or the cache supplies it, and most methods check it first.
     */
    private PostLikesItem video;

    @Override
    protected void setupViews(View view, LayoutInflater inflater, Bundle savedInstanceState) {

        // Arguments carry the ids; when ItemCache already holds an entry under this video's unique
        // id, that entry is reused and loadVideo will skip the network call.
        if (getArguments() != null) {
            videoId = getArguments().getLong("video_id");
            ownerId = getArguments().getLong("owner_id");
            adminLevel = getArguments().getInt("admin_level", 0);
            token = getArguments().getString("token", "");
            String uniqueId = getUniqueId();
            if (ItemCache.getInstance().getItemCache().containsKey(uniqueId)) {
                video = (PostLikesItem) ItemCache.getInstance().getItemCache().get(uniqueId);
            }
        }
        // A missing or zero owner id means the current user's own video.
        if (ownerId == 0) ownerId = AccountManager.getCurrentUser().getId();

        toolbar.setTitle(getString(R.string.video));
        inflateToolbarMenu(R.menu.video);

        // The header is inflated without a parent because hideGoBackView later decides whether it
        // goes into mainContainer or becomes the adapter header.
        headerView = inflater.inflate(R.layout.fragment_video_header, null, false);

        addMoreContainer = (ViewGroup) headerView.findViewById(R.id.add_more_container);

        ownerLayout = (ViewGroup) headerView.findViewById(R.id.owner_layout);
        avatarView = (ImageView) headerView.findViewById(R.id.avatar);
        viewsCountView = (MyTextView) headerView.findViewById(R.id.views_count);
        subtitleView = (TextView) headerView.findViewById(R.id.subtitle);
        descriptionView = (MyTextView) headerView.findViewById(R.id.description);
        titleView = (MyTextView) headerView.findViewById(R.id.title);
        durationView = (TextView) headerView.findViewById(R.id.duration);
        ownerNameView = (MyTextView) headerView.findViewById(R.id.owner_name);
        ownerNameView.setTextColor(ThemeColors.getColorPrimary());

        imageView = (ImageView) headerView.findViewById(R.id.image_view);
        sourceView = (ImageView) headerView.findViewById(R.id.source);

        videoLayout = (ViewGroup) headerView.findViewById(R.id.video_layout);

        likesButton = (CounterImageButton) headerView.findViewById(R.id.likes_button);
        repostButton = (CounterImageButton) headerView.findViewById(R.id.repost_button);
        likesAvatarsLayout = (ViewGroup) headerView.findViewById(R.id.likes_avatars_layout);

        loadMoreView = inflater.inflate(R.layout.load_more_view, null, false);
        // The load-more button and its progress bar are fields of the base class; clicking loads
        // the user's configured number of comments and scrolls to the end.
        moreButton = (AppCompatButton) loadMoreView.findViewById(R.id.add_more_comments_button);
        loadingBar = (ProgressBar) loadMoreView.findViewById(R.id.progressBar);

        CommonUtils.styleButton(moreButton, 0);
        moreButton.setOnClickListener(view1 -> reloadComments(AppSettings.getCommentsCountToLoad(), true));

        // Runs before the click listener below is used, but the listener reads video only when
        // clicked, so a click before loading finishes has no loaded item to pass.
        loadVideo(false);
        videoLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra("video", video.getItem());
            startActivity(intent);
        });

        // On large landscape screens the video area is sized from mainContainer's width, otherwise
        // from the whole root view's width.
        if (CommonUtils.isLargeScreen() && CommonUtils.isLandscape()) {
            if (mainContainer != null) {
                mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {

                            // Each listener removes itself on its first layout pass, so the sizing
                            // runs once; the newer removal method is used above JELLY_BEAN and the
                            // older name otherwise.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                mainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            // Width and height come from the pair scaleDimensions returns for a
                            // 16:9 ratio at the measured width, first as width and second as
                            // height.
                            Pair<Integer, Integer> sizes = CommonUtils.scaleDimensions(
                                16, 9, mainContainer.getMeasuredWidth(), 0, true
                            );
                            videoLayout.getLayoutParams().height = sizes.second;
                            videoLayout.getLayoutParams().width = sizes.first;
                        }
                    }
                );
            }
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        Pair<Integer, Integer> sizes = CommonUtils.scaleDimensions(
                            16, 9, view.getMeasuredWidth(), 0, true
                        );
                        videoLayout.getLayoutParams().height = sizes.second;
                        videoLayout.getLayoutParams().width = sizes.first;
                    }
                }
            );
        }

        // The repost button shows no counter text; it stays hidden until hideGoBackView finds the
        // video is not private.
        repostButton.setText(null);
        repostButton.setOnClickListener(v -> {
            // Opens the share sheet for the video item, with share text built from the item's
            // title.
            ShareDialogFragment.showShareSheet(getActivity(), video.getItem(),
                callback -> callback.shareText("https://vk.com/" + video.getItem().getTitle())
            );
        });
        // Tapping the avatar strip opens WrapperActivity with fragment id 2 and the owner, video
        // id and type "video" as extras.
        likesAvatarsLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WrapperActivity.class);
            intent.putExtra("fragment_id", 2);
            intent.putExtra("owner_id", ownerId);
            intent.putExtra("item_id", videoId);
            intent.putExtra("type", "video");
            startActivity(intent);
        });

        // Comments here are always posted as the current user, with stickers allowed.
        commentBar.setCanChooseSender(false);
        commentBar.setStickersEnabled(true);
    }

    /**
     * Redraws the liked-users strip from video's liked list, drawing only the first five; with
     * eight liked users, indexes 0 to 4 get avatars and the loop breaks at 5.
     */
    private void showGoBackView() {

        likesAvatarsLayout.removeAllViews();
        if (video.getLikedUsers().getItems().size() > 0) {
            for (int i = 0; i < video.getLikedUsers().getItems().size(); i++) {
                if (i == 5) break;
                addAvatar((UserProfile) video.getLikedUsers().getItems().get(i));
            }
        }
    }

    /**
     * Toggles the current user's like on the video. mLiked and mLikesCount are captured at click
     * time; onStart applies the flip at once and both failure paths restore the captured values.
     * Example: liked with 10 likes, onStart shows 9, unhighlights the button and removes the
     * user's avatar; a failure puts back 10, the highlight and the avatar.
     */
    private void reattachPendingListeners() {

        // A click before the video has loaded does nothing.
        if (video == null) return;

        boolean mLiked = video.getItem().isLiked();
        int mLikesCount = video.getItem().getLikesCount();
        // A callback handed to a running request sees the state that request already toggled, so
        // the state the server confirms is the current one.
        boolean resultLiked = VkApi.getRequest(getUniqueId() + "_likes") != null ? mLiked : !mLiked;
        RequestParams params = new RequestParams();
        params.put("type", "video");
        params.put("owner_id", video.getItem().getOwnerId());
        params.put("item_id", video.getItem().getId());
        final ApiCallback2 callback = new ApiCallback2() {

            @Override
            public void onResult(ApiResponse response) {
                Likes likes = Likes.fromHolder(response);
                // A negative like count from the response is ignored, leaving the optimistic
                // values from onStart in place.
                if (likes.getLikes() >= 0) {
                    video.getItem().setLikesCount(likes.getLikes());
                    video.getItem().setLiked(resultLiked);
                    try {
                        likesButton.setHighlighted(resultLiked);
                        likesButton.setText(String.valueOf(video.getItem().getLikesCount()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStart() {

                video.getItem().setLikesCount(mLiked ? (mLikesCount - 1) : mLikesCount + 1);
                video.getItem().setLiked(!mLiked);
                if (mLiked) {
                    showCommentQueue();
                } else {
                    restorePendingSends();
                }
                try {
                    likesButton.setHighlighted(!mLiked);
                    likesButton.setText(String.valueOf(video.getItem().getLikesCount()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {
                video.getItem().setLikesCount(mLikesCount);
                video.getItem().setLiked(mLiked);
                if (mLiked) {
                    restorePendingSends();
                } else {
                    showCommentQueue();
                }
                try {
                    likesButton.setHighlighted(mLiked);
                    likesButton.setText(String.valueOf(mLikesCount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
                video.getItem().setLikesCount(mLikesCount);
                video.getItem().setLiked(mLiked);
                if (mLiked) {
                    restorePendingSends();
                } else {
                    showCommentQueue();
                }
                try {
                    likesButton.setHighlighted(mLiked);
                    likesButton.setText(String.valueOf(mLikesCount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The request is keyed per video, so while one toggle is running a second click only moves
        // the callback onto it instead of sending another add or delete.
        String likesId = getUniqueId() + "_likes";
        if (VkApi.getRequest(likesId) != null) {
            VkApi.getRequest(likesId).setCallback(callback);
        } else {
            (mLiked ? VkApi.likesApi().delete(params)
                : VkApi.likesApi().add(params)).enqueue(likesId, callback);
        }
    }

    /**
     * Adds the current user to the liked list and redraws the avatar strip; used when a like is
     * shown as applied.
     */
    private void restorePendingSends() {
        if (video == null) return;
        video.getLikedUsers().getItems().add(AccountManager.getCurrentUser());
        showGoBackView();
    }

    /**
     * Removes the current user from the liked list by id and redraws the strip. The loop stops
     * right after the removal because continuing a for-each over a list just modified would throw.
     */
    private void showCommentQueue() {
        if (video == null) return;
        for (Attachment a : video.getLikedUsers().getItems()) {
            if (((UserProfile) a).getId() == AccountManager.getCurrentUser().getId()) {
                video.getLikedUsers().getItems().remove(a);
                showGoBackView();
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Menu actions need the loaded item; before loading they all fall through to the base
        // class.
        if (video != null) {
            if (id == R.id.add) {
                new VideoActions().showAddVideoDialog(getActivity(), video.getItem());
                return true;
            } else if (id == R.id.claim) {
                // Opens ReportDialog with type 3 and the video's owner and id.
                new ReportDialog(getActivity(), 3, video.getItem().getOwnerId(),
                    video.getItem().getId()
                ).show();
                return true;
            } else if (id == R.id.link) {
                // Builds the video link from owner id and video id and shows it as a QR code.
                String url = "https://vk.com/video" + video.getItem().getOwnerId() + "_" +
                    video.getItem().getId();
                QrCodeDialog.show(getActivity(), url);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean canBanUsers() {
        // Checks run in order and the first match wins: an admin level of 3, the current user's
        // own video, an editable item, then a group admin level of at least 1; with no loaded
        // video or no group the answer is false.
        if (adminLevel == 3) return true;
        if (ownerId == AccountManager.getCurrentUser().getId()) return true;
        if (video != null && video.getItem().canEdit()) return true;
        if (video == null || video.getGroup() == null) {
            return false;
        } else {
            return video.getGroup().getAdminLevel() >= 1;
        }
    }

    @Override
    protected long getOwnerId() {
        return ownerId;
    }

    @Override
    public String getCreateMethod() {
        // The comment-creation method name is the video comment prefix followed by createComment.
        return getApiMethod() + "createComment";
    }

    @Override
    public RequestParams createRequestParams() {
        // Parameters sent when creating a comment: owner, video id and token.
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("video_id", videoId);
        params.put("token", token);
        return params;
    }

    @Override
    public String getApiMethod() {
        return CommentApi.videoPrefix;
    }

    @Override
    public String getUniqueId() {
        // Key shared by ItemCache, the video fetch request and, with a "_likes" suffix, the like
        // request; for example owner 5 and video 7 give "video_5_7".
        return "video_" + ownerId + "_" + videoId;
    }

    @Override
    public CommentList getCommentList() {
        // Null until the video is loaded.
        if (video != null) {
            return video.getComments();
        }
        return null;
    }

    /**
     * Fetches the video unless one is already held; pass true to force a new fetch. Without a
     * fetch the held video is rendered at once.
     */
    private void loadVideo(boolean reload) {

        if (video == null || reload) {

            final ApiCallback2 callback = new ApiCallback2() {

                // On success the response becomes the video, the header is filled, the first 5
                // comments are shown and the list fades in; any exception while doing so is only
                // printed.
                @Override
                public void onResult(ApiResponse response) {
                    try {
                        video = PostLikesItem.fromHolder(response);
                        String uniqueId = getUniqueId();
                        if (ItemCache.getInstance().getItemCache().containsKey(uniqueId)) {
                            ItemCache.getInstance().getItemCache().remove(uniqueId);
                        } else {
                            ItemCache.getInstance().getItemCache().put(uniqueId, video);
                        }
                        hideGoBackView();
                        reloadComments(5, false);

                        progressBar.setVisibility(View.GONE);
                        ViewAnimations.fadeTo(recyclerView, 1);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                    ViewAnimations.fadeTo(recyclerView, 0);
                    ViewAnimations.fadeTo(emptyStateLayout, 0);
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {
                    progressBar.setVisibility(View.GONE);
                    ViewAnimations.fadeTo(emptyStateLayout, 1);
                }

                @Override
                public void onApiFailure(ApiError error) {
                    progressBar.setVisibility(View.GONE);
                    ViewAnimations.fadeTo(emptyStateLayout, 1);
                }
            };

            String method = getUniqueId();
            // A request already running under this key, such as one started before the fragment
            // was recreated, gets the new callback instead of a duplicate fetch, and the progress
            // bar is shown because onStart will not run again.
            if (VkApi.getRequest(method) == null) {
                RequestParams params = new RequestParams();
                params.put("owner_id", ownerId);
                params.put("item_id", videoId);
                params.put("token", token);
                VkApi.executeApi().getVideo(params).enqueue(method, callback);
            } else {
                VkApi.getRequest(method).setCallback(callback);
                progressBar.setVisibility(View.VISIBLE);
            }

        } else {
            hideGoBackView();
        }
    }

    /**
     * Fills the header from the loaded video and attaches the comment adapter; requires video to
     * be non-null and runs again on each load.
     */
    private void hideGoBackView() {

        // A response without an item disables commenting and shows the empty state instead of the
        // header.
        if (video.getItem() == null) {
            setCommentsEnabled(false);
            ViewAnimations.fadeTo(emptyStateLayout, 1);
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Prefer the large preview, fall back to the regular one
        String preview = video.getItem().getPhoto604();
        if (preview == null || preview.length() == 0) {
            preview = video.getItem().getPhoto320();
        }
        // With both previews empty the image view keeps whatever the layout gives it.
        if (preview != null && preview.length() > 0) {
            Picasso.get().load(preview).into(imageView);
        }

        if (!video.getItem().isPrivate()) {
            repostButton.setVisibility(View.VISIBLE);
        }

        // The owner may be a user or a group; each shows its name and a circle-cropped avatar, and
        // any other type leaves both views unset.
        if (video.getUser() instanceof UserProfile) {
            ownerNameView.setText(((UserProfile) video.getUser()).getFullName());
            RequestCreator requestCreator = Picasso.get().load(((UserProfile) video.getUser()).getPhotoMedium());
            requestCreator.transform(new CircleTransform());
            requestCreator.into(avatarView);
        } else if (video.getUser() instanceof Group) {
            ownerNameView.setText(((Group) video.getUser()).getName());
            RequestCreator requestCreator = Picasso.get().load(((Group) video.getUser()).getPhoto());
            requestCreator.transform(new CircleTransform());
            requestCreator.into(avatarView);
        }

        // An empty description hides its view rather than leaving a blank line.
        if (video.getItem().getDescription().length() > 0) {
            descriptionView.setText(video.getItem().getDescription());
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        subtitleView.setText(CommonUtils.formatDate(video.getItem().getDate(), true));
        viewsCountView.setText(video.getItem().getViewsText());
        durationView.setText(CommonUtils.formatDuration(video.getItem().getDuration()));
        titleView.setText(video.getItem().getVideoTitle());

        // A new adapter is built over the video's comment items each time, so the list always
        // reflects the current video object.
        adapter = new CommentAdapter(getActivity(), video.getComments().getItems(),
            CommentListFragment.computeCommentWidth(getActivity()), getItemType(), ownerId);
        recyclerView.setAdapter(adapter);
        attachAdapter(adapter);

        // On large landscape screens the header sits beside the list
        if (CommonUtils.isLargeScreen() && CommonUtils.isLandscape()) {
            mainContainer.addView(headerView);
            adapter.setHeaderView(loadMoreView);
        } else {
            addMoreContainer.addView(loadMoreView);
            adapter.setHeaderView(headerView);
        }

        // Commenting follows the item's canComment flag, and the more button mode comes from the
        // comment list using getCommentsTotal.
        setCommentsEnabled(video.getItem().canComment());
        setMoreButtonMode(video.getComments().getMoreButtonMode(getCommentsTotal()));
        if (video.getGroup() != null) {
            commentBar.setGroup(video.getGroup());
        }

        ownerLayout.setOnClickListener(v -> CommonUtils.openPeer(getActivity(), video.getUser()));

        likesButton.setText(String.valueOf(video.getItem().getLikesCount()));
        likesButton.setHighlighted(video.getItem().isLiked());
        // The like button toggles through reattachPendingListeners, and the avatar strip is drawn
        // from the current liked list.
        likesButton.setOnClickListener(v -> reattachPendingListeners());
        showGoBackView();

        // Only YouTube and Vimeo get a source badge; any other platform leaves the badge as the
        // layout defines it.
        if (video.getItem().getPlatform().equalsIgnoreCase("youtube")) {
            sourceView.setVisibility(View.VISIBLE);
            sourceView.setImageResource(R.drawable.ic_youtube_logo_2015);
        } else if (video.getItem().getPlatform().equalsIgnoreCase("vimeo")) {
            sourceView.setVisibility(View.VISIBLE);
            sourceView.setImageResource(R.drawable.ic_vimeo_logo);
        }
    }

    @Override
    public boolean canDeleteAt(int pos) {
        // Every comment position is reported as deletable.
        return true;
    }

    @Override
    public int getCommentsTotal() {
        return 1;
    }

    @Override
    public int getHeaderOffset() {
        return 0;
    }

    @Override
    public int getSortMode() {
        // The current user's own video yields 3; otherwise the group's admin level, or 0 when no
        // group is known.
        if (ownerId == AccountManager.getCurrentUser().getId()) {
            return 3;
        } else {
            return video != null && video.getGroup() != null ? video.getGroup().getAdminLevel() : 0;
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    @Override
    protected String getItemType() {
        return "video_comment";
    }

    @Override
    protected int getMaxAttachments() {
        return 2;
    }

    /**
     * Loads up to count comments from the video's comment list into the list; requires a loaded
     * video.
     */
    @Override
    public void reloadComments(int count, boolean scrollToEnd) {

        // When a specific comment must be selected, the count is raised to 1000 so a large batch
        // is loaded in one pass.
        if (getCommentIdToSelect() != 0) {
            count = 1000;
        }

        // loadInto reports a result code that sets the more button mode and is passed on to the
        // base class.
        int added = video.getComments().loadInto(
            recyclerView, count, getCommentsTotal(), scrollToEnd
        );

        AdminLog.logInfo("Comments addition result: " + String.valueOf(added));
        setMoreButtonMode(added);

        // A result of 4 triggers a network fetch of comments for this owner and video.
        if (added == 4) {
            RequestParams params = new RequestParams();
            params.put("owner_id", ownerId);
            params.put("video_id", videoId);
            loadComments(params);
        }

        super.onCommentsUpdated(count, scrollToEnd, added);
    }

    @Override
    public boolean onCloseRequested() {
        // Dropping the cache entry on close makes the next opening of this video fetch it again.
        ItemCache.getInstance().getItemCache().remove(getUniqueId());
        return super.onCloseRequested();
    }

    /**
     * Adds one circle-cropped avatar to the liked-users strip, sized from CommonUtils.pxToDp(28)
     * with pxToDp(2) margins on the left and right.
     */
    private void addAvatar(UserProfile it) {
        ImageView imageView = new ImageView(getActivity());
        int size = CommonUtils.pxToDp(28.0F);
        int margin = CommonUtils.pxToDp(2.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(params);
        RequestCreator requestCreator = Picasso.get().load(it.getPhoto());
        requestCreator.transform(new CircleTransform());
        requestCreator.into(imageView);
        likesAvatarsLayout.addView(imageView);
    }

}
