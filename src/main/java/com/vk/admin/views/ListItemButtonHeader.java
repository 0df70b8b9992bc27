/*
 * Header row for lists: it inflates a fixed layout holding a single title, which setTitle updates.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.vk.admin.R;

public class ListItemButtonHeader extends FrameLayout {

    private MyTextView title;

    private Context context;

    public ListItemButtonHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews(){
        // Both constructors inflate into this frame, so the layout must contain the title as a
        // MyTextView.
        LayoutInflater.from(context).inflate(R.layout.left_item_header, this);
        title = (MyTextView) findViewById(R.id.title);
    }

    public void setTitle(String text){
        title.setText(text);
    }

    public ListItemButtonHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }
}
