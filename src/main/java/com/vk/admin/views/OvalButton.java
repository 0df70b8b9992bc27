/*
 * Inflates a layout holding a text view inside a background container, and paints that container
 * with an oval drawable tinted from the session's primary button colors, with white text. init
 * runs from each constructor, reads the colors from App.sessionState and passes them to
 * applyColors, which callers can run again later to recolor the button. On newer platforms the
 * background changes color while pressed; on older ones it shows only the normal color.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;

public class OvalButton extends FrameLayout {

    private TextView textView;
    private ViewGroup backgroundView;

    /**
     * Colors chosen in init; applyColors works on its own arguments and does not update these
     * fields.
     */
    private int backgroundColor = 0;
    private int pressedColor = 0;
    private int textColor = 0;

    /**
     * Kept so that applyColors can load drawables after construction.
     */
    private Context context;

    public OvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public OvalButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater.from(context).inflate(R.layout.oval_button, this);

        textView = (TextView) findViewById(R.id.text_view);
        backgroundView = (ViewGroup) findViewById(R.id.background);

        backgroundColor = App.sessionState.getPrimaryButtonNormal();
        pressedColor = App.sessionState.getPrimaryButtonPressed();
        textColor = Color.WHITE;

        applyColors(backgroundColor, pressedColor, textColor);

        // an empty listener makes the view clickable, so the pressed state is shown
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void applyColors(int backgroundColor, int pressedColor, int textColor) {

        textView.setTextColor(textColor);

        StateListDrawable sld = new StateListDrawable();
        // Each copy is mutated so its color filter does not reach the other copy or other users of
        // the same drawable resource.
        Drawable normal = ContextCompat.getDrawable(context, R.drawable.circle_s).mutate();
        normal.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
        Drawable pressed = ContextCompat.getDrawable(context, R.drawable.circle_s).mutate();
        pressed.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
        // The pressed entry must come before the empty state set, because StateListDrawable takes
        // the first matching entry and an empty set matches every state.
        sld.addState(new int[] {android.R.attr.state_pressed}, pressed);
        sld.addState(new int[] {  }, normal);
        sld.setExitFadeDuration(100);

        // setBackground exists only from API 16, so only there is the state list used; older
        // levels get one tinted drawable with no pressed color.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            backgroundView.setBackground(sld);
        } else {
            backgroundView.setBackgroundResource(R.drawable.circle_s);
            backgroundView.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
        }

    }

    public void setText(String text) {
        textView.setText(text);
    }



}
