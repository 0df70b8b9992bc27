/* Stand-in for the emoji library's EmojiEditText (com.vanniktech.emoji): the framework's EditText,
 * which draws emojis with the system font, with setEmojiSize to size them as they are typed. */
package com.vanniktech.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiEditText extends EditText {
    private int emojiSize;

    public EmojiEditText(Context context) {
        this(context, null);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (emojiSize > 0) {
                    EmojiSizeSpans.apply(s, emojiSize);
                }
            }
        });
    }

    /** Size of the emojis in px. */
    public void setEmojiSize(int pixels) {
        this.emojiSize = pixels;
        EmojiSizeSpans.apply(getText(), pixels);
    }
}
