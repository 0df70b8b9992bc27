/* Stand-in for the emoji library's EmojiTextView (com.vanniktech.emoji): the framework's TextView,
 * which draws emojis with the system font, with setEmojiSize to size them. */
package com.vanniktech.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiTextView extends TextView {
    private int emojiSize;

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Size of the emojis in px; the text is sized again at once. */
    public void setEmojiSize(int pixels) {
        this.emojiSize = pixels;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (emojiSize > 0 && text != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            EmojiSizeSpans.apply(builder, emojiSize);
            super.setText(builder, type);
        } else {
            super.setText(text, type);
        }
    }
}
