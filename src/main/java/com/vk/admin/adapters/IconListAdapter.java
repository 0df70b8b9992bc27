/*
 * Displays a list of title and icon rows and reports row taps by position. The constructor copies
 * both lists, so later changes to the caller's lists do not reach the adapter. Rows pair the two
 * lists by index, and the title list sets the row count. Each holder reshapes its inflated row
 * once, when it is created. Taps go from the holder's click listener to the optional
 * OnIconClickListener.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class IconListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    ArrayList<String> titles;
    ArrayList<Integer> iconResIds;

    private OnIconClickListener listener;

    public IconListAdapter(Context context, ArrayList<String> titles, ArrayList<Integer> iconResIds) {
        this.titles = new ArrayList<>(titles);
        this.iconResIds = new ArrayList<>(iconResIds);
    }

    @Override
    public int getItemCount() {
        // The count comes from titles alone, so iconResIds needs at least as many entries;
        // otherwise binding the extra rows throws IndexOutOfBoundsException.
        return titles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String title = titles.get(position);
        Integer iconResId = iconResIds.get(position);

        // The cast holds because onCreateViewHolder only ever returns IconViewHolder.
        final IconViewHolder viewHolder = (IconViewHolder) holder;

        viewHolder.title.setText(title);
        viewHolder.icon.setImageResource(iconResId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_icon_button, parent, false);
        return new IconViewHolder(v);
    }

    public void setListener(OnIconClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // IDs are plain positions, so a row's ID changes when rows before it are inserted or
        // removed.
        return position;
    }

    class IconViewHolder extends RecyclerView.ViewHolder {

        public MyTextView title;
        public ImageView icon;

        public IconViewHolder(View v) {
            super(v);

            title = v.findViewById(R.id.title);
            icon = v.findViewById(R.id.icon);
            // The shared row layout is adapted here: the subtitle is hidden, and the main view
            // gets full width, 8dp top and bottom padding and a 48dp minimum height.
            v.findViewById(R.id.subtitle).setVisibility(View.GONE);
            v.findViewById(R.id.main).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            int dp8 = CommonUtils.dpToPx(8);
            v.findViewById(R.id.main).setPadding(0, dp8, 0, dp8);
            v.findViewById(R.id.main).setMinimumHeight(CommonUtils.dpToPx(48));

            // The cast requires the icon's parent in the layout to be a RelativeLayout. The left
            // margin is kept, the top margin becomes 4dp, and the right and bottom margins become
            // 0.
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            iconParams.setMargins(iconParams.leftMargin, CommonUtils.dpToPx(4), 0, 0);


            // clickListener is already set at this point because field initializers run right
            // after super(v), before the rest of the constructor body.
            v.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it reflects the row's current place rather
                // than the position it was bound at.
                final int position = getLayoutPosition();
                if (listener != null)
                    listener.onItemClick(position);
            }
        };

    }


    public interface OnIconClickListener {
        public void onItemClick(int position);
    }
}
