/*
 * Shows market albums in a RecyclerView, one inflated row per album with its title, a formatted
 * item count and a cover loaded through Picasso. onBindViewHolder fills each row. Each row's click
 * handler looks up the album at the row's current layout position and hands it to the listener set
 * through setOnItemClickListener. The adapter keeps the caller's list reference rather than a
 * copy, so the caller edits that list and then notifies the adapter.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

/**
 * Adapter for market albums; every element of the list must be a MarketAlbum or
 * binding throws ClassCastException.
 */
public class MarketAlbumsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Optional; while it is null, row clicks are ignored.
     */
    private OnAlbumClickListener itemClickListener;
    ArrayList<Attachment> albums;
    Context context;

    public MarketAlbumsAdapter(Context context, ArrayList<Attachment> albums) {
        this.albums = albums;
        this.context = context;
    }

    private Attachment getAlbum(int position) {
        return albums.get(position);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it stays with a row slot and does not follow an album
        // when the list changes order.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MarketAlbum album = (MarketAlbum)getAlbum(position);
        final AlbumViewHolder viewHolder = (AlbumViewHolder)holder;
        viewHolder.title.setText(album.getAlbumTitle());
        // The count is converted to text before formatting, so the x_items format string must take
        // a string argument at that spot.
        viewHolder.counter.setText(String.format(context.getString(R.string.x_items), String.valueOf(album.getCount())));
        // Without a photo or URL no load starts, and a recycled view is cleared of the previous
        // album's cover.
        if (album.getPhoto() != null && album.getPhoto().getUrl() != null) {
            // Try the offline cache first, fall back to the network on failure
            RequestCreator request = Picasso.get().load(album.getPhoto().getUrl());
            request.networkPolicy(NetworkPolicy.OFFLINE);
            // The shared tag lets every cover load from this adapter be paused or cancelled
            // together through Picasso's tag methods.
            request.tag("market_albums_tag");
            // Both the cache attempt and the fallback target the same ImageView, so a later bind
            // of a recycled holder replaces whatever load is still pending.
            request.into(viewHolder.cover, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(Exception e) {
                    // On a cache miss the same URL is requested again without the offline policy,
                    // so it may come from the network. The album is read again at error time
                    // through the captured final reference.
                    RequestCreator request = Picasso.get().load(album.getPhoto().getUrl());
                    request.tag("market_albums_tag");
                    request.into(viewHolder.cover);
                }
            });
        } else {
            Picasso.get().cancelRequest(viewHolder.cover);
            viewHolder.cover.setImageDrawable(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_album_view, parent, false);
        return new AlbumViewHolder(v);
    }

    /**
     * Looks up the cover, title and counter views once per inflated row and registers one click
     * listener per holder.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        MyTextView title, counter;
        public AlbumViewHolder(View v) {
            super(v);
            cover = (ImageView) v.findViewById(R.id.image_view);
            title = (MyTextView) v.findViewById(R.id.title);
            counter = (MyTextView) v.findViewById(R.id.counter);
            v.setOnClickListener(clickListener);
        }

        /**
         * This field initializer runs right after super(v) and before the rest of the constructor
         * body, so clickListener is already set when the constructor registers it on the row view.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so a row that
                // has moved reports the album it shows now.
                int position = getLayoutPosition();
                Attachment album = getAlbum(position);
                if (itemClickListener != null) {
                    itemClickListener.onAlbumClick(album);
                }
            }
        };
    }

    public void setOnItemClickListener(OnAlbumClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Receives the clicked element still typed as Attachment.
     */
    public interface OnAlbumClickListener {
        public void onAlbumClick(Attachment album);
    }
}
