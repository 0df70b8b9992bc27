package com.vk.admin.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.admin.R;
import com.vk.admin.activities.GroupNotificationsSettingsActivity;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.NotifItem;
import com.vk.admin.utils.CircleTransform;

import java.util.ArrayList;

/**
 * Push settings rows. A community row opens that community's push settings; a NotifItem row is one
 * event type with a switch, and switching it goes to the OnPushSettingChangedListener.
 */
public class PushSettingsAdapter extends ItemListAdapter {

    public interface OnPushSettingChangedListener {
        void onPushSettingChanged(NotifItem item, boolean checked);
    }

    private OnPushSettingChangedListener settingListener;

    public PushSettingsAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items != null ? items : new ArrayList<Attachment>());
    }

    public void setSettingListener(OnPushSettingChangedListener settingListener) {
        this.settingListener = settingListener;
    }

    /**
     * Binds every row again, for settings changed elsewhere.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.push_settings_list_item, parent, false);
        return new PushSettingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PushSettingViewHolder vh = (PushSettingViewHolder) holder;
        Attachment item = getItem(position);
        // The listener is removed before the state is set, so binding does not report a change.
        vh.switcher.setOnCheckedChangeListener(null);
        if (item instanceof Group) {
            Group group = (Group) item;
            vh.title.setText(group.getName());
            vh.switcher.setVisibility(View.GONE);
            Picasso.get().load(group.getPhotoUrl()).transform(new CircleTransform()).into(vh.icon);
        } else if (item instanceof NotifItem) {
            NotifItem notifItem = (NotifItem) item;
            vh.title.setText(notifItem.getTitle());
            if (notifItem.getIcon() != 0)
                vh.icon.setImageResource(notifItem.getIcon());
            else
                vh.icon.setImageDrawable(null);
            vh.switcher.setVisibility(View.VISIBLE);
            vh.switcher.setEnabled(notifItem.isEnabled());
            vh.switcher.setChecked(Boolean.TRUE.equals(notifItem.getChecked()));
            vh.switcher.setOnCheckedChangeListener(vh.checkedListener);
        }
    }

    class PushSettingViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        SwitchCompat switcher;

        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Attachment item = getItem(getLayoutPosition());
                if (item instanceof NotifItem) {
                    ((NotifItem) item).setChecked(isChecked);
                    if (settingListener != null)
                        settingListener.onPushSettingChanged((NotifItem) item, isChecked);
                }
            }
        };

        PushSettingViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.text_view);
            switcher = (SwitchCompat) v.findViewById(R.id.switcher);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Attachment item = getItem(getLayoutPosition());
                    if (item instanceof Group) {
                        Intent intent = new Intent(context, GroupNotificationsSettingsActivity.class);
                        intent.putExtra("group_id", ((Group) item).getId().longValue());
                        context.startActivity(intent);
                    } else if (item instanceof NotifItem && switcher.isEnabled()) {
                        switcher.toggle();
                    }
                }
            });
        }
    }
}
