/*
 * Inflates a layout with an image and a text, and offers setters for the text, for the icon with a
 * tinted background, and for a reset to a plain circle background. imageView is public so callers
 * can change it directly.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;

public class RoundButton extends FrameLayout {

    public ImageView imageView;
    private TextView textView;

    private Context context;

    public RoundButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }


    private void init() {
        LayoutInflater.from(context).inflate(R.layout.round_button, this);

        textView = (TextView) findViewById(R.id.textView);
        imageView = (ImageView) findViewById(R.id.imageView);

        App.sessionState.getPrimaryButtonNormal();
        App.sessionState.getPrimaryButtonPressed();
    }

    /**
     * The tint goes on the image view's background, not the icon, and MULTIPLY mixes the color
     * into that background's pixels. The image view must have a background, such as the one
     * resetStyle sets.
     */
    public void setIconWithTint(int resId, int color) {
        imageView.setImageResource(resId);

        imageView.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Clears the padding and sets a fresh circle background, replacing any earlier tinted one.
     */
    public void resetStyle() {
        imageView.setPadding(0,0,0,0);
        imageView.setBackgroundResource(R.drawable.circle);
    }
}
