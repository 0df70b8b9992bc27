/*
 * Inflates a fixed layout into a vertical LinearLayout and keeps references to its header, text,
 * attachment areas and counter buttons. setPost fills the header and text, then hands the collage,
 * attachments, goods and poll areas to an AttachmentsLayoutBuilder. hideSource, showActions and
 * setReposted adapt the same view to a plain or a reposted post. reset undoes what hideSource and
 * showActions change, so binding a reused view should start with reset before setPost.
 */
package com.vk.admin.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.admin.R;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.WallPost;
import com.vk.admin.utils.AttachmentsLayoutBuilder;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;

/**
 * The content of one wall post: author header with date and overflow button, text, photo collage,
 * other attachments, goods and poll. Used for posts in lists and for reposted posts under them.
 */
public class WallItemContentView extends LinearLayout {

    private View headerLayout;
    private ImageView avatar;
    private TextView nameView;
    private TextView dateView;
    private View overflow;
    private TextView textView;
    private CollageView collageView;
    private ViewGroup attachmentsLayout;
    private ViewGroup goodsLayout;
    private ViewGroup pollLayout;
    private View actionsLayout;
    private CounterImageButton likesButton;
    private CounterImageButton repostsButton;
    private CounterImageButton commentsButton;

    public WallItemContentView(Context context) {
        super(context);
        init();
    }

    public WallItemContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // With this view as root and attach set to true, the layout's children go directly under
        // this view. Every findViewById below depends on the ids in that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.wall_item_content, this, true);
        headerLayout = findViewById(R.id.header_layout);
        avatar = (ImageView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name_text_view);
        dateView = (TextView) findViewById(R.id.date_text_view);
        overflow = findViewById(R.id.overflow_button);
        textView = (TextView) findViewById(R.id.text_view);
        // Without LinkMovementMethod, link spans in the post text would be drawn but would not
        // respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        collageView = (CollageView) findViewById(R.id.collage_view);
        attachmentsLayout = (ViewGroup) findViewById(R.id.attachments_layout);
        goodsLayout = (ViewGroup) findViewById(R.id.goods_layout);
        pollLayout = (ViewGroup) findViewById(R.id.poll_layout);
        actionsLayout = findViewById(R.id.actions_layout);
        likesButton = (CounterImageButton) findViewById(R.id.content_likes_button);
        repostsButton = (CounterImageButton) findViewById(R.id.content_reposts_button);
        commentsButton = (CounterImageButton) findViewById(R.id.content_comments_button);
    }

    /**
     * Clears what a previous post left: text, header, and the source and actions visibility.
     */
    public void reset() {
        // Reverses hideSource and showActions from an earlier bind.
        headerLayout.setVisibility(VISIBLE);
        actionsLayout.setVisibility(GONE);
        nameView.setText("");
        dateView.setText("");
        // Cleared because setPost leaves the avatar untouched when the author has no photo, which
        // would otherwise keep the previous author's image.
        avatar.setImageDrawable(null);
        textView.setText("");
        textView.setVisibility(GONE);
    }

    /**
     * Binds the post. With shortText a long post shows its preview text, otherwise the full text.
     */
    public void setPost(WallPost post, AttachmentsLayoutBuilder builder, boolean shortText) {
        Attachment author = post.getAuthor();
        nameView.setText(CommonUtils.getSenderName(author));
        dateView.setText(CommonUtils.formatTimestamp(post.getDate(), true));
        String photo = null;
        // Only UserProfile and Group authors supply a photo URL; any other author type, or an
        // empty URL, loads nothing.
        if (author instanceof UserProfile) {
            photo = ((UserProfile) author).getPhoto200();
        } else if (author instanceof Group) {
            photo = ((Group) author).getPhoto200();
        }
        if (photo != null && photo.length() > 0) {
            Picasso.get().load(photo).transform(new CircleTransform()).into(avatar);
        }

        CharSequence text = shortText && post.isLongText() ? post.getShortText() : post.getFullText();
        // A null or empty text hides the view, so it takes no space in the post.
        if (text != null && text.length() > 0) {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        } else {
            textView.setVisibility(GONE);
        }

        // Each builder call gets its own area and the matching part of the post's options, so all
        // four areas are rebound on every setPost.
        AttachmentInfo options = post.getOptions();
        builder.bindCollage(collageView, options.getCollage());
        builder.bindAttachments(attachmentsLayout, options.getAttachments());
        builder.bindGoodItem(goodsLayout, options.getMarketItems());
        builder.bindPoll(pollLayout, options.getPoll());

        // Counter texts come preformatted from the post. The highlight marks the user's own like
        // or repost, and comments have no highlight.
        likesButton.setText(post.getLikesText());
        likesButton.setHighlighted(post.isLikedByUser());
        repostsButton.setText(post.getRepostsText());
        repostsButton.setHighlighted(post.isRepostedByUser());
        commentsButton.setText(post.getCommentsText());
    }

    /**
     * Only changes the width in the layout params, so it takes effect on the next layout pass.
     */
    public void setCollageViewWidth(int width) {
        collageView.getLayoutParams().width = width;
    }

    public void setHeaderClickListener(View.OnClickListener listener) {
        headerLayout.setOnClickListener(listener);
    }

    /**
     * Exposed so the caller can attach its own handling to the overflow button.
     */
    public View getOverflow() {
        return overflow;
    }

    /**
     * Shows the likes, reposts and comments counters under the post.
     */
    public void showActions() {
        actionsLayout.setVisibility(VISIBLE);
    }

    /**
     * Hides the author header.
     */
    public void hideSource() {
        headerLayout.setVisibility(GONE);
    }

    /**
     * A reposted post is indented under the post that shares it and has no overflow button.
     */
    public void setReposted(boolean reposted) {
        // 12 dp is converted to pixels for the screen density, and the other padding sides are
        // kept. Passing false sets the left padding back to 0 and shows the overflow button again.
        int left = reposted ? CommonUtils.dpToPx(12) : 0;
        setPadding(left, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        overflow.setVisibility(reposted ? GONE : VISIBLE);
    }
}
