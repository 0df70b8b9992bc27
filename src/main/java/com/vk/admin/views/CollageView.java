/*
 * Inflates the media_attachments_view layout into itself and hands out its parts by index, so
 * callers fill a fixed grid instead of building views. Ten item frames are reachable through
 * getItemFrame with 0 to 9, three rows through getRow with 0 to 2, and the outer layout through
 * getMainLayout; any other index yields null. All lookups are done once in the constructor, so the
 * getters return the same view objects for the life of this view.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vk.admin.R;

public class CollageView extends FrameLayout {
    private LinearLayout rowOne;
    private LinearLayout rowTwo;
    private LinearLayout rowThree;

    private FrameLayout itemFrame0;
    private FrameLayout itemFrame1;
    private FrameLayout itemFrame2;
    private FrameLayout itemFrame3;
    private FrameLayout itemFrame4;
    private FrameLayout itemFrame5;
    private FrameLayout itemFrame6;
    private FrameLayout itemFrame7;
    private FrameLayout itemFrame8;
    private FrameLayout itemFrame9;
    private LinearLayout mainLayout;

    private Context context;

    public CollageView(Context context) {
        this(context, null);
    }

    public CollageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }


    /**
     * Each field is found by id in the inflated layout; an id absent from it leaves the field
     * null, and the matching getter then returns null as well.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.media_attachments_view, this);
        itemFrame0 = (FrameLayout) findViewById(R.id.item0);
        itemFrame1 = (FrameLayout) findViewById(R.id.item1);
        itemFrame2 = (FrameLayout) findViewById(R.id.item2);
        itemFrame3 = (FrameLayout) findViewById(R.id.item3);
        itemFrame4 = (FrameLayout) findViewById(R.id.item4);
        itemFrame5 = (FrameLayout) findViewById(R.id.item5);
        itemFrame6 = (FrameLayout) findViewById(R.id.item6);
        itemFrame7 = (FrameLayout) findViewById(R.id.item7);
        itemFrame8 = (FrameLayout) findViewById(R.id.item8);
        itemFrame9 = (FrameLayout) findViewById(R.id.item9);
        rowOne = (LinearLayout) findViewById(R.id.row1);
        rowTwo = (LinearLayout) findViewById(R.id.row2);
        rowThree = (LinearLayout) findViewById(R.id.row3);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
    }


    public FrameLayout getItemFrame(int position) {
        switch (position) {
            case 0:
                return itemFrame0;
            case 1:
                return itemFrame1;
            case 2:
                return itemFrame2;
            case 3:
                return itemFrame3;
            case 4:
                return itemFrame4;
            case 5:
                return itemFrame5;
            case 6:
                return itemFrame6;
            case 7:
                return itemFrame7;
            case 8:
                return itemFrame8;
            case 9:
                return itemFrame9;
        }
        return null;

    }

    /**
     * Row indexes start at 0 although the fields are named from one: 0 gives rowOne and 2 gives
     * rowThree.
     */
    public LinearLayout getRow(int position) {
        switch (position) {
            case 0:
                return rowOne;
            case 1:
                return rowTwo;
            case 2:
                return rowThree;
        }
        return null;
    }

    public LinearLayout getMainLayout() {
        return mainLayout;
    }
}
