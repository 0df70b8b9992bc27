/*
 * Feeds an album Spinner: getView builds the closed row with the album title and a circular cover,
 * and getDropDownView builds each row of the open list with the title, a selected-items counter
 * and a cover without the circle transform. Each inflated view is tagged with its kind, so a view
 * recycled from the other kind is inflated again instead of rebound. Covers are first read from
 * Picasso's caches only, and are fetched again with the default policy only if that fails.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.attachments.Album;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Spinner adapter over album attachments; every item is cast to Album, so the list must
 * hold only albums or binding throws ClassCastException.
 */
public class SpinnerGalleryAdapter extends BaseAdapter {
    private ArrayList<Attachment> items;
    LayoutInflater inflater;
    private Context context;
    /**
     * Target width in pixels for cover images, 48dp converted by CommonUtils.dpToPx in the
     * constructor.
     */
    private int itemSize = 0;

    public SpinnerGalleryAdapter(Context context, final ArrayList<Attachment> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemSize = CommonUtils.dpToPx(48.0F);
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Ids are just positions, so they do not follow items across list changes.
     */
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getDropDownView(int i, View oldView, ViewGroup viewGroup) {
        // Views made by getView carry the NON_DROPDOWN tag and a different layout, so only a view
        // tagged DROPDOWN is reused here.
        if(null == oldView || !oldView.getTag().toString().equals("DROPDOWN")) {
            oldView = inflater.inflate(R.layout.spinner_gallery_item, viewGroup, false);
            oldView.setTag("DROPDOWN");
        }
        final Album item = (Album) items.get(i);
        TextView text = oldView.findViewById(android.R.id.text1);
        TextView text2 = oldView.findViewById(android.R.id.text2);
        text.setText(item.getAlbumTitle());
        if (item.getSelectedCount() > 0) {
            // For a count of 3, "3" is put into the selected_counter format string; with no
            // selection the counter line is hidden so a recycled view does not keep an old count.
            text2.setText(String.format(context.getString(R.string.selected_counter), String.valueOf(item.getSelectedCount())));
            text2.setVisibility(View.VISIBLE);
        } else {
            text2.setVisibility(View.GONE);
        }

        final ImageView imageView = oldView.findViewById(R.id.image_view);
        final String url = item.getCoverUrl();
        // An empty cover URL skips loading.
        if(url.length() > 0) {
            RequestCreator requestCreator = Picasso.get().load(url);
            // A height of 0 lets Picasso scale the height to keep the aspect ratio at a width of
            // itemSize.
            requestCreator.resize(itemSize, 0);
            // OFFLINE reads only from Picasso's caches; onError then repeats the load with the
            // default policy, which may use the network.
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().load(url).into(imageView);
                }
            });
        }
        return oldView;
    }

    @Override
    public Object getItem(final int position) {
        // Positions past the end return null instead of throwing.
        if(position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View oldView, ViewGroup viewGroup) {
        if(null == oldView || !oldView.getTag().toString().equals("NON_DROPDOWN")) {
            oldView = inflater.inflate(R.layout.spinner_dropdown_gallery_item, viewGroup, false);
            oldView.setTag("NON_DROPDOWN");
        }
        final Album item = (Album) items.get(i);
        TextView text = oldView.findViewById(android.R.id.text1);
        text.setText(item.getAlbumTitle());
        final ImageView imageView = oldView.findViewById(R.id.image_view);
        final String url = item.getCoverUrl();
        if(url.length() > 0) {
            RequestCreator requestCreator = Picasso.get().load(url);
            requestCreator.resize(itemSize, 0);

            // Only the closed row's cover is cropped to a circle; dropdown covers keep their
            // shape.
            requestCreator.transform(new CircleTransform());
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onError(Exception e) {
                    Picasso.get().load(url).into(imageView);
                }
            });
        }
        return oldView;
    }
}
