/*
 * Shows an icon next to a counter label and switches both between a normal and a highlighted look.
 * The icons come from XML attributes when the view is inflated from a layout; setHighlighted swaps
 * the drawable and the label colour, setText hides the label for empty or zero counts, and
 * applyCompactLayout shrinks both parts for tighter rows.
 */
package com.vk.admin.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;

public class CounterImageButton extends LinearLayout {
    private MyTextView counterText;
    private ImageView iconView;
    private Drawable icon;
    private Drawable highlightedIcon;
    private Context context;

    public CounterImageButton(Context context) {
        super(context);
        this.context = context;
        initView(null);
    }

    public CounterImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }

    public CounterImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.counter_image_button, this);
        counterText = ((MyTextView) view.findViewById(R.id.text_view));
        iconView = ((ImageView) view.findViewById(R.id.image_view));
        if (attrs != null) {
            // Index 0 is the normal icon and 1 the highlighted one, per the
            // R.styleable.CounterImageButton order.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CounterImageButton);
            icon = typedArray.getDrawable(0);
            highlightedIcon = typedArray.getDrawable(1);
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
        }
        // This sets icon even when the attribute was missing, so the image view is then cleared; a
        // view created in code with no attributes has both icons null.
        setHighlighted(false);

    }

    /**
     * Highlighted uses the second drawable and normal the first, each paired with its own fixed
     * label colour.
     */
    public void setHighlighted(boolean highlighted) {
        int color;
        if (highlighted) {
            iconView.setImageDrawable(highlightedIcon);
            color = 0xffff3347;
        } else {
            iconView.setImageDrawable(icon);
            color = 0xff676e75;
        }
        counterText.setTextColor(color);

    }

    public void setText(String text) {
        // Treats null, the empty string and exactly "0" as no count and removes the label from
        // layout; "00" or " 0" would still be shown.
        if (text == null || text.length() == 0 || text.equals("0")) {
            counterText.setVisibility(GONE);
        } else {
            counterText.setVisibility(VISIBLE);
            counterText.setText(text);
        }
    }

    /**
     * Edits the existing layout params in place: the icon becomes 18 dp square with no right
     * margin and the label's left margin is halved, so a second call halves it again.
     */
    public void applyCompactLayout() {
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams imageLayoutParams = ((LayoutParams) iconView.getLayoutParams());
        imageLayoutParams.width = CommonUtils.dpToPx(18.0F);
        imageLayoutParams.height = CommonUtils.dpToPx(18.0F);
        imageLayoutParams.rightMargin = 0;
        LayoutParams textLayoutParams = (LayoutParams) counterText.getLayoutParams();
        textLayoutParams.leftMargin /= 2;
        counterText.invalidate();
        iconView.invalidate();
    }
}
