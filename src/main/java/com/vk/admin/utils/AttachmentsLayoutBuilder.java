/*
 * Binds a post's attachments into reusable Android views: audio rows, document rows for
 * EmptyAttachment items, a collage of photos, videos, albums, market albums and stickers, a market
 * item card, a poll, and nested wall posts. Each bind method first reuses matching child views
 * already in the target container, then takes spare views from per-type pools or creates new ones,
 * and finally moves surplus views back into the pools. The collage column widths come from
 * setCollageSize, which the constructor calls, so a new width takes effect only after another
 * setCollageSize call. Images load through Picasso, trying the offline cache before the network,
 * and tapping an item starts an activity with an intent.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.AttachmentItem;
import com.vk.admin.model.Audio;
import com.vk.admin.attachment.EmptyAttachment;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;
import com.vk.admin.model.Sticker;
import com.vk.admin.model.Video;
import com.vk.admin.model.WallPost;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.views.AttachmentDocView;
import com.vk.admin.views.AudioView;
import com.vk.admin.views.CollageView;
import com.vk.admin.views.GoodItemView;
import com.vk.admin.views.PollView;
import com.vk.admin.views.WallItemContentView;

import java.io.File;
import java.util.ArrayList;

public class AttachmentsLayoutBuilder
{
    /**
     * Used both to create views and to start activities from the click handlers, so it must be
     * able to start activities.
     */
    private Context context;
    /**
     * Column widths in px, recomputed by setCollageSize; layoutCollageColumn returns them, and
     * bindCollage adds them up as the collage height.
     */
    private int firstColumnWidth;
    private int secondColumnWidth;
    private int thirdColumnWidth;
    /**
     * Width of the collage in px; bindCollage uses it as the default width limit when only one
     * item is shown.
     */
    private int collageSize;
    /**
     * Layout weight given to video, photo album and market album frames; it comes from the
     * constructor's scaleDimensions call.
     */
    private int thumbWeight;

    /**
     * Passed to the photo viewer as "allow_share_to_messages" when a collage photo is tapped; true
     * unless setShareToMessagesAllowed changes it.
     */
    private boolean shareToMessagesAllowed;

    /**
     * One params instance is assigned to every ImageView the collage creates, so each image fills
     * its frame.
     */
    LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * Fixed frame width in px for stickers; it is also the width limit for a single-item collage
     * that contains a sticker.
     */
    private static final int THUMB_WIDTH = CommonUtils.dpToPx(130);

    /**
     * Views detached by the bind methods are kept here and handed out again by the obtain methods.
     * The pools belong to the builder, not to any one container, so a view freed in one container
     * can be reused in another.
     */
    private ArrayList<AudioView> audioViewPool = new ArrayList<AudioView>();
    private ArrayList<AttachmentDocView> docViewPool = new ArrayList<AttachmentDocView>();
    private ArrayList<WallItemContentView> wallItemViewPool = new ArrayList<WallItemContentView>();

    /**
     * Sets the column widths from collageSize, turns sharing to messages on, and derives
     * thumbWeight.
     */
    public AttachmentsLayoutBuilder(Context context, int collageSize)
    {
        this.context = context;
        setCollageSize(collageSize);

        shareToMessagesAllowed = true;
        // Only the first value of the returned pair is kept, as thumbWeight; the second is read
        // but not used afterwards.
        Pair sizes = CommonUtils.scaleDimensions(160, 100, 0, CommonUtils.dpToPx(100), false);
        thumbWeight = (Integer) sizes.first;
        int thumbHeight = (Integer) sizes.second;
    }

    public void setCollageSize(int collageSize)
    {
        // The widths keep the ratios 180:120:60 of a 384 dp reference. For example, a width of 320
        // dp gives 180*320/384 = 150 dp, then 100 dp and 50 dp. Integer division runs before the
        // dp-to-px conversion.
        int widthInDp = CommonUtils.pxToDp(collageSize);
        firstColumnWidth = CommonUtils.dpToPx(180 * widthInDp / 384);
        secondColumnWidth = CommonUtils.dpToPx(120 * widthInDp / 384);
        thirdColumnWidth = CommonUtils.dpToPx(60 * widthInDp / 384);
        this.collageSize = collageSize;
    }

    public void applyDimFilter(CollageView collageView, AttachmentInfo attachmentInfo, boolean checkAge)
    {
        // Only the first child of the first collage frame is dimmed; other frames are left as they
        // are.
        FrameLayout frameLayout = collageView.getItemFrame(0);
        if(frameLayout != null && frameLayout.getChildCount() > 0)
        {
            View child = frameLayout.getChildAt(0);
            if(child instanceof ImageView)
            {
                // Adds a translucent black layer (alpha 0x30) over the image. The filter is
                // cleared in every other case because the ImageView is reused and would otherwise
                // keep the dim from an earlier selected item.
                if(checkAge && attachmentInfo != null && attachmentInfo.hasAttachments()) {
                    ((ImageView) child).setColorFilter(0x30000000, PorterDuff.Mode.SRC_ATOP);
                }
                else
                {
                    ((ImageView) child).setColorFilter(null);
                }
            }
        }
    }

    public void bindGoodItem(ViewGroup viewGroup, ItemList goodItemList)
    {
        // A null or empty list hides the container and leaves any existing card in it untouched.
        if(goodItemList == null || goodItemList.getItems().size() == 0)
        {
            viewGroup.setVisibility(View.GONE);
            return;
        }
        // Only the first item is shown, and its attachment is cast to MarketItem, so the list must
        // start with a market item.
        final MarketItem item = (MarketItem) ((AttachmentItem) goodItemList.getItems().get(0)).getAttachment();

        GoodItemView goodItemView;
        // The container's first child is reused and cast to GoodItemView, so the container must
        // hold only views this method added.
        if(viewGroup.getChildCount() == 0)
        {
            goodItemView = new GoodItemView(context, R.layout.good_item_grid_view_big);
            viewGroup.addView(goodItemView);
        }
        else
            goodItemView = (GoodItemView) viewGroup.getChildAt(0);
        goodItemView.setItem(item);
        // The listener is replaced on every bind so that it captures the item just set.
        goodItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WrapperActivity.class);
                intent.putExtra("fragment_id", 1);
                intent.putExtra("owner_id", item.getOwnerId());
                intent.putExtra("item_id", item.getId());
                context.startActivity(intent);
            }
        });
        viewGroup.setVisibility(View.VISIBLE);
    }

    public void setShareToMessagesAllowed(boolean shareToMessagesAllowed)
    {
        this.shareToMessagesAllowed = shareToMessagesAllowed;
    }

    /**
     * Binds without hiding sources and without actions.
     */
    public void bindWallItems(final ArrayList<WallPost> posts, ViewGroup viewGroup, boolean removeMainText, int collageSize)
    {
        bindWallItems(posts, viewGroup, removeMainText, collageSize, false);
    }

    /**
     * Binds without actions.
     */
    public void bindWallItems(final ArrayList<WallPost> posts, ViewGroup viewGroup, boolean removeMainText, int collageSize, boolean hideSource)
    {
        bindWallItems(posts, viewGroup, removeMainText, collageSize, hideSource, false);
    }

    /**
     * Binds one WallItemContentView per post, starting at container position 1, and sends wall
     * views past the post count back to the pool. With hideSource, each header opens the post on
     * its own via WrapperActivity.
     */
    public void bindWallItems(final ArrayList<WallPost> posts, ViewGroup viewGroup, boolean removeMainText, int collageSize, boolean hideSource, boolean showActions)
    {
        // When posts is null the limit stays 0, so every wall view at position 1 or later is
        // removed.
        int viewsLimit = 0;
        if(posts != null) {
            int size = posts.size();
            for (int i = 0; i < posts.size(); i++) {
                WallItemContentView wallItemContentView = obtainWallItemView(i, viewGroup, collageSize);
                // A view may come from an earlier bind or from the pool, so it is reset before the
                // new post is set.
                wallItemContentView.reset();
                wallItemContentView.setPost(posts.get(i), this, removeMainText);
                if(showActions) {
                    wallItemContentView.showActions();
                }

                if(hideSource) {
                    wallItemContentView.hideSource();
                    // The listener looks up posts by this index when clicked, so it reads whatever
                    // the list holds at click time.
                    final int finalI = i;
                    wallItemContentView.setHeaderClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WallPost post = posts.get(finalI);
                            Intent intent = new Intent(context, WrapperActivity.class);
                            intent.putExtra("fragment_id", 21);
                            intent.putExtra("item_id", post.getId());
                            intent.putExtra("owner_id", post.getOwnerId());
                            context.startActivity(intent);
                        }
                    });
                }
            }
            viewsLimit = size;
        }
        // Position 0 is never checked. Example: with 2 posts and children [header, w1, w2, w3], w3
        // sits at position 3, 3 > 2, so it goes to the pool and i steps back to check the shifted
        // child.
        for(int i = 1; i < viewGroup.getChildCount(); i++)
        {
            View child = viewGroup.getChildAt(i);
            if(child instanceof WallItemContentView)
            {
                if(i > viewsLimit) {
                    wallItemViewPool.add((WallItemContentView) child);
                    viewGroup.removeViewAt(i);
                    i--;
                }
            }
        }
    }

    /**
     * Counts WallItemContentView children in order and returns the one that has index + 1 wall
     * views before it. If none matches, it takes a pooled view or builds a new one and inserts it
     * at container position index + 1.
     */
    private WallItemContentView obtainWallItemView(int index, ViewGroup viewGroup, int width)
    {
        int usedViews = 0;
        for(int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View child = viewGroup.getChildAt(i);
            if(child instanceof WallItemContentView)
            {
                if(usedViews == index + 1)
                {
                    return (WallItemContentView) child;
                }
                usedViews++;
            }
        }
        WallItemContentView wallItemContentView;
        // Only a newly created view gets its collage width and reposted flag set; a pooled view
        // keeps the settings it had before.
        if(wallItemViewPool.size() > 0)
        {
            wallItemContentView = wallItemViewPool.get(0);
            wallItemViewPool.remove(wallItemContentView);
        }
        else
        {
            wallItemContentView = new WallItemContentView(context);
            wallItemContentView.setCollageViewWidth(width);
            wallItemContentView.setReposted(true);
        }
        viewGroup.addView(wallItemContentView, index + 1);
        return wallItemContentView;
    }

    /**
     * Binds with sharing enabled on document views.
     */
    public void bindAttachments(ViewGroup viewGroup, ItemList attachments)
    {
        bindAttachments(viewGroup, attachments, true);
    }

    /**
     * Binds Audio items to AudioView children and EmptyAttachment items to AttachmentDocView
     * children, each in order of its own type. The container is shown only when at least one such
     * view was bound.
     */
    public void bindAttachments(ViewGroup viewGroup, ItemList attachments, boolean sharingEnabled)
    {
        int usedViews = 0;
        int usedAudioViews = 0;
        int usedDocs = 0;
        if(attachments != null) {
            int size = attachments.getItems().size();
            for (int i = 0; i < size; i++) {
                AttachmentItem attachmentItem = (AttachmentItem) attachments.getItems().get(i);
                // Item types other than these two create no view and are not counted, so a list
                // made only of them hides the container.
                if (attachmentItem.getAttachment() instanceof Audio) {
                    AudioView audioView = obtainAudioView(usedAudioViews, viewGroup);
                    audioView.set((Audio) attachmentItem.getAttachment());
                    usedAudioViews++;
                    usedViews++;
                } else if (attachmentItem.getAttachment() instanceof EmptyAttachment) {
                    AttachmentDocView docView = obtainDocView(usedDocs, viewGroup);
                    docView.set(attachmentItem.getAttachment());
                    docView.setSharingEnabled(sharingEnabled);
                    usedDocs++;
                    usedViews++;
                }
            }
        }

        // Removes surplus views after binding. Views of each type past the count bound for that
        // type are removed, so a type with no items this time is removed entirely. i is
        // decremented after each removal so the next child is checked.
        int seenAudioViews = 0;
        int seenDocs = 0;
        for(int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View child = viewGroup.getChildAt(i);
            if(child instanceof AudioView && seenAudioViews++ >= usedAudioViews)
            {
                audioViewPool.add((AudioView) child);
                viewGroup.removeViewAt(i);
                i--;
            }
            else if(child instanceof AttachmentDocView && seenDocs++ >= usedDocs)
            {
                docViewPool.add((AttachmentDocView) child);
                viewGroup.removeViewAt(i);
                i--;
            }
        }
        if(usedViews == 0)
        {
            viewGroup.setVisibility(View.GONE);
        }
        else
            viewGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the AudioView that has index other AudioViews before it. If there is none, it takes
     * a pooled view or creates one and inserts it at container position index.
     */
    private AudioView obtainAudioView(int index, ViewGroup viewGroup)
    {
        int usedViews = 0;
        for(int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View child = viewGroup.getChildAt(i);
            if(child instanceof AudioView)
            {
                if(index == usedViews)
                {
                    return (AudioView) child;
                }
                usedViews++;
            }
        }
        AudioView audioView;
        if(audioViewPool.size() > 0)
        {
            audioView = audioViewPool.get(0);
            audioViewPool.remove(audioView);
        }
        else
        {
            audioView = new AudioView(context);
        }
        viewGroup.addView(audioView, index);
        return audioView;
    }

    /**
     * Returns the AttachmentDocView that has index other doc views before it. If there is none, it
     * takes a pooled or new view and appends it at the end of the container rather than at a
     * position.
     */
    private AttachmentDocView obtainDocView(int index, ViewGroup viewGroup)
    {
        int usedViews = 0;
        for(int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View child = viewGroup.getChildAt(i);
            if(child instanceof AttachmentDocView)
            {
                if(index == usedViews)
                {
                    return (AttachmentDocView) child;
                }
                usedViews++;
            }
        }
        AttachmentDocView attachmentDocView;
        if(docViewPool.size() > 0)
        {
            attachmentDocView = docViewPool.get(0);
            docViewPool.remove(0);
        }
        else
        {
            attachmentDocView = new AttachmentDocView(context);
        }
        viewGroup.addView(attachmentDocView);
        return attachmentDocView;
    }

    /**
     * Fills collage frame i with attachment i, loading its thumbnail and setting its weight,
     * overlays and click action. It then sizes up to three rows and sets the main layout height: a
     * single item takes its own aspect ratio, and several items take the sum of the visible rows'
     * widths.
     */
    public void bindCollage(CollageView collageView, ItemList attachments)
    {
        int usedCount = 0;
        int size = 0;
        int firstColumnCount = 0;
        int secondColumnCount = 0;
        int thirdColumnCount = 0;
        int singleImageWidth = 0;
        int singleImageHeight = 0;
        // Stays at collageSize unless a sticker is bound, which lowers it to THUMB_WIDTH.
        int maxWidth = collageSize;
        if(attachments != null) {
            size = attachments.getItems().size();
            for (int i = 0; i < size; i++) {
                AttachmentItem attachmentItem = (AttachmentItem) attachments.getItems().get(i);
                // Items go into rows by position: items 0–1 in the first row, 2–4 in the second,
                // and 5 onward in the third. For example, 4 items give counts 2, 2 and 0.
                if (i <= 1) {
                    firstColumnCount++;
                } else if (i > 1 && i <= 4) {
                    secondColumnCount++;
                } else {
                    thirdColumnCount++;
                }

                if (attachmentItem.getAttachment() instanceof Photo) {
                    final Photo photo = (Photo) attachmentItem.getAttachment();
                    // In each frame, child 0 holds the image and any later children are overlays
                    // added by other item types.
                    final FrameLayout frameLayout = collageView.getItemFrame(i);
                    View child = frameLayout.getChildAt(0);
                    ImageView imageView = null;
                    // The image view is created on the first bind of a frame and reused
                    // afterwards. If child 0 is not an ImageView, imageView stays null.
                    if (child == null) {
                        imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(matchParentParams);
                        frameLayout.addView(imageView);
                    } else if (child instanceof ImageView) {
                        imageView = (ImageView) child;
                    }
                    ((LinearLayout.LayoutParams) frameLayout.getLayoutParams()).weight = photo.getThumbWidth();
                    // A sticker left its fixed width on this frame; the row is shared by weight.
                    frameLayout.getLayoutParams().width = 0;
                    // Hides play buttons or titles left from an earlier video or album bind in
                    // this frame.
                    if (frameLayout.getChildCount() > 1) {
                        for (int d = 1; d < frameLayout.getChildCount(); d++) {
                            frameLayout.getChildAt(d).setVisibility(View.GONE);
                        }
                    }
                    // Cancels any pending load for a reused view, so an earlier image cannot
                    // arrive after the new one.
                    Picasso.get().cancelRequest(imageView);
                    // A photo without a local path is loaded from its URL; a local photo is loaded
                    // from its file.
                    if (photo.getLocalPath() == null) {
                        final String photoUrl = photo.getPhotoUrl();
                        if (photoUrl != null && photoUrl.length() > 0) {
                            final ImageView finalImageView = imageView;
                            // try the offline cache first, fall back to a network load on failure
                            RequestCreator rc = Picasso.get().load(photoUrl);
                            rc.networkPolicy(NetworkPolicy.OFFLINE);
                            rc.into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(photoUrl).into(finalImageView);
                                }
                            });
                        }
                    } else {
                        // Local files are decoded at the thumbnail size rather than at full size.
                        File file = new File(photo.getLocalPath());
                        RequestCreator rc = Picasso.get().load(file);
                        rc.resize(photo.getThumbWidth(), photo.getThumbHeight());
                        rc.into(imageView);
                    }
                    // Overwritten by each item; only used when the collage holds a single item.
                    singleImageHeight = photo.getHeight();
                    singleImageWidth = photo.getWidth();
                    frameLayout.setVisibility(View.VISIBLE);
                    // Counts the photos without a local path seen before this one. For remote
                    // photos this equals their index in the list the viewer receives. Example:
                    // [local, remote, remote] gives 0 and 1 to the two remote photos.
                    final int finalUsedCount = usedCount;
                    frameLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            ArrayList<Attachment> photos = new ArrayList<>();
                            // The list is rebuilt at click time from the attachments and keeps
                            // only photos that have no local path.
                            for (AttachmentItem ai : (ArrayList<AttachmentItem>) (ArrayList) attachments.getItems()) {
                                if (ai.getAttachment() instanceof Photo && ((Photo) ai.getAttachment()).getLocalPath() == null)
                                    photos.add(ai.getAttachment());
                            }
                            Bundle viewerArgs = new Bundle();
                            viewerArgs.putBoolean("allow_share_to_messages", shareToMessagesAllowed);
                            // The owner id is negated before the lookup; the flag is true when
                            // AccountManager finds that group.
                            viewerArgs.putBoolean("is_admin", AccountManager.findGroup(-photo.getOwnerId()) != null);
                            PhotoViewerActivity.start(context, photos, finalUsedCount, false, viewerArgs);
                        }
                    });
                    if (photo.getLocalPath() == null)
                        usedCount++;
                } else if (attachmentItem.getAttachment() instanceof Video) {
                    final Video video = (Video) attachmentItem.getAttachment();
                    final FrameLayout frameLayout = collageView.getItemFrame(i);
                    View child = frameLayout.getChildAt(0);
                    ImageView imageView = null;
                    // Set when an ImageView overlay, the play button from an earlier video bind,
                    // already exists in the frame, so another one is not inflated.
                    boolean needPlayButton = false;
                    if (child == null) {
                        imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(matchParentParams);
                        frameLayout.addView(imageView);
                    } else if (child instanceof ImageView) {
                        imageView = (ImageView) child;
                    }
                    if (frameLayout.getChildCount() > 1) {
                        for (int d = 1; d < frameLayout.getChildCount(); d++) {
                            View overlayChild = frameLayout.getChildAt(d);
                            if (overlayChild instanceof ImageView) {
                                overlayChild.setVisibility(View.VISIBLE);
                                needPlayButton = true;
                            } else
                                overlayChild.setVisibility(View.GONE);
                        }
                    }
                    // Inflates a 36 dp play button centered over the preview. It is added once per
                    // frame and shown or hidden on later binds.
                    if (!needPlayButton) {
                        LayoutInflater vi = LayoutInflater.from(context);
                        View view = vi.inflate(R.layout.video_play_button_view, null);
                        frameLayout.addView(view);
                        int size12 = CommonUtils.dpToPx(36);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size12, size12);
                        layoutParams.gravity = Gravity.CENTER;
                        view.setLayoutParams(layoutParams);
                    }
                    ((LinearLayout.LayoutParams) frameLayout.getLayoutParams()).weight = thumbWeight;
                    frameLayout.getLayoutParams().width = 0;
                    final String photoUrl = video.getPreviewUrl();
                    Picasso.get().cancelRequest(imageView);
                    if (photoUrl != null && photoUrl.length() > 0) {
                        final ImageView finalImageView = imageView;
                        RequestCreator rc = Picasso.get().load(photoUrl);
                        rc.networkPolicy(NetworkPolicy.OFFLINE);
                        rc.into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(photoUrl).into(finalImageView);
                            }
                        });
                    }

                    frameLayout.setVisibility(View.VISIBLE);
                    // Opens the video in WrapperActivity, passing its id, owner and access key.
                    frameLayout.setOnClickListener(v -> {
                        Intent intent = new Intent(context, WrapperActivity.class);
                        intent.putExtra("fragment_id", 38);
                        intent.putExtra("video_id", video.getId());
                        intent.putExtra("owner_id", video.getOwnerId());
                        intent.putExtra("token", video.getAccessKey());
                        context.startActivity(intent);
                    });
                    // non-photo thumbnails are sized as 160x100
                    singleImageWidth = 160;
                    singleImageHeight = 100;
                } else if (attachmentItem.getAttachment() instanceof Album) {
                    // Albums show their title in a TextView overlay on top of the thumbnail taken
                    // from the album's thumb photo.
                    final Album album = (Album) attachmentItem.getAttachment();
                    final FrameLayout frameLayout = collageView.getItemFrame(i);
                    View child = frameLayout.getChildAt(0);
                    ImageView imageView = null;
                    boolean needPlayButton = false;
                    if (child == null) {
                        imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(matchParentParams);
                        frameLayout.addView(imageView);
                    } else if (child instanceof ImageView) {
                        imageView = (ImageView) child;
                    }
                    // An existing TextView overlay from an earlier album bind is reused and shown,
                    // and other overlays are hidden. Its text is set to this album's title on
                    // every bind.
                    if (frameLayout.getChildCount() > 1) {
                        for (int d = 1; d < frameLayout.getChildCount(); d++) {
                            View overlayChild = frameLayout.getChildAt(d);
                            if (overlayChild instanceof TextView) {
                                overlayChild.setVisibility(View.VISIBLE);
                                ((TextView) overlayChild).setText(album.getAlbumTitle());
                                needPlayButton = true;
                            } else
                                overlayChild.setVisibility(View.GONE);
                        }
                    }
                    // No title overlay was found, so one is inflated and added on top of the
                    // image.
                    if (!needPlayButton) {
                        LayoutInflater vi = LayoutInflater.from(context);
                        TextView textView = (TextView) vi.inflate(R.layout.text_view, null);
                        textView.setText(album.getAlbumTitle());
                        frameLayout.addView(textView);
                    }
                    ((LinearLayout.LayoutParams) frameLayout.getLayoutParams()).weight = thumbWeight;
                    // Zero width lets the weight decide the size, which undoes a fixed sticker
                    // width.
                    frameLayout.getLayoutParams().width = 0;
                    final String photoUrl = album.getThumb().getPhotoUrl();
                    Picasso.get().cancelRequest(imageView);
                    if (photoUrl != null && photoUrl.length() > 0) {
                        final ImageView finalImageView = imageView;
                        RequestCreator rc = Picasso.get().load(photoUrl);
                        rc.networkPolicy(NetworkPolicy.OFFLINE);
                        rc.into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(photoUrl).into(finalImageView);
                            }
                        });
                    }
                    frameLayout.setVisibility(View.VISIBLE);
                    frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, WrapperActivity.class);
                            intent.putExtra("fragment_id", 34);
                            intent.putExtra("album", album);
                            context.startActivity(intent);
                        }
                    });
                    // Album thumbnails count as 160x100 when the collage holds only this item.
                    singleImageWidth = 160;
                    singleImageHeight = 100;
                } else if (attachmentItem.getAttachment() instanceof MarketAlbum) {
                    // Market albums are bound like photo albums, except that the photo may be
                    // missing and the tap opens the album's items.
                    final MarketAlbum album = (MarketAlbum) attachmentItem.getAttachment();
                    final FrameLayout frameLayout = collageView.getItemFrame(i);
                    View child = frameLayout.getChildAt(0);
                    ImageView imageView = null;
                    boolean needPlayButton = false;
                    if (child == null) {
                        imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(matchParentParams);
                        frameLayout.addView(imageView);
                    } else if (child instanceof ImageView) {
                        imageView = (ImageView) child;
                    }
                    // Same overlay reuse as for photo albums: a TextView is inflated only when
                    // none exists, and is labelled on every bind.
                    if (frameLayout.getChildCount() > 1) {
                        for (int d = 1; d < frameLayout.getChildCount(); d++) {
                            View overlayChild = frameLayout.getChildAt(d);
                            if (overlayChild instanceof TextView) {
                                overlayChild.setVisibility(View.VISIBLE);
                                ((TextView) overlayChild).setText(album.getDisplayTitle());
                                needPlayButton = true;
                            } else
                                overlayChild.setVisibility(View.GONE);
                        }
                    }
                    if (!needPlayButton) {
                        LayoutInflater vi = LayoutInflater.from(context);
                        TextView textView = (TextView) vi.inflate(R.layout.text_view, null);
                        textView.setText(album.getDisplayTitle());
                        frameLayout.addView(textView);
                    }
                    ((LinearLayout.LayoutParams) frameLayout.getLayoutParams()).weight = thumbWeight;
                    frameLayout.getLayoutParams().width = 0;
                    final String photoUrl;
                    // A market album without a photo gets no URL, which leads to the else branch
                    // below.
                    if (album.getPhoto() != null) {
                        photoUrl = album.getPhoto().getPhotoUrl();
                    } else
                        photoUrl = null;
                    Picasso.get().cancelRequest(imageView);
                    if (photoUrl != null && photoUrl.length() > 0) {
                        final ImageView finalImageView = imageView;
                        RequestCreator rc = Picasso.get().load(photoUrl);
                        rc.networkPolicy(NetworkPolicy.OFFLINE);
                        rc.into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(photoUrl).into(finalImageView);
                            }
                        });
                    } else {
                        // Clears the image left by an earlier bind of this recycled view, since
                        // nothing new is loaded.
                        imageView.setImageBitmap(null);
                    }
                    frameLayout.setVisibility(View.VISIBLE);
                    frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, WrapperActivity.class);
                            intent.putExtra("fragment_id", 5);
                            intent.putExtra("owner_id", album.getOwnerId());
                            intent.putExtra("album_id", album.getAlbumId());
                            intent.putExtra("title", album.getTitle());
                            intent.putExtra("album", album);
                            context.startActivity(intent);
                        }
                    });
                    singleImageWidth = 160;
                    singleImageHeight = 100;
                } else if (attachmentItem.getAttachment() instanceof Sticker) {
                    // Stickers get a transparent frame, a fixed width instead of a weight, and no
                    // click action.
                    final Sticker sticker = (Sticker) attachmentItem.getAttachment();
                    final FrameLayout frameLayout = collageView.getItemFrame(i);
                    frameLayout.setBackgroundColor(Color.TRANSPARENT);
                    View child = frameLayout.getChildAt(0);
                    ImageView imageView = null;
                    if (child == null) {
                        imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(matchParentParams);
                        frameLayout.addView(imageView);
                    } else if (child instanceof ImageView) {
                        imageView = (ImageView) child;
                    }
                    // Weight 0 with THUMB_WIDTH keeps the sticker at a fixed size whatever the
                    // other items' weights are.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
                    lp.weight = 0;
                    lp.width = THUMB_WIDTH;
                    singleImageHeight = sticker.getScaledHeight();
                    singleImageWidth = sticker.getScaledWidth();
                    // Only the overlay at position 1 is hidden; any later overlays keep their
                    // visibility.
                    if (frameLayout.getChildCount() > 1) {
                        frameLayout.getChildAt(1).setVisibility(View.GONE);
                    }
                    final String photoUrl = sticker.getPhoto512();
                    Picasso.get().cancelRequest(imageView);
                    if (photoUrl != null && photoUrl.length() > 0) {
                        final ImageView finalImageView = imageView;
                        RequestCreator rc = Picasso.get().load(photoUrl);
                        rc.networkPolicy(NetworkPolicy.OFFLINE);
                        rc.into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(photoUrl).into(finalImageView);
                            }
                        });
                    }
                    frameLayout.setVisibility(View.VISIBLE);
                    // Clears a click listener left by an earlier item bound into this frame.
                    frameLayout.setOnClickListener(null);
                    maxWidth = THUMB_WIDTH;
                }
            }
            // The collage is shown even for an empty list; all rows are then hidden and the height
            // becomes 0.
            collageView.setVisibility(View.VISIBLE);
        }
        else
            collageView.setVisibility(View.GONE);

        // Each visible row adds its column width. For example, 3 items use rows 0 and 1, so the
        // height is firstColumnWidth + secondColumnWidth.
        int height = 0;

        // The maximum weights 0.5, 0.4 and 0.3 set the lowest weight each row's layout params can
        // get.
        height += layoutCollageColumn(0, firstColumnCount, collageView, 0.5f);

        height += layoutCollageColumn(1, secondColumnCount, collageView, 0.4f);

        height += layoutCollageColumn(2, thirdColumnCount, collageView, 0.3f);

        // One item is sized from its own width and height, limited by maxWidth; only the second
        // value of the result is used, as the height.
        if(size == 1)
        {
            Pair sizes = CommonUtils.scaleDimensions(singleImageWidth, singleImageHeight, maxWidth, 0, true);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) collageView.getMainLayout().getLayoutParams();
            layoutParams.height = (Integer) sizes.second;
        }
        else
        {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) collageView.getMainLayout().getLayoutParams();
            layoutParams.height = height;

        }
        // The layout params were changed in place, so a new layout pass is requested for them to
        // take effect.
        collageView.getMainLayout().requestLayout();
    }

    /**
     * Sets a row's weight to 1/count, raised to maxWeight when smaller. It hides row children
     * beyond count and returns the preset column width, or 0 for an empty row. Example: count 3
     * with maxWeight 0.4 gives 0.333, which is raised to 0.4; count 1 gives 1.0.
     */
    private int layoutCollageColumn(int columnIndex, int count, CollageView collageView, float maxWeight)
    {
        LinearLayout row = collageView.getRow(columnIndex);
        int width = 0;
        if(count > 0) {
            float weight = 1 / (float) count;
            if (weight < maxWeight) {
                weight = maxWeight;
            }

            // Frames from position count onward belong to items that are no longer present, so
            // they are hidden.
            for (int i = count; i < row.getChildCount(); i++) {
                row.getChildAt(i).setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.getLayoutParams();

            lp.weight = weight;
            switch(columnIndex)
            {
                case 0: width = firstColumnWidth; break;
                case 1: width = secondColumnWidth; break;
                case 2: width = thirdColumnWidth; break;
            }
            row.setVisibility(View.VISIBLE);
        }
        else
            row.setVisibility(View.GONE);
        return width;
    }

    /**
     * A null poll hides the container. Otherwise a PollView is reused or created and given the
     * poll.
     */
    public void bindPoll(ViewGroup container, Poll poll)
    {
        if(poll == null)
        {
            container.setVisibility(View.GONE);
            return;
        }
        PollView pollView;
        // The first child is reused and cast to PollView, so the container must hold only the view
        // added here.
        if(container.getChildCount() == 0)
        {
            pollView = new PollView(context);
            container.addView(pollView);
        }
        else
            pollView = (PollView) container.getChildAt(0);
        pollView.setPoll(poll);
        container.setVisibility(View.VISIBLE);
    }
}
