/*
 * Shows audio items in a single row layout with title and artist, and forwards a row tap to the
 * listener with that item and its position.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Audio;

import java.util.ArrayList;

public class AudioListAdapter extends ItemListAdapter {

    public AudioListAdapter(Context context, ArrayList<Attachment> list) {
        super(context, list);

        // Keeps its own copy of the list, so entries added to or removed from the caller's list
        // later do not change the rows shown.
        items = new ArrayList<>(list);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every item must be an Audio; any other type fails the cast.
        Audio a = (Audio) getItem(position);

        AudioHolder audioHolder = (AudioHolder) holder;
        audioHolder.titleView.setText(a.getTitle3());
        audioHolder.artistView.setText(a.getArtist());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, parent, false);
            return new AudioHolder(view);
        }

        throw new RuntimeException("there is no type that matches the type " + viewType + " make sure your using types correctly");
    }

    /**
     * Always 1, the only type that onCreateViewHolder accepts.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    class AudioHolder extends RecyclerView.ViewHolder {

        TextView titleView, artistView;

        public AudioHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            artistView = (TextView) itemView.findViewById(R.id.artist);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getLayoutPosition();
                    // The listener is checked on each tap, so a listener set after the rows were
                    // built is still used.
                    if (listener != null) {
                        Attachment a = getItem(position);
                        listener.onItemClick(a, position);
                    }
                }
            });
        }
    }
}
