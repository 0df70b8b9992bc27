/*
 * Holds a colour swatch's selected and locked flags and shows or hides a lock icon to match them.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vk.admin.R;

public class ColorElement extends RelativeLayout {
    private int color;
    private boolean selected;
    private boolean locked = false;
    ImageView lockIcon;

    public ColorElement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A locked element always shows the lock drawable; an unlocked one shows the icon only while
     * selected, keeping whatever image it last had.
     */
    private void updateLockIcon() {
        if (locked) {
            lockIcon.setVisibility(VISIBLE);
            lockIcon.setImageResource(R.drawable.ic_lock_white_24dp);
        } else {
            lockIcon.setVisibility(selected ? VISIBLE :
                    GONE);
        }
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        updateLockIcon();
    }

    /**
     * Keeps its own flag instead of the View's selected state, and isSelected reads that flag
     * back.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateLockIcon();
    }
}
