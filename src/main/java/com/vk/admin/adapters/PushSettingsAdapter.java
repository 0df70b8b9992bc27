/*
 * Shows communities as rows with a round photo and a name; tapping a community opens its push
 * settings screen with its id in "group_id". Items of other types are listed, but their rows are
 * not bound and do nothing when tapped.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.admin.R;
import com.vk.admin.activities.UpdatesServerFCMSettingsActivity;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.CircleTransform;

import java.util.ArrayList;

/**
 * Push settings rows: a community row opens that community's push events screen.
 */
public class PushSettingsAdapter extends ItemListAdapter {

    public PushSettingsAdapter(Context context, ArrayList<Attachment> items) {
        // A null list is taken as empty, so the base adapter is always given a list.
        super(context, items != null ? items : new ArrayList<Attachment>());
    }

    /**
     * Binds every row again, for settings changed elsewhere.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout and one holder, whatever the item type.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.push_settings_list_item, parent, false);
        return new PushSettingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PushSettingViewHolder vh = (PushSettingViewHolder) holder;
        Attachment item = getItem(position);
        if (item instanceof Group) {
            Group group = (Group) item;
            vh.title.setText(group.getName());
            // Picasso loads the photo in the background and CircleTransform crops it to a circle.
            Picasso.get().load(group.getPhotoUrl()).transform(new CircleTransform()).into(vh.icon);
        }
    }

    class PushSettingViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        PushSettingViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.text_view);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so the row opens the community it shows
                    // now.
                    Attachment item = getItem(getLayoutPosition());
                    if (item instanceof Group) {
                        Intent intent = new Intent(context, UpdatesServerFCMSettingsActivity.class);
                        // The boxed id is unwrapped to a long for the extra.
                        intent.putExtra("group_id", ((Group) item).getId().longValue());
                        context.startActivity(intent);
                    }
                }
            });
        }
    }
}
