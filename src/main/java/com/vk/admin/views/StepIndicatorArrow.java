/*
 * Builds one step of a step indicator from the step_indicator layout: a title and a text over a
 * background panel, plus two triangle views that form the arrow. setSelected() swaps the panel and
 * arrow-back backgrounds and both text colours between the selected and unselected pairs.
 * setTriangleSelected() tints the triangle's drawable with the selected colour or with the colour
 * given for the previous step.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.admin.R;

public class StepIndicatorArrow extends FrameLayout {
    private Context context;
    private View mainLayout;
    private TextView titleView;
    private TextView textView;
    private int unselectedColor = 0xffeeeeee;
    /**
     * Both defaults below are replaced in initViews() by resource colours; as written, 0x000000
     * has zero alpha.
     */
    private int selectedColor = 0x000000;
    private int unselectedTextColor = 0x000000;
    private int selectedTextColor = 0xffffffff;
    private View triangleBack;
    private View triangle;

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.step_indicator, this);
        titleView = (TextView) findViewById(R.id.step_header);
        textView = (TextView) findViewById(R.id.step_text);
        triangleBack = findViewById(R.id.triangle_back);
        mainLayout = findViewById(R.id.main_layout);
        triangle = findViewById(R.id.triangle);
        selectedColor = ContextCompat.getColor(context, R.color.colorPrimary);
        unselectedTextColor = ContextCompat.getColor(context, R.color.secondary_color);
    }

    /**
     * Field initializers run in order before the constructor body, so this copies the default
     * unselectedColor (0xffeeeeee) and does not follow setUnselectedColor().
     */
    private int prevBackColor = unselectedColor;

    public void setPrevBackColor(int prevBackColor) {
        this.prevBackColor = prevBackColor;

    }

    public StepIndicatorArrow(Context context) {
        this(context, null);
    }


    /**
     * Only colours change here; super.setSelected is not called.
     */
    @Override
    public void setSelected(boolean selected) {
        mainLayout.setBackgroundColor(selected ? selectedColor : unselectedColor);
        titleView.setTextColor(selected ? selectedTextColor : unselectedTextColor);
        textView.setTextColor(selected ? selectedTextColor : unselectedTextColor);
        triangleBack.setBackgroundColor(selected ? selectedColor : unselectedColor);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTriangleSelected(boolean selected) {
        // MULTIPLY blends the colour with the drawable's own pixels, so the result depends on the
        // drawable's colours.
        triangle.getBackground().setColorFilter(selected ? selectedColor : prevBackColor, PorterDuff.Mode.MULTIPLY);
    }

    public void setTriangleVisible(boolean selected) {
        triangleBack.setVisibility(selected ? VISIBLE : GONE);
    }

    /**
     * triangleBack takes the colour at once, but the main layout picks it up only at the next
     * setSelected().
     */
    public void setUnselectedColor(int color) {
        this.unselectedColor = color;
        triangleBack.setBackgroundColor(color);
    }

    public StepIndicatorArrow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain here, so initViews() runs on every creation path and the
     * setters can rely on the views.
     */
    public StepIndicatorArrow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }
}
