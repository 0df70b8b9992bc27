/*
 * Button that, on construction, turns off all caps and uses the button_elevation state animator on
 * Lollipop and newer. It builds its background tint from the MyButton style attribute, with colors
 * from ThemeColors.
 */
package com.vk.admin.views;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;

public class MyButton extends AppCompatButton {
    private Context context;
    /**
     * Kept only so applyStyle, called from the constructor, can read the styled attributes.
     */
    private AttributeSet attrs;

    public MyButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.attrs = attrs;
        applyStyle();
    }

    private void applyStyle() {
        setAllCaps(false);
        // setStateListAnimator exists only from Lollipop, so older devices keep the default button
        // look.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.animator.button_elevation));
        }

        // Attribute 0 of R.styleable.MyButton chooses style 0, 1 or 2, each setting the text color
        // and the normal, pressed and disabled colors.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyButton, 0, 0);
        if(typedArray.hasValue(0)) {
            int style = typedArray.getInt(0, 0);
            // background and pressedBackground stay 0, a fully transparent color, unless a case
            // sets them, so style 0 keeps a transparent normal background.
            int background = 0, pressedBackground = 0, disabledBackground;
            switch (style) {
                case 0: {
                    setTextColor(ThemeColors.getCachedInstance().getPrimaryColor());
                    pressedBackground = 0x30000000;
                    disabledBackground = 0;
                    break;
                }
                case 1: {
                    background = ThemeColors.getCachedInstance().getPrimaryColor();
                    pressedBackground = ThemeColors.getCachedInstance().getPrimaryButtonPressed();
                    disabledBackground = ThemeColors.getCachedInstance().getPrimaryButtonDisabled();
                    setTextColor(0xffffffff);
                    break;
                }
                case 2: {
                    background = ThemeColors.getCachedInstance().getSecondaryButtonNormal();
                    pressedBackground = ThemeColors.getCachedInstance().getSecondaryButtonPressed();
                    disabledBackground = ThemeColors.getCachedInstance().getSecondaryButtonDisabled();
                    setTextColor(ThemeColors.getCachedInstance().getPrimaryColor());
                    break;
                }
                // Any other style value leaves all three colors at 0 and the text color unchanged.
                default: {
                    disabledBackground = 0;
                    break;
                }
            }

            int[][] states = new int[][] {
                    new int[] { 0 },
                    new int[] { -android.R.attr.state_enabled},
                    new int[] { android.R.attr.state_pressed }
            };
            // The colors pair by index with the state sets above: normal, not enabled, pressed.
            int[] colors = new int[] {
                    background,
                    disabledBackground,
                    pressedBackground
            };
            setSupportBackgroundTintList(new ColorStateList(states, colors));
        } else {
            // This tint list is applied when no style attribute is given.
            setSupportBackgroundTintList(new ColorStateList(
                    new int[][] { new int[0]
                    }, new int[]
                    { 0xffffcc00 }));
        }
        // Returns the array to the theme's pool, so no read may follow this call.
        typedArray.recycle();
    }
}
