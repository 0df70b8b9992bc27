/*
 * Card with a title and a text body, inflated from a fixed layout. The convenience constructor can
 * fill both, and the body can be made link-clickable afterwards.
 */
package com.vk.admin.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.admin.R;

public class InselTextBlock extends FrameLayout{

    private TextView title;
    private TextView text;
    private Context context;

    public InselTextBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews(){
        LayoutInflater.from(context).inflate(R.layout.insel_text_block, this);
        title = (TextView) findViewById(R.id.title);
        // The layout's text view must be a MyTextView, or this cast fails.
        text = (MyTextView) findViewById(R.id.text);
    }

    /**
     * Lets links in the body text respond to taps.
     */
    public void enableLinkMovement() {
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public InselTextBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public InselTextBlock(Context context, CharSequence title, CharSequence text) {
        super(context);
        this.context = context;
        initViews();
        this.text.setText(text);
        this.title.setText(title);
    }
}
