/*
 * Shows comments in a RecyclerView with an optional header row and footer row, and lets the user
 * like a comment or act on its reply button, date, avatar or whole row. Each CommentViewHolder
 * wires its click handlers once and looks up the comment at its current layout position on each
 * click, then either calls toggleLike or forwards to the listener inherited from ItemListAdapter.
 * bindCommentWithFallback fills a row from a Comment: highlight, text, author name and round
 * avatar, status or date line, like counter, and collage, attachments and poll through the shared
 * AttachmentsLayoutBuilder. toggleLike changes the comment and its button at once, sends an add or
 * delete like request, then keeps the server count or reverts on failure. The actionsVisible flag
 * is shared by all rows, and changing it rebinds the whole list.
 */
package com.vk.admin.adapters;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.TextFormatter;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Comment;
import com.vk.admin.model.Likes;
import com.vk.admin.model.UserMention;
import com.vk.admin.model.UserProfile;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.AttachmentsLayoutBuilder;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.CollageView;
import com.vk.admin.views.CounterImageButton;

import java.util.ArrayList;

public class CommentAdapter extends ItemListAdapter {
    /**
     * Width given to every row's collage view and to the attachment builder created in the
     * constructor.
     */
    protected int collageWidth = 0;
    /**
     * Despite its name, this builds the collage, attachment and poll views for every row, and is
     * created once with collageWidth.
     */
    protected AttachmentsLayoutBuilder avatarLoader;
    protected boolean actionsVisible = false;
    /**
     * Sent as the "type" parameter of every like request, together with ownerId as "owner_id".
     */
    protected String ownerType = "";
    protected long ownerId;

    public CommentAdapter(Context context, ArrayList<Attachment> objects, int collageWidth, String ownerType, long ownerId) {
        super(context, objects);
        this.collageWidth = collageWidth;
        this.avatarLoader = new AttachmentsLayoutBuilder(context, this.collageWidth);
        this.ownerType = ownerType;
        this.ownerId = ownerId;
    }

    /**
     * Type 0 is the header, 2 the footer, 1 a comment. Example: with header and footer and
     * getItemCount() of 6, position 0 gives 0, position 5 gives 2, positions 1 to 4 give 1. The
     * header check runs first, so a lone row at position 0 counts as the header.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && headerView != null) return 0;
        if (position == getItemCount() - 1 && footerView != null) return 2;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows hold fixed views that are not Comments, so only type 1 is cast
        // and bound.
        if (getItemViewType(position) != 0 && getItemViewType(position) != 2) {
            Comment item = (Comment) getItem(position);
            bindComment((CommentViewHolder) holder, item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The type numbers must match getItemViewType; any other value throws.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
            return new CommentViewHolder(v);
        } else if (viewType == 0) {
            return new StubViewHolder(headerView);
        } else if (viewType == 2) {
            return new StubViewHolder(footerView);
        }
        throw new RuntimeException("there is no type that matches the type "
                + viewType + " make sure your using types correctly");
    }

    /**
     * Rebinding every row lets bindCommentWithFallback apply the new visibility to the like and
     * reply buttons.
     */
    public void setActionsVisible(boolean value) {
        actionsVisible = value;
        notifyDataSetChanged();
    }

    /**
     * Without the fallback, a comment with no text hides its text view instead of showing the
     * attachment label.
     */
    public void bindComment(CommentViewHolder holder, Comment item) {
        bindCommentWithFallback(holder, item, false);
    }

