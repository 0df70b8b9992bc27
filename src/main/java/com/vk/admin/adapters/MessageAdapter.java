/*
 * Binds a conversation's messages, taken from a MessagesHistoryResponse, to RecyclerView rows.
 * Each row is laid out as an incoming or outgoing chat bubble, a sticker, or a centred service
 * line. onBindViewHolder works out per-row paddings and a content width from maxBubbleWidth, which
 * initBubbleSizer computes once, and hands that width to the one shared AttachmentsLayoutBuilder
 * before the content view binds the message. A bubble's shape depends on the item after it, so
 * consecutive messages from the same side form a group whose last bubble uses the shaped drawable.
 * Long clicks, and plain clicks while a selection exists, toggle messages in selectedMessages (at
 * most 100). Selected rows are tinted on bind and each change is reported through
 * SelectionListener.
 */
package com.vk.admin.adapters;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.ads.details.MessagesHistoryResponse;
import com.vk.admin.utils.AttachmentsLayoutBuilder;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.MessageContentView;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class MessageAdapter extends ItemListAdapter {

    /**
     * The adapter's listener is cast to this type whenever the selection changes, so a
     * listener set on this adapter must implement it.
     */
    public interface SelectionListener extends ItemListAdapter.OnItemClickListener {
        void onSelectionChanged(ArrayList<Attachment> selectedMessages);
    }

    /**
     * These sizes are pixels converted from dp when the adapter is created.
     */
    int screenPadding = CommonUtils.dpToPx(10);
    int avatarSize = CommonUtils.dpToPx(40);
    int smallPadding = CommonUtils.dpToPx(5);
    int minBubbleHeight = CommonUtils.dpToPx(38);
    int statusWidth = CommonUtils.dpToPx(38);
    int bubbleInset = CommonUtils.dpToPx(20);
    int bubblePadding = CommonUtils.dpToPx(8);
    /**
     * Stays 0 until initBubbleSizer sets it, and stays 0 if that method's try block throws before
     * the assignment.
     */
    int maxBubbleWidth = 0;
    private AttachmentsLayoutBuilder bubbleSizer;
    private MessagesHistoryResponse chatInfo;
    /**
     * ARGB colour applied with MULTIPLY to the bubble backgrounds of selected messages.
     */
    private int highlightColor = 0x959ac3f9;
    /**
     * Pixel width from 204dp; it is the builder's initial width and the fallback base for
     * maxBubbleWidth when not sized from the activity's display.
     */
    private int defaultMaxWidth = CommonUtils.dpToPx(204);

    /**
     * Messages in the order they were selected; membership is checked with contains, so it follows
     * the items' equals.
     */
    private ArrayList<Attachment> selectedMessages = new ArrayList<>();

    public MessageAdapter(Context context, MessagesHistoryResponse dialog) {
        super(context, dialog.getMessages().getItems());
        chatInfo = dialog;
        // The true argument casts context to Activity; with any other context the cast fails
        // inside the try, the exception is printed, and maxBubbleWidth stays 0.
        initBubbleSizer(true);
    }

    private void initBubbleSizer(boolean fromActivity) {
        try {
            bubbleSizer = new AttachmentsLayoutBuilder(context, defaultMaxWidth);
            bubbleSizer.setShareToMessagesAllowed(false);

            if (fromActivity) {
                Display display = (((Activity) context).getWindowManager().getDefaultDisplay());
                Point size = new Point();
                display.getSize(size);

                maxBubbleWidth = size.x - CommonUtils.dpToPx(screenPadding);
            } else {
                maxBubbleWidth = defaultMaxWidth - CommonUtils.dpToPx(screenPadding);
            }

            // Caps bubbles on wide displays at 330dp, whichever base width was used.
            int maxWidth = CommonUtils.dpToPx(330);

            if (maxBubbleWidth > maxWidth)
                maxBubbleWidth = maxWidth;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebinds every row so tints disappear; the listener is not told about the now-empty
     * selection.
     */
    public void clearSelection() {
        selectedMessages.clear();
        notifyDataSetChanged();
    }

    /**
     * Only sets the message's highlight flag; the fade itself runs when onBindViewHolder handles
     * the rebind that notifyItemChanged triggers.
     */
    public void setItemSelected(int index) {
        Message2 m = (Message2) getItem(index);
        m.setHighlighted(true);
        notifyItemChanged(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflatedView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.message_item, viewGroup, false);

        return new MessageViewHolder(inflatedView);
    }

    @Override
    public void removeItem(Attachment item) {
        if (items == null)
            return;
        int index = items.indexOf(item);

        // A "date" header that follows the item is removed with it when no message precedes the item
        if (index < items.size() - 1
                && (index == 0 || ((Message2) items.get(index - 1)).getServiceType() != null)) {
            // Trace: with items [date, msg, date2, …], removing msg (index 1, preceded by a
            // service item) first removes date2 at index 2 by recursion, so index 1 still points
            // at msg when it is removed and notified.
            Object nextItem = items.get(index + 1);
            if (nextItem instanceof Message2) {
                Message2 m = (Message2) nextItem;
                if (m.getServiceType() != null && m.getServiceType().equals("date")) {
                    removeItem((Attachment) nextItem);
                }
            }
        }

        // Removed from both the shown list and the base class's originalItems so a later reset of
        // the list does not bring it back.
        items.remove(item);
        originalItems.remove(item);

        notifyItemRemoved(index);
    }

    /**
     * Each holder builds its own four bubble drawables, and selection tints call mutate() on the
     * background before filtering, so a colour filter set on one row is not meant to reach others.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        protected View mainLayout;
        ImageView avatar;
        LinearLayout contentLayout;
        MyTextView timeView;
        FrameLayout messagesLayout;
        MessageContentView contentView;
        ViewGroup timeLayout;
        ImageView sentImage;
        /**
         * True while the fade started by highlight is considered active; clearHighlight and the
         * animator's end callback reset it.
         */
        private boolean highlighted = false;
        protected ObjectAnimator highlightAnimator;
        Drawable inRoundedBubble = ContextCompat.getDrawable(context,
                R.drawable.bubble_in_rounded).mutate().getConstantState()
                .newDrawable();
        Drawable outRoundedBubble = ContextCompat.getDrawable(context,
                R.drawable.bubble_out_rounded).mutate().getConstantState()
                .newDrawable();
        Drawable inShapedBubble = ContextCompat.getDrawable(context,
                R.drawable.bubble_in_shaped).mutate().getConstantState()
                .newDrawable();
        Drawable outShapedBubble = ContextCompat.getDrawable(context,
                R.drawable.bubble_out_shaped).mutate().getConstantState()
                .newDrawable();

        public MessageViewHolder(View v) {
            super(v);
            mainLayout = v.findViewById(R.id.main_layout);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the message at the holder's current layout position at click time, not
                    // the position it was bound at.
                    Message2 m = (Message2) getItem(getLayoutPosition());
                    CommonUtils.openPeer(context, m.getSender());
                }
            });
            contentLayout = (LinearLayout) v.findViewById(R.id.main_layout);
            timeView = (MyTextView) v.findViewById(R.id.time);
            messagesLayout = (FrameLayout) v.findViewById(R.id.messages_layout);
            contentView = (MessageContentView) v
                    .findViewById(R.id.content_main);
            timeLayout = (ViewGroup) v.findViewById(R.id.time_layout);
            sentImage = (ImageView) v.findViewById(R.id.sent_image);
            ThemeColors.getCachedInstance();
            sentImage
                    .setColorFilter(ThemeColors.getColorTextMedium(), Mode.SRC_ATOP);
            v.setOnClickListener(clickListener);
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = getLayoutPosition();
                    Message2 m = (Message2) getItem(position);
                    // Only messages with a non-zero id that are not unsent can be selected by long
                    // click; returning true consumes the event so the plain click handler does not
                    // also run.
                    if (m != null && m.getId() != 0
                            && ! m.isUnsent()) {
                        toggleSelection(m, position);
                    }
                    return true;
                }
            });
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getLayoutPosition();
                Message2 m = (Message2) getItem(position);
                if (m == null)
                    return;
                // Only messages with a positive id, or unsent ones, respond. While anything is
                // selected, a click toggles selection (unsent messages are skipped). With no
                // selection, the click goes to the listener instead, unsent messages included.
                if (m.getId() > 0
                        || m.isUnsent()) {
                    if (selectedMessages.size() > 0) {
                        if (! m.isUnsent())
                            toggleSelection(m, position);
                    } else {
                        if (listener != null) {
                            listener.onItemClick(m, position);
                        }
                    }
                }
            }
        };

        public void clearHighlight() {
            // The theme background is restored only when an animator exists and the row is still
            // flagged; the flag is reset in every case.
            if (highlightAnimator != null && highlighted) {
                highlightAnimator.cancel();
                int[] attrs = new int[]{R.attr.selectableItemBackground};
                TypedArray ta = context.obtainStyledAttributes(attrs);
                int winBackgroundId = ta.getResourceId(0, 0);
                mainLayout.setBackgroundResource(winBackgroundId);
                ta.recycle();
            }
            highlighted = false;

        }

        /**
         * Calling this on a highlighted row clears it instead. Otherwise the row's background
         * fades from translucent black to fully transparent over 2000 ms.
         */
        public void highlight() {
            if (highlighted) {
                clearHighlight();
            } else {
                highlighted = true;
                final int startColor = 0x30000000;
                final int endColor = 0;

                highlightAnimator = ObjectAnimator.ofObject(mainLayout,
                        "backgroundColor", new ArgbEvaluator(), startColor,
                        endColor);
                highlightAnimator.setDuration(2000);
                highlightAnimator.start();
                highlightAnimator.addListener(new ObjectAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        highlighted = false;

                        clearHighlight();
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {

                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {

                    }
                });
            }
        }

        void toggleSelection(Attachment m, Integer pos) {
            // Removes the message if it is already selected. Otherwise it is added while fewer
            // than 100 are selected; for example, with 100 already selected the next one only
            // shows a toast and the list stays the same.
            if (selectedMessages.contains(m)) {
                selectedMessages.remove(m);
            } else if (selectedMessages.size() < 100) {
                selectedMessages.add(m);
            } else {
                Toast.makeText(
                        App.getInstance(),
                        App.getInstance().getString(
                                R.string.too_many_messages_to_forward_error),
                        Toast.LENGTH_SHORT).show();
            }

            // The row is rebound and the listener is notified even when the list did not change;
            // the listener receives the live selection list itself.
            notifyItemChanged(pos);
            if (listener != null) {
                ((SelectionListener) listener).onSelectionChanged(selectedMessages);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        Message2 m = (Message2) getItem(position);
        final MessageViewHolder mHolder = (MessageViewHolder) holder;
        int contentWidth = 0;

        if (m == null)
            return;

        // 1 only for incoming messages that have an avatar; later cleared for service rows and for
        // messages that are not last in their group.
        int showAvatar = m.hasAvatar() && ! m.isOut() ? 1 : 0;

        int leftPadding = bubblePadding;
        int rightPadding = bubbleInset;
        int statusLeftPadding = 0;
        int statusRightPadding = 0;
        int topPadding = smallPadding;

        // Service rows are centred without a bubble or time label and with no side paddings; their
        // content width is replaced by 120dp further down.
        if (m.getServiceType() != null) {
            topPadding = this.smallPadding;
            // Recycled holders may carry settings from another kind of row, so each branch resets
            // minimum height, background and time visibility.
            mHolder.messagesLayout.setMinimumHeight(0);

            mHolder.contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mHolder.messagesLayout.setBackground(null);
            mHolder.timeLayout.setVisibility(View.GONE);
            leftPadding = rightPadding = 0;
            showAvatar = 0;
            contentWidth = 0;
        } else {
            mHolder.messagesLayout.setMinimumHeight(minBubbleHeight);

            mHolder.timeLayout.setVisibility(View.VISIBLE);
            Message2 nextMessage = null;
            // The last item has no next message, so it always gets the shaped bubble.
            if (position != items.size() - 1) {
                nextMessage = (Message2) getItem(position + 1);
            }

            if (m.isOut()) {
                // Trace: with read id 500, an outgoing message with id 498 is marked read and
                // shows the double check, while one with id 502 shows the single check; sending
                // messages show the clock icon instead.
                if (chatInfo != null && (chatInfo.getReadMessageId() > 0)) {
                    m.setRead(m.getId() <= chatInfo.getReadMessageId());
                }

                mHolder.sentImage.setVisibility(View.VISIBLE);
                if (m.isSending())
                    mHolder.sentImage
                            .setImageResource(R.drawable.ic_access_time_black_24dp);
                else
                    mHolder.sentImage.setImageResource(m.isRead()
                            ? R.drawable.ic_done_all_black_24dp
                            : R.drawable.ic_action_bar_done_black_24dp);
                ThemeColors.getCachedInstance();
                mHolder.timeView.setTextColor(ThemeColors.getColorTextMedium());
                mHolder.contentLayout.setGravity(Gravity.RIGHT);
                // The shaped bubble ends a group: there is no next item, or the next one is from
                // the other side, is a sticker, or is a service item.
                if (nextMessage == null || nextMessage.isOut() != m.isOut()
                        || nextMessage.getAttachments().isSticker() || nextMessage.getServiceType() != null) {
                    mHolder.messagesLayout.setBackground(mHolder.outShapedBubble);
                } else {
                    mHolder.messagesLayout.setBackground(mHolder.outRoundedBubble);
                    rightPadding = this.bubbleInset;
                }
                // Outgoing rows keep statusWidth free on the left; incoming rows keep it on the
                // right.
                statusLeftPadding = statusWidth;

            } else {
                // Incoming messages are compared against getLoadedMessageId, not the read id used
                // for outgoing ones.
                if (chatInfo != null && (chatInfo.getLoadedMessageId() > 0)) {
                    m.setRead(m.getId() <= chatInfo.getLoadedMessageId());
                }
                mHolder.sentImage.setVisibility(View.GONE);
                mHolder.timeView
                        .setTextColor(App.textSecondaryColor);
                statusRightPadding = statusWidth;
                mHolder.contentLayout.setGravity(Gravity.LEFT);
                if (nextMessage == null || nextMessage.isOut() != m.isOut()
                        || nextMessage.getAttachments().isSticker() || nextMessage.getServiceType() != null) {
                    mHolder.messagesLayout.setBackground(mHolder.inShapedBubble);
                    leftPadding = bubbleInset;
                    rightPadding = bubblePadding;

                    if (showAvatar == 1) {
                        statusRightPadding = smallPadding;
                    }
                } else {
                    leftPadding = bubbleInset;
                    rightPadding = bubblePadding;
                    mHolder.messagesLayout.setBackground(mHolder.inRoundedBubble);
                    // The avatar is shown only on the last message of a series; others keep its space
                    if (showAvatar == 1) {
                        // The avatar's width goes into left padding here, so text in earlier
                        // messages lines up with the last message of the group, which draws the
                        // avatar.
                        statusLeftPadding = avatarSize;
                        statusRightPadding = smallPadding;
                    }
                    showAvatar = 0;
                }
            }

            // Trace, at density 2 with maxBubbleWidth 600: the last incoming message with an
            // avatar has left 40 (bubbleInset), right 16 (bubblePadding), status left 0, status
            // right 10 (smallPadding), avatar 80, giving 600 - 40 - 16 - 0 - 10 - 80 = 454 px.
            contentWidth = maxBubbleWidth - leftPadding - rightPadding
                    - statusLeftPadding - statusRightPadding;
            if (showAvatar == 1) {
                contentWidth -= avatarSize;
            }
        }

        if (m.getAttachments() != null) {
            // A sticker gets a fixed 150dp width and no bubble background, whatever was chosen
            // above.
            if (m.getAttachments().isSticker()) {
                contentWidth = CommonUtils.dpToPx(150);
                mHolder.messagesLayout.setBackground(null);
            }
        }

        // The side paddings go on the bubble frame, while the status paddings and top gap go on
        // the outer row layout.
        mHolder.messagesLayout.setPadding(leftPadding, smallPadding,
                rightPadding, smallPadding);
        mHolder.contentLayout.setPadding(statusLeftPadding, topPadding,
                statusRightPadding, 0);

        if (showAvatar == 1) {
            Attachment p = m.getSender();
            String photoUrl = null;
            if (p instanceof UserProfile)
                photoUrl = ((UserProfile) p).getPhotoUrl();
            else if (p instanceof Group)
                photoUrl = ((Group) p).getPhotoUrl();

            if (photoUrl != null) {

                // The first request reads only from Picasso's caches; on failure the callback
                // repeats it without that policy. Senders that are neither UserProfile nor Group,
                // and those without a photo url, get no request.
                RequestCreator requestCreator = Picasso.get().load(photoUrl);

                requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
                requestCreator.transform(new CircleTransform());
                final String purl = photoUrl;
                requestCreator.into(mHolder.avatar, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // Try again online if cache failed
                        RequestCreator requestCreator = Picasso.get().load(purl);
                        requestCreator.transform(new CircleTransform());
                        requestCreator.into(mHolder.avatar);
                    }
                });
            }
            mHolder.avatar.setVisibility(View.VISIBLE);
        } else {
            mHolder.avatar.setVisibility(View.GONE);
        }

        // Reserves 16dp under attachment content, except for stickers, service rows and
        // attachments that report inline time.
        if (m.getAttachments() != null
                && m.getAttachments().hasItems()
                && ! m.getAttachments().isSticker()
                && m.getServiceType() == null
                && ! m.getAttachments().hasInlineTime()) {
            mHolder.contentView.setPadding(0, 0, 0, CommonUtils.dpToPx(16));
        } else {
            mHolder.contentView.setPadding(0, 0, 0, 0);
        }

        // Sticker rows place the time label by margins, 180dp down for outgoing and 160dp in for
        // incoming, with white text over the msg_photo_s background darkened by MULTIPLY with
        // black at alpha 40 of 255.
        if (m.getAttachments() != null && m.getAttachments().isSticker()) {
            if (m.isOut()) {
                ((FrameLayout.LayoutParams) mHolder.timeLayout
                        .getLayoutParams()).setMargins(0,
                        CommonUtils.dpToPx(180), 0, 0);
            } else {
                ((FrameLayout.LayoutParams) mHolder.timeLayout
                        .getLayoutParams()).setMargins(
                        CommonUtils.dpToPx(160), 0, 0,
                        CommonUtils.dpToPx(10));
            }
            mHolder.timeView.setTextColor(0xffffffff);
            mHolder.sentImage.setColorFilter(0xffffffff, Mode.SRC_ATOP);
            mHolder.timeLayout
                    .setBackgroundResource(R.drawable.msg_photo_s);
            mHolder.timeLayout.getBackground().mutate()
                    .setColorFilter(0xff000000, Mode.MULTIPLY);
            mHolder.timeLayout.getBackground().setAlpha(40);
            int padding = CommonUtils.dpToPx(8);
            mHolder.timeLayout.setPadding(padding, 0, padding, 0);
        } else {
            ((FrameLayout.LayoutParams) mHolder.timeLayout
                    .getLayoutParams()).setMargins(0, 0, 0, 0);
            ThemeColors.getCachedInstance();
            mHolder.sentImage
                    .setColorFilter(ThemeColors.getColorTextMedium(), Mode.SRC_ATOP);
            mHolder.timeLayout.setBackground(null);
            int padding = CommonUtils.dpToPx(2);
            mHolder.timeLayout.setPadding(padding, 0, padding, 0);

        }

        // While tags exist the time label shows upload progress instead: the uploading_photos
        // string, a space, then the progress, so progress 45 ends the text with "45%".
        if (m.getTags().size() > 0) {
            mHolder.timeView.setText(context.getString(R.string.uploading_photos)
                    + " " + String.valueOf(m.getUploadProgress()) + "%");
        } else {
            mHolder.timeView.setText(CommonUtils.formatTimeOfDay(m.getDate()));
        }

        if (m.getServiceType() != null) {
            contentWidth = CommonUtils.dpToPx(120);
        }
        // The builder is shared by all rows, so its collage width must be set right before each
        // bind.
        bubbleSizer.setCollageSize(contentWidth);
        mHolder.contentView.setAttachmentsWidth(contentWidth);
        mHolder.contentView.bind(m, bubbleSizer, true);

        Drawable background = mHolder.messagesLayout.getBackground();

        // The tint and dim state are set on both branches because a recycled row may have belonged
        // to a selected message.
        if (selectedMessages.contains(m)) {
            if (background != null)
                background.mutate().setColorFilter(highlightColor,
                        Mode.MULTIPLY);
            bubbleSizer.applyDimFilter(mHolder.contentView.getCollageView(),
                    m.getAttachments(), true);
        } else {
            if (background != null)
                background.mutate().setColorFilter(null);
            bubbleSizer.applyDimFilter(mHolder.contentView.getCollageView(),
                    m.getAttachments(), false);
        }

        // Unsent messages override the status icon and tint chosen above with a red error icon.
        if (m.isUnsent()) {
            mHolder.sentImage.setColorFilter(0xffff0000, Mode.SRC_ATOP);
            mHolder.sentImage.setImageResource(R.drawable.ic_error_red_24dp);
        }

        // A flagged message plays the fade once and its flag is reset, so later rebinds do not
        // replay it; if the holder is still fading, the rebind clears the highlight instead.
        if (m.isHighlighted()) {
            if (mHolder.highlighted) {
                mHolder.clearHighlight();
            } else {
                mHolder.highlight();
                m.setHighlighted(false);
            }
        } else {
            mHolder.clearHighlight();
        }
    }
}
