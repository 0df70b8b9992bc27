/*
 * Titled card whose rows live in an inner vertical container. It inflates a fixed layout into
 * itself and sends single-argument addView, removeView and removeAllViews to that container, so
 * callers can treat the block as a list of rows. Padding, dividers and the title bar also apply to
 * inner views rather than to the frame.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.admin.R;

public class InselLayoutBlock extends FrameLayout {

    private LinearLayout container;
    private TextView title;
    private Context context;
    private ImageButton secondaryAction;

    public InselLayoutBlock(Context context) {
        this(context, null);
    }

    public InselLayoutBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InselLayoutBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews(){
        LayoutInflater.from(context).inflate(R.layout.insel_layout_block, this);

        title = (TextView) findViewById(R.id.title);
        container = (LinearLayout) findViewById(R.id.layout);
        secondaryAction = (ImageButton) findViewById(R.id.action);
        ImageButton imageButton = (ImageButton) findViewById(R.id.action_main);
    }

    /**
     * Removes the main layout's top and bottom padding and hides the stub spacer, which makes the
     * card tighter.
     */
    public void compactLayout(){
        View view = findViewById(R.id.layout_main);
        view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);
        findViewById(R.id.stub).setVisibility(GONE);
    }

    /**
     * Only this overload is redirected; the other addView overloads still add straight to the
     * frame.
     */
    @Override
    public void addView(View child) {
        container.addView(child);
    }

    public void showDividers(){
        container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        container.setDividerDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.divider));
    }

    public int getViewsCount(){
        return container.getChildCount();
    }

    @Override
    public void removeAllViews() {
        container.removeAllViews();
    }

    @Override
    public void removeView(View view) {
        container.removeView(view);
    }

    /**
     * Pads the inner container instead of the frame. Any exception, such as the container not
     * being found yet, is printed and ignored.
     */
    @Override
    public void setPadding(int l, int t, int r, int b) {
        try {
            findViewById(R.id.layout).setPadding(l, t, r, b);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setSecondaryActionRes(int res){
        secondaryAction.setImageResource(res);
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    /**
     * The title bar and the stub are shown one at a time, so hiding the title shows the stub in
     * its place.
     */
    public void setTitleVisible(boolean visible){
        findViewById(R.id.title_block).setVisibility(visible ? VISIBLE : GONE);
        findViewById(R.id.stub).setVisibility(visible ? GONE : VISIBLE);
    }

}
