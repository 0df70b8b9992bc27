/*
 * Renders one Message2 inside the inflated message_item_content layout: sender title and avatar,
 * date, body text, collage, attachments, market goods and forwarded messages. bind delegates to
 * bindMessage, which can call bindForwarded. That method flattens the forwarded tree with
 * collectChildren and adds one child MessageContentView per message, each bound without its own
 * forwarding and given a narrower width. For plain text, wrapText, appendWord and splitWord
 * predict the line breaks within attachmentsWidth, so the text view can be sized to its widest
 * line and padded with spacer characters after the last one. attachmentsWidth must be set before
 * binding, and spacer and spaceWidth are shared by every instance.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.vk.admin.utils.AttachmentsLayoutBuilder;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageContentView extends FrameLayout {
    private Context context;
    private ImageView avatarView;
    private MyTextView titleView, textView, dateView;
    private CollageView collageView;
    private ViewGroup attachmentsLayout, goodsLayout, forwardLayout;
    /**
     * Pixel width applied to the collage, attachments, goods and forwarded layouts, and used as
     * the wrap limit for the body. It stays 0 until setAttachmentsWidth or a market-item bind
     * changes it.
     */
    private int attachmentsWidth = 0;

    public CollageView getCollageView() {
        return collageView;
    }

    /**
     * The medium face styles messages that have an action type, and the regular face styles all
     * others.
     */
    private static Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL),
            regularTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
    /**
     * Set once in initViews by the first instance and then reused. spacer is the padding unit
     * appended after text, and spaceWidth is its width in pixels under that first text view's
     * paint.
     */
    private static String spacer;
    private static int spaceWidth = 0;
    /**
     * indentLarge (forwarded messages) or indentSmall (all others) is the room reserved after the
     * last text line. textPadding is subtracted from the wrap width.
     */
    private static int indentLarge = CommonUtils.dpToPx(59.0F),
            indentSmall = CommonUtils.dpToPx(39.0F),
            textPadding = CommonUtils.dpToPx(4.0F);
    /**
     * These read resources through App.getInstance() during class initialization, so the
     * application instance must exist before this class is first used.
     */
    private static int textColor = ContextCompat.getColor(App.getInstance(), R.color.text_primary);
    private static int textSize = (int) App.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_big);
    /**
     * Fixed width that replaces attachmentsWidth whenever the message carries market items.
     */
    private static int maxWidth = CommonUtils.dpToPx(150.0F);
    /**
     * Must be called before bind. bindForwarded uses it to give each child view the parent width
     * minus its indicator bars.
     */
    public void setAttachmentsWidth(int width) {
        attachmentsWidth = width;
    }

    public MessageContentView(Context context) {
        this(context, null);
    }

    /**
     * Depth-first pre-order walk of the forwarded tree. It appends each message to result and its
     * depth to levels at the same index. Direct children get the passed level and each further
     * nesting adds one, so for A forwarding B, which forwards C, result is [B, C] with levels [1,
     * 2].
     */
    private void collectChildren(Message2 message, ArrayList<Message2> result, ArrayList<Integer> levels, int level) {
        if(message.getForwardedMessages() != null) {
            ArrayList<Message2> children = (ArrayList<Message2>) (ArrayList) message.getForwardedMessages();
            for (Message2 child : children) {
                result.add(child);
                levels.add(level);
                collectChildren(child, result, levels, level + 1);
            }
        }
    }

    /**
     * Cuts a word that is too wide into pieces narrower than maxWidth. It grows a substring one
     * character at a time and cuts just before the character that reaches the limit. With 10 px
     * per character and maxWidth 25, "abcde" becomes ["ab", "cd", "e"]. An empty word, or one that
     * already fits, comes back as a single-element fixed-size list.
     */
    private List<String> splitWord(String word, float maxWidth, Paint paint)
    {
        if(TextUtils.isEmpty(word) || paint.measureText(word) <= maxWidth)
            return Arrays.asList(word);

        List<String> result = new ArrayList<>();
        int currentPos = 0, currentPartStart = 0;
        while(currentPos+1 <= word.length())
        {
            if(paint.measureText(word.substring(currentPartStart, currentPos + 1)) >= maxWidth)
            {
                result.add(word.substring(currentPartStart, currentPos));
                currentPartStart = currentPos;
            }
            currentPos++;
            // The final piece is flushed here, since the loop ends without another width check.
            if(currentPos == word.length())
            {
                result.add(word.substring(currentPartStart, currentPos));
            }
        }
        return result;
    }

    public MessageContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the child views are found before any bind call.
     */
    public MessageContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Shows the whole forwarded tree as one flat column. Each descendant becomes its own child
     * view, and indicator bars show its depth. Each child is bound with withForward false because
     * collectChildren has already included that child's own forwarded messages. When there are no
     * forwarded messages, the container is hidden.
     */
    private void bindForwarded(Message2 message, AttachmentsLayoutBuilder builder) {
        if(message.getForwardedMessages() != null) {
            ArrayList<Message2> children = new ArrayList<Message2>();
            ArrayList<Integer> levels = new ArrayList<Integer>();
            collectChildren(message, children, levels, 1);
            // Clears views from a previous bind before adding the new children.
            forwardLayout.removeAllViews();
            forwardLayout.setVisibility(VISIBLE);

            int itemPadding = CommonUtils.dpToPx(2.0F);
            for (int i = 0; i < children.size(); i++) {
                int level = levels.get(i);
                Message2 child = children.get(i);
                MessageContentView cv = new MessageContentView(context);
                ViewGroup fwdLayout = (ViewGroup) cv.findViewById(R.id.fwd_indicators_layout);
                fwdLayout.setVisibility(View.VISIBLE);
                (cv.findViewById(R.id.title_layout)).setPadding(0, itemPadding * 2, 0,0);
                // One vertical indicator bar per nesting level
                for (int l = 0; l < level; l++) {
                    View indicator = new View(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemPadding, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, itemPadding * 2, 0);
                    fwdLayout.addView(indicator, params);
                    indicator.setBackgroundColor(ThemeColors.getCachedInstance().getColorLinks());
                }
                // Each level takes itemPadding for the bar plus itemPadding * 2 of margin, and a
                // further itemPadding * 2 is removed. So the child width is attachmentsWidth -
                // itemPadding * (3 * level + 2); with itemPadding 6 px and level 2 that subtracts
                // 48 px.
                cv.setAttachmentsWidth(attachmentsWidth - (itemPadding * level + level * itemPadding * 2 + itemPadding * 2));
                // Only the last flattened child gets isLast true, which lets it reserve trailing
                // room after its text.
                cv.bindMessage(child, builder, false, i == children.size()-1);
                forwardLayout.addView(cv);
            }
        } else {
            forwardLayout.setVisibility(GONE);
        }
    }

    /**
     * Entry point for a top-level message. isLast is false, so trailing room after the text is
     * reserved only when needForward is true.
     */
    public void bind(Message2 message, AttachmentsLayoutBuilder builder, boolean needForward) {
        bindMessage(message, builder, needForward, false);
    }

    /**
     * Binds forwarded messages first, then sizes and fills the attachment containers, then the
     * header, and finally the text view. Any exception stops the remaining steps and is only
     * printed, leaving the view partly bound.
     */
    public void bindMessage(final Message2 message, AttachmentsLayoutBuilder builder, boolean withForward, boolean isLast) {
        try {
            Spanned text = message.getText();

            if (withForward) {
                bindForwarded(message, builder);
            }

            // Market items force the fixed maxWidth. The field keeps this value for later binds of
            // this view until setAttachmentsWidth is called again.
            if (message.getAttachments().getMarketItems() != null) {
                attachmentsWidth = maxWidth;
                builder.setCollageSize(attachmentsWidth);
            }

            // Every container and the builder's collage size get the same width, so they line up
            // in one column.
            builder.setCollageSize(attachmentsWidth);
            collageView.getLayoutParams().width = attachmentsWidth;
            attachmentsLayout.getLayoutParams().width = attachmentsWidth;
            goodsLayout.getLayoutParams().width = attachmentsWidth;
            forwardLayout.getLayoutParams().width = attachmentsWidth;

            builder.bindCollage(collageView, message.getAttachments().getCollage());
            builder.bindAttachments(attachmentsLayout, message.getAttachments().getAttachments(), message.isForwarded());
            builder.bindGoodItem(goodsLayout, message.getAttachments().getMarketItems());

            // The date's visibility is only turned on here, never off.
            if (message.isHeaderVisible()) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(CommonUtils.formatTimestamp(message.getDate(), true));
            }

            // Since && binds tighter than ||, the title shows when withForward is false, or when
            // the message is outgoing or forwarded and has no action type. So forwarded children,
            // which are bound with withForward false, always show their sender.
            if(!withForward || (message.isOutgoing() || message.isForwarded()) && message.getActionType() == null) {
                final Attachment attachment = message.getSender();
                int color = 0;
                if (attachment instanceof UserProfile) {
                    final UserProfile profile = (UserProfile) attachment;
                    titleView.setText(profile.getName());
                    if (message.isHeaderVisible()) {
                        RequestCreator avatarRequest = Picasso.get().load(profile.getPhoto100());
                        avatarRequest.networkPolicy(NetworkPolicy.OFFLINE);
                        avatarRequest.transform(new CircleTransform());

                        // Try the cached avatar first, fall back to the network on failure
                        avatarRequest.into(avatarView, new Callback() {
                            @Override
                            public void onSuccess() { }

                            @Override
                            public void onError(Exception e) {
                                RequestCreator avatarRequest = Picasso.get().load(profile.getPhoto100());
                                avatarRequest.transform(new CircleTransform());

                                avatarRequest.into(avatarView);
                            }
                        });

                        avatarView.setVisibility(View.VISIBLE);
                    }

                    // Users and groups get the same title color. It stays 0 when the sender is
                    // neither.
                    color = 0xFF5181B8;
                } else if (attachment instanceof Group) {
                    final Group group = (Group) attachment;
                    titleView.setText(group.getName());

                    if (message.isHeaderVisible()) {
                        // Same cache-first avatar load as for users, using the group's 200 px
                        // photo.
                        RequestCreator avatarRequest = Picasso.get().load(group.getPhoto200());
                        avatarRequest.networkPolicy(NetworkPolicy.OFFLINE);
                        avatarRequest.transform(new CircleTransform());

                        avatarRequest.into(avatarView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                RequestCreator avatarRequest = Picasso.get().load(group.getPhoto200());
                                avatarRequest.transform(new CircleTransform());

                                avatarRequest.into(avatarView);
                            }
                        });

                        avatarView.setVisibility(View.VISIBLE);
                    }

                    color = 0xFF5181B8;
                }
                titleView.setTextColor(color);
                titleView.setVisibility(View.VISIBLE);
                // Tapping the title opens the captured sender through CommonUtils.openPeer.
                titleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.openPeer(context, attachment);
                    }
                });
            } else {
                titleView.setVisibility(View.GONE);
            }

            // Messages with an action type use the secondary color, 13 sp and the medium face.
            // Others restore the default color, pixel size and regular face, which matters when
            // the view is bound again for a different kind of message.
            if(message.getActionType() != null) {
                textView.setTextColor(ThemeColors.getCachedInstance().getColorTextSecondary());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setTypeface(mediumTypeface);
            } else {
                textView.setTextColor(textColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setTypeface(regularTypeface);
            }

            if (text != null && text.length() > 0) {
                if (message.getActionType() != null) {
                    // Action text gets two spaces on each side and wraps its content, so it skips
                    // the line-width measuring below.
                    textView.setText("  " + text + "  ");
                    textView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                } else {
                    int indent;
                    if (message.isForwarded())
                        indent = indentLarge;
                    else
                        indent = indentSmall;

                    // This local maxWidth shadows the static field and starts at WRAP_CONTENT
                    // (-2), so the first measured line always replaces it. If wrapText returns no
                    // lines, the view keeps wrapping its content.
                    int maxWidth = LayoutParams.WRAP_CONTENT, measuredTextWidth = 0;

                    // wrapText runs on the raw body while the view shows the Spanned text. After
                    // the loop, measuredTextWidth holds the width of the last line only, and that
                    // width decides the trailing room.
                    List<String> lines = wrapText(message.getBody(), attachmentsWidth - textPadding, textView.getPaint());
                    for (int i = 0; i < lines.size(); i++) {
                        String line = lines.get(i);
                        measuredTextWidth = (int) Math.ceil(textView.getPaint().measureText(line));
                        if (measuredTextWidth > maxWidth)
                            maxWidth = measuredTextWidth;
                    }

                    // Trailing non-breaking spaces reserve room after the last line
                    String spaces = " ";
                    // Trailing room is added only to text-only messages without an action type
                    // that are either bound with forwarding or are the last forwarded child.
                    if (!message.getAttachments().hasItems() && message.getActionType() == null && (withForward || isLast)) {
                        int spacesCount;
                        // If the last line plus indent fits, a whole indent of spacers is added
                        // and single-line text grows by indent; for example, a 120 px indent with
                        // 6 px spacers gives 18. Otherwise only the leftover width is filled, with
                        // at least one spacer; 600 - 570 = 30 px gives 3.
                        if (measuredTextWidth + indent < attachmentsWidth) {
                            if (lines.size() == 1) maxWidth += indent;
                            spacesCount = indent / spaceWidth - 2;
                        } else {
                            spacesCount = (int) (attachmentsWidth - measuredTextWidth) / spaceWidth - 2;
                            if (spacesCount < 1) spacesCount = 1;
                        }

                        for (int i = 0; i < spacesCount; i++) {
                            spaces += spacer;
                        }
                    }

                    textView.setText(TextUtils.concat(text, spaces));
                    // Fixes the text view to the widest predicted line, so short messages do not
                    // stretch to the full column.
                    textView.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT));
                }
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout into this view and caches the child views. LinkTouchMethod on the body
     * makes only touches on links count as handled by the text.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.message_item_content, this);
        textView = (MyTextView) findViewById(R.id.text);
        textView.setMovementMethod(MyTextView.LinkTouchMethod.getInstance());
        titleView = (MyTextView) findViewById(R.id.title);
        collageView = (CollageView) findViewById(R.id.collage_view);
        attachmentsLayout = (ViewGroup) findViewById(R.id.attachments_layout);
        goodsLayout = (ViewGroup) findViewById(R.id.goods_layout);
        forwardLayout = (ViewGroup) findViewById(R.id.fwd_messages_layout);
        avatarView = (ImageView) findViewById(R.id.avatar);
        dateView = (MyTextView) findViewById(R.id.date);

        // Both statics are filled by the first instance only, and later instances reuse them.
        if(spacer == null) {
            spacer = CommonUtils.stripHtml("&#160;");
        }
        if(spaceWidth == 0) {
            spaceWidth = (int) Math.ceil(textView.getPaint().measureText(spacer));
        }
    }

    /**
     * Predicts how a body will break into lines at maxWidth. Each newline becomes a separate token
     * starting with \r, which forces a break in appendWord. Each space-separated token is either
     * appended whole or first cut by splitWord. Remaining words form the last line, so "ab cd\nef"
     * with room for both words gives ["ab cd", "\ref"].
     */
    public List<String> wrapText(String inString, float maxWidth, Paint paint)
    {
        List<String> result = new ArrayList<>();
        ArrayList<String> currentString = new ArrayList<>();

        inString = inString.replace("\n", " \r");
        String[] words = inString.split(" ");

        for (int i = 0; i < words.length; i++) {
            String currentWord = words[i];
            // A word measuring at least maxWidth is split, so no single word can exceed the limit.
            if(paint.measureText(currentWord) < maxWidth) {
                appendWord(maxWidth, paint, result, currentString, currentWord);
            }
            else {
                List<String> partWords = splitWord(currentWord, maxWidth, paint);
                for (String word : partWords) {
                    appendWord(maxWidth, paint, result, currentString, word);
                }
            }
        }

        if(!currentString.isEmpty())
        {
            result.add(TextUtils.join( " ", currentString));
        }

        return result;
    }

    /**
     * Adds the word to the current line. If the joined line reaches maxWidth or the word carries
     * \r, the line without this word is flushed to result and the word starts the next line. When
     * the word is the first of its line, the flushed line is an empty string.
     */
    private void appendWord(float maxWidth, Paint paint, List<String> result, ArrayList<String> currentString, String currentWord) {
        currentString.add(currentWord);
        if(paint.measureText(TextUtils.join(" ", currentString)) >= maxWidth || currentWord.contains("\r"))
        {
            currentString.remove(currentString.size()-1);
            result.add(TextUtils.join(" ", currentString));
            currentString.clear();
            currentString.add(currentWord);
        }
    }
}
