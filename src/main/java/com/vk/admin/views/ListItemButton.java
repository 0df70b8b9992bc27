/*
 * List row with an icon, a title and a subtitle, inflated from a fixed layout by every
 * constructor. Setters change the texts and colours, and makeCompact switches the row to a
 * shorter, single-line form.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;

public class ListItemButton extends FrameLayout {

    private ImageView icon;
    private MyTextView title;
    private MyTextView subtitle;

    private Context context;

    public ListItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ListItemButton(Context context, String text, String sub, int icon){
        super(context);
        this.context = context;
        initViews();
        setTitle(text);
        setSubtitle(sub);
        this.icon.setImageResource(icon);
    }

    private void initViews(){
        LayoutInflater.from(context).inflate(R.layout.left_icon_button, this);
        icon = (ImageView) findViewById(R.id.icon);
        title = (MyTextView) findViewById(R.id.title);
        subtitle = (MyTextView) findViewById(R.id.subtitle);
    }

    public void hideIcon(){
        icon.setVisibility(GONE);
    }

    /**
     * Hides the subtitle and gives the main view full width, wrap-content height, 8 dp vertical
     * padding and a 56 dp minimum height. It also sets the icon's top margin to 4 dp and its right
     * and bottom margins to zero. The icon's parent must be a RelativeLayout for the params cast
     * to work.
     */
    public void makeCompact(){
        subtitle.setVisibility(GONE);
        findViewById(R.id.main).setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int padding = CommonUtils.dpToPx(8);
        findViewById(R.id.main).setPadding(0,padding, 0, padding);
        findViewById(R.id.main).setMinimumHeight(CommonUtils.dpToPx(56));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        params.setMargins(params.leftMargin, CommonUtils.dpToPx(4), 0,0);
    }

    public void setSubtitle(String sub){
        // A null or empty subtitle falls back to the choose string resource, so the row shows that
        // prompt instead of an empty line.
        if(sub == null || sub.length() == 0){
            subtitle.setText(R.string.choose);
        }else {
            subtitle.setText(sub);
        }
    }

    public void setSubtitleColor(int color){
        subtitle.setTextColor(color);
    }

    public void setTitle(String text){
        title.setText(text);
    }

    public void setTitleColor(int color){
        title.setTextColor(color);
    }



    public ListItemButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }
}