    public void bindCommentWithFallback(CommentViewHolder holder, Comment item, boolean fallbackToAttachment) {
        // isCanReply acts as a one-shot highlight flag here. The first bind of a flagged comment
        // starts the fade and clears the flag, so later binds go to clearHighlight. If the holder
        // is already highlighted, it is cleared and the flag stays set.
        if (item.isCanReply()) {
            if(!holder.highlighted) {
                holder.highlight();
                item.setCanReply(false);
            }else
                holder.clearHighlight();
        } else {
            holder.clearHighlight();
        }
        if (item.getText() == null || item.getText().length() == 0) {
            if (fallbackToAttachment) {
                holder.textView.setText(context.getString(R.string.attachment));
                holder.textView.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setVisibility(View.GONE);
            }
        } else {
            holder.textView.setText(item.getText());
            holder.textView.setVisibility(View.VISIBLE);
        }
        // Only UserProfile and Group authors set the name and avatar. Any other attachment type
        // leaves these views as they were.
        Attachment a = item.getAttachment();
        if (a instanceof UserProfile) {
            final UserProfile user = (UserProfile) a;
            holder.nameView.setText(user.getName());

            // The first load reads only from Picasso's cache (OFFLINE). If that fails, the
            // callback repeats the load without the policy, so it may go to the network. The tag
            // groups all comment avatar requests so they can be paused or cancelled together.
            RequestCreator requestCreator = Picasso.get().load(user.getPhoto200());
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            requestCreator.tag("comments_tag");
            requestCreator.transform(new CircleTransform());
            requestCreator.into(holder.avatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // Same URL, tag and circle crop as before, but with no network policy this
                    // time.
                    RequestCreator rc = Picasso.get().load(user.getPhoto200());
                    rc.tag("comments_tag");
                    rc.transform(new CircleTransform());
                    rc.into(holder.avatar);
                }
            });
        } else if (a instanceof Group) {
            final Group group2 = (Group) a;
            holder.nameView.setText(group2.getName());

            // Same cache-first load with a network retry as for user authors, using the group's
            // photo.
            RequestCreator requestCreator = Picasso.get().load(group2.getPhoto200());
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            requestCreator.tag("comments_tag");
            requestCreator.transform(new CircleTransform());
            requestCreator.into(holder.avatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    RequestCreator rc = Picasso.get().load(group2.getPhoto200());
                    rc.tag("comments_tag");
                    rc.transform(new CircleTransform());
                    rc.into(holder.avatar);
                }
            });
        }
        // Status text takes priority: a sticky comment shows the lowercase "sending" string, a
        // pinned one shows the error string, and only other comments show the formatted date.
        if (item.isSticky())
            holder.dateView.setText(context.getString(R.string.sending).toLowerCase());
        else if (item.isPinned())
            holder.dateView.setText(context.getString(R.string.error_occurred));
        else
            holder.dateView.setText(CommonUtils.formatTimestamp(item.getDate(), true));
        // Visibility is decided here, before the reply suffix below is added, so it depends only
        // on the status or date text.
        if(holder.dateView.getText().length() == 0)
            holder.dateView.setVisibility(View.GONE);
        else
            holder.dateView.setVisibility(View.VISIBLE);
        // The counter shows the comment's stored count and liked flag, which toggleLike edits in
        // place, so a rebind keeps any local change.
        holder.likesButton.setText(String.valueOf(item.getLikesCount()));
        holder.likesButton.setHighlighted(item.isUserLiked());
        holder.likesButton.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
        holder.replyButton.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);

        // All three are bound on every call, so a recycled holder gets the new comment's collage,
        // attachments and poll.
        avatarLoader.bindCollage(holder.collage, item.getMeta().getCollage());
        avatarLoader.bindAttachments(holder.attachmentsLayout, item.getMeta().getAttachments());
        avatarLoader.bindPoll(holder.pollLayout, item.getMeta().getPoll());
        // For a reply with raw text, "for someone" and a mention tag of the replied-to user are
        // appended to the date line, and the result is run through TextFormatter.
        if(item.getRawText() != null && item.getReplyToUserId() != null)
            holder.dateView.setText(TextFormatter.format(holder.dateView.getText()+" "+context.getString(R.string.for_someone)+" "+ UserMention.toMentionTag(item.getReplyToUserId(), item.getRawText())));
    }

    /**
     * Does nothing for a null comment. Example: a comment with 10 likes that the user has not
     * liked shows 11 and the highlight as soon as the request starts. The server count then
     * replaces it, or a failure restores 10 and no highlight.
     */
    private void toggleLike(final Comment comment, final CounterImageButton button) {
        if (comment == null) return;

        // The tag is unique per author and comment id. While VkApi still holds a request under it,
        // further taps are ignored, so repeated taps cannot send overlapping requests.
        final String reqTag = "comment_likes_" + String.valueOf(comment.getFromId()) + '_' + String.valueOf(comment.getId());
        if (VkApi.getRequest(reqTag) != null) return;

        final RequestParams params = new RequestParams();
        params.put("type", ownerType);
        params.put("owner_id", ownerId);
        params.put("item_id", comment.getId());

        // These are captured before the request, so every callback computes from, or reverts to,
        // the state at tap time rather than the already-changed model.
        final boolean alreadyLiked = comment.isUserLiked();
        final int likesCount = comment.getLikesCount();
        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onStart() {
                // Update the like state right away; reverted if the request fails
                comment.setLikesCount(alreadyLiked ? likesCount - 1 : likesCount + 1);
                comment.setUserLiked(!alreadyLiked);

                // Errors while updating the button are printed and swallowed, so the model change
                // still stands.
                try {
                    button.setHighlighted(!alreadyLiked);
                    button.setText(String.valueOf(comment.getLikesCount()));
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            @Override
            public void onResult(ApiResponse response) {
                // A negative count in the response is ignored and the optimistic values from
                // onStart remain. Otherwise the server's count replaces the local guess.
                Likes l = Likes.fromHolder(response);
                if (l.getLikes() >= 0) {
                    comment.setLikesCount(l.getLikes());
                    comment.setUserLiked(!alreadyLiked);

                    try {
                        button.setHighlighted(!alreadyLiked);
                        button.setText(String.valueOf(comment.getLikesCount()));
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                // A network failure restores the captured count and liked flag on both the model
                // and the button.
                comment.setLikesCount(likesCount);
                comment.setUserLiked(alreadyLiked);

                try {
                    button.setHighlighted(alreadyLiked);
                    button.setText(String.valueOf(likesCount));
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            @Override
            public void onApiFailure(com.vk.admin.api.error.ApiError error) {
                // An API error reverts the same way as a network failure.
                comment.setLikesCount(likesCount);
                comment.setUserLiked(alreadyLiked);

                try {
                    button.setHighlighted(alreadyLiked);
                    button.setText(String.valueOf(likesCount));
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        };

        // The liked state at tap time picks delete or add, and both are enqueued under reqTag so
        // the duplicate check above sees them.
        if (alreadyLiked) {
            VkApi.likesApi().delete(params).enqueue(reqTag, callback);
        } else {
            VkApi.likesApi().add(params).enqueue(reqTag, callback);
        }
    }


    /**
     * The reply and date handlers cast the adapter's listener to this type, so a listener that
     * handles those clicks must implement it.
     */
    public interface OnCommentActionListener extends OnItemClickListener{
        void onReplyClick(Comment c, int pos);
        void onTimeClick(Comment c, int pos);
    }

    /**
     * Wraps the header or footer view with no binding logic.
     */
    class StubViewHolder extends RecyclerView.ViewHolder {
        public StubViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the row's views and wires its clicks once. Handlers read getLayoutPosition at click
     * time, so they act on whichever comment the row shows now.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder{

        protected View root;
        protected ImageView avatar;
        protected TextView nameView;
        protected TextView textView;
        protected TextView dateView;
        protected CollageView collage;
        protected ViewGroup attachmentsLayout;
        protected CounterImageButton likesButton;
        protected ImageButton replyButton;
        protected View divider;
        protected ViewGroup pollLayout;
        protected ObjectAnimator highlightAnimator;
        /**
         * True from the start of a highlight fade until clearHighlight runs or the fade ends.
         */
        private boolean highlighted = false;

        public CommentViewHolder(View v) {
            super(v);
            root = v;
            avatar = (ImageView) v.findViewById(R.id.avatar);
            nameView = (TextView) v.findViewById(R.id.name_text_view);
            textView = (TextView) v.findViewById(R.id.text_view);
            dateView = (TextView) v.findViewById(R.id.date_text_view);
            collage = (CollageView) v.findViewById(R.id.collage_view);
            // The collage width is forced to the adapter's collageWidth before the first layout.
            collage.getLayoutParams().width = collageWidth;
            attachmentsLayout = (ViewGroup) v.findViewById(R.id.attachments_layout);
            likesButton = (CounterImageButton) v.findViewById(R.id.likes_button);
            divider = v.findViewById(R.id.divider);
            pollLayout = (ViewGroup) v.findViewById(R.id.poll_layout);

            likesButton.applyCompactLayout();
            likesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read on each click because a recycled holder may show a
                    // different item than when it was created.
                    int position = getLayoutPosition();
                    Attachment a = getItem(position);
                    Comment c = (Comment) a;
                    toggleLike(c, likesButton);
                }
            });

            replyButton = (ImageButton) v.findViewById(R.id.reply_button);
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reply clicks are forwarded only when a listener is set.
                    if (listener != null) {
                        int position = getLayoutPosition();
                        Comment c = (Comment) getItem(position);
                        ((OnCommentActionListener) listener).onReplyClick(c, position);
                    }
                }
            });

            // Action visibility is set when a holder is created and again on every bind.
            likesButton.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
            replyButton.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);

            // Both listeners are field initializers declared below, and Java runs those before the
            // constructor body, so they are already set here.
            v.setOnClickListener(itemClickListener);
            avatar.setOnClickListener(avatarClickListener);
            // The name color is taken from the theme's primary color once, at holder creation.
            nameView.setTextColor(ThemeColors.getColorPrimary());
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The date click is forwarded only for comments with raw text. Any exception
                    // from the lookup or cast is printed instead of thrown.
                    if(listener != null){
                        int position = getLayoutPosition();
                        try {
                            Attachment a = getItem(position);
                            Comment c = (Comment) a;
                            if(c.getRawText() != null)
                                ((OnCommentActionListener) listener).onTimeClick(c, position);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Only when an animator exists and the row is highlighted does this cancel the fade and
         * restore the theme's selectableItemBackground. The resource id falls back to 0 if the
         * attribute is missing, and the TypedArray is recycled after reading.
         */
        public void clearHighlight(){
            if(highlightAnimator!=null && highlighted) {
                highlightAnimator.cancel();
                int[] attrs = {R.attr.selectableItemBackground};
                TypedArray ta = context.obtainStyledAttributes(attrs);
                int resId = ta.getResourceId(0, 0);
                root.setBackgroundResource(resId);
                ta.recycle();
            }
            highlighted = false;
        }

        /**
         * A second call on a highlighted holder clears the highlight instead of restarting it.
         */
        public void highlight(){
            if(highlighted){
                clearHighlight();
            } else {
                highlighted = true;
                // ArgbEvaluator blends each color channel from a translucent black to fully
                // transparent over 2000 ms, calling setBackgroundColor on the root view.
                highlightAnimator = ObjectAnimator.ofObject(root, "backgroundColor", new ArgbEvaluator(), 0x30000000, 0x00000000);
                highlightAnimator.setDuration(2000);
                highlightAnimator.start();
                highlightAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        highlighted = false;
                        clearHighlight();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }

        /**
         * getLayoutPosition can be -1 or past the end for a row being laid out or removed. The
         * range check prevents an index error before the comment's author is opened with
         * CommonUtils.openPeer.
         */
        View.OnClickListener avatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getLayoutPosition();
                if (position >= 0 && position < items.size()) {
                    Object obj = items.get(position);
                    if (obj instanceof Comment) {
                        Comment commentObj = (Comment) obj;
                        Attachment attachmentObj = commentObj.getAttachment();
                        CommonUtils.openPeer(context, attachmentObj);
                    }
                }
            }
        };

        /**
         * Passes the raw list entry and its position to the listener, after the same range check
         * as the avatar handler.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getLayoutPosition();
                if (listener != null && position >= 0 && position < items.size()) {
                    Attachment o = items.get(position);
                    listener.onItemClick(o, position);
                }
            }
        };
    }
}
