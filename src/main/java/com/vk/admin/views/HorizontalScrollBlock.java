/*
 * Vertical block with a title, a subtitle and a horizontally scrolling list, all inflated from one
 * layout. Callers set the texts and fill the list through getRecyclerView().
 */
package com.vk.admin.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.admin.R;

public class HorizontalScrollBlock extends LinearLayout {

    private TextView title;
    private TextView subtitle;
    private Context context;
    private RecyclerView recyclerView;

    private View divider;

    public HorizontalScrollBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews(){
        setOrientation(LinearLayout.VERTICAL);
        // Inflated with no parent and added afterwards, so the root gets this LinearLayout's
        // default layout params rather than the ones declared in the XML.
        View view = LayoutInflater.from(context).inflate(R.layout.horizontal_recycler_block, null);

        title = (TextView) view.findViewById(R.id.title);
        subtitle = (TextView) view.findViewById(R.id.subtitle_text);
        TextView button = (TextView) view.findViewById(R.id.button);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        addView(view);

    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setSubTitle(String sub){
        subtitle.setText(sub);
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    public HorizontalScrollBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Picks colour 0, which is fully transparent, or opaque white 0xFFFFFFFF for the children's
     * backgrounds, and hides or shows the divider when one is set.
     */
    public void setTransparent(boolean transparent){
        int color = transparent? 0 : 0xFFFFFFFF;
        if(divider != null){
            if(transparent){
                divider.setVisibility(INVISIBLE);
            }else{
                divider.setVisibility(VISIBLE);
            }
        }

        for(int i = 0; i < getChildCount() - 1; i++){
            getChildAt(i).setBackgroundColor(color);
        }
    }
}
