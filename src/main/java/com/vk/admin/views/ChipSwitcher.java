/*
 * Shows a scrollable row of pill-shaped text chips, one of which is selected at a time and tinted
 * with its own colour. setChips builds one TextView per label, tags it with its index and selects
 * the first; a click selects that chip and tells the listener, while setSelectionQuietly changes
 * the selection without telling it. selectedIndex is both the value returned to callers and the
 * child index used to find the chip to deselect.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;

public class ChipSwitcher extends HorizontalScrollView implements View.OnClickListener {

    private int selectedIndex = 0;
    private LinearLayout container;
    private OnChipSelectedListener listener;
    private int[] colors;

    public ChipSwitcher(Context context) {
        this(context, null);
    }

    public ChipSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * The listener receives the chip's tag, its index in the labels array, after the chip has been
     * restyled.
     */
    private void selectAndNotify(TextView chip) {
        selectChip(chip);
        int position = (int) chip.getTag();
        if (listener != null) {
            listener.onChipSelected(position);
        }
    }

    /**
     * Deselects by looking up the child at the old selectedIndex, so at least one chip must exist;
     * selecting the already selected chip resets it and then selects it again.
     */
    private void selectChip(TextView chip) {
        TextView previousChip = (TextView) container.getChildAt(selectedIndex);
        deselectChip(previousChip);
        selectedIndex = (int) chip.getTag();
        chip.setTextColor(Color.WHITE);
        // Multiplying the white rounded background by the chip's colour tints it with that colour.
        chip.getBackground().setColorFilter(colors[selectedIndex], PorterDuff.Mode.MULTIPLY);
    }

    private void deselectChip(TextView chip) {
        // Unselected chips get a fixed text colour and a fixed background tint, both given as
        // packed ARGB ints.
        chip.setTextColor(-7301991);
        chip.getBackground().setColorFilter(-526345, PorterDuff.Mode.MULTIPLY);
    }

    private void initLayout() {
        setClipToPadding(false);
        setBackgroundColor(Color.WHITE);
        int dp16 = CommonUtils.dpToPx(16.0F);
        setPadding(dp16, 0, dp16, 0);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        container.setGravity(Gravity.CENTER);
        container.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vertical_fake_divider_8));
        addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(48.0F)));
    }

    /**
     * Does nothing unless both arrays are non-null, non-empty and of equal length, since colors is
     * indexed by each chip's tag. The first chip is then selected and a listener already set is
     * told position 0.
     */
    public void setChips(String[] labels, int[] colors) {
        if (labels != null && colors != null && labels.length == colors.length && labels.length != 0) {
            this.colors = colors;
            int dp16 = CommonUtils.dpToPx(16.0F);
            for (int i = 0; i < labels.length; i++) {
                TextView textView = new TextView(getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setText(labels[i]);
                textView.setOnClickListener(this);
                textView.setTag(i);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(dp16, 0, dp16, 0);
                textView.setBackgroundResource(R.drawable.rounded_shape_white_18);
                deselectChip(textView);
                container.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CommonUtils.dpToPx(36.0F)));
            }
            selectAndNotify((TextView) container.getChildAt(0));
        }
    }

    public int getSelectedItem() {
        return selectedIndex;
    }

    @Override
    public void onClick(View v) {
        selectAndNotify((TextView) v);
    }

    public void setListener(OnChipSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Expects a position from 0 to the chip count minus one; the listener is not called.
     */
    public void setSelectionQuietly(int position) {
        selectChip((TextView) container.getChildAt(position));
    }

    public interface OnChipSelectedListener {
        void onChipSelected(int position);
    }
}
