/*
 * Supplies the views for a spinner that lists Document items. The collapsed view shows the title
 * and a circular thumbnail. Each dropdown row shows the title, an optional counter and a plain
 * thumbnail. Both view methods reuse a convertView only when its String tag matches the kind of
 * row they build, so a row inflated by one method is never reused by the other. Thumbnails are
 * loaded by Picasso from the item's url as a local file path and scaled to 48dp wide.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.cache.Document;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

    /**
     * Held by reference and returned as-is by getItems, so changes made through that list are seen
     * by getCount and the view methods.
     */
    private ArrayList<Document> items;
    LayoutInflater inflater;
    private Context context;
    /**
     * Pixel width from 48dp, converted once in the constructor; the 0 height passed to resize lets
     * Picasso keep the image's aspect ratio.
     */
    private int thumbnailSize = 0;

    public GalleryAdapter(Context context, ArrayList<Document> items) {
        super();
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        thumbnailSize = CommonUtils.dpToPx(48);
    }

    public ArrayList<Document> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Indexes past the end return null instead of throwing.
        if (i < items.size())
            return items.get(i);

        return null;
    }

    @Override
    public long getItemId(int i) {

        // The id is just the position, so ids shift when items move, which matches hasStableIds
        // returning false.
        return i;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        // Inflate a fresh row unless the recycled one carries this method's tag.
        if (convertView == null
                || ! convertView.getTag().toString().equals("NON_DROPDOWN")) {
            v = inflater.inflate(R.layout.spinner_dropdown_gallery_item,
                    parent, false);
            v.setTag("NON_DROPDOWN");
        } else {
            v = convertView;
        }

        Document item = items.get(position);
        ((TextView) v.findViewById(android.R.id.text1)).setText(item.title);
        try {
            // A null url makes the File constructor throw NullPointerException, which is caught
            // below, so the row keeps its title and gets no image request.
            File file = new File(item.url);
            RequestCreator requestCreator = Picasso.get()
                    .load(file);
            requestCreator.resize(thumbnailSize, 0);
            requestCreator.transform(new CircleTransform());
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            requestCreator
                    .into((ImageView) v.findViewById(R.id.image_view));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View v;
        if (convertView == null
                || ! convertView.getTag().toString().equals("DROPDOWN")) {
            v = inflater.inflate(R.layout.spinner_gallery_item, parent, false);
            v.setTag("DROPDOWN");
        } else {
            v = convertView;
        }

        Document item = items.get(position);
        TextView titleTV = ((TextView) v.findViewById(android.R.id.text1));
        TextView counterTV = ((TextView) v.findViewById(android.R.id.text2));
        titleTV.setText(item.title);

        // A positive type is shown through the selected_counter format; for example, type 3 is
        // passed as "3". Otherwise the counter is GONE and the row shows only the title.
        if (item.type > 0) {
            counterTV.setText(String.format(
                    context.getString(R.string.selected_counter),
                    String.valueOf(item.type)));

            counterTV.setVisibility(View.VISIBLE);
        } else {
            counterTV.setVisibility(View.GONE);
        }

        // Rows with a null url get no image request here.
        if (item.url != null) {
            File file = new File(item.url);
            RequestCreator requestCreator = Picasso.get()
                    .load(file);
            requestCreator.resize(thumbnailSize, 0);
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            requestCreator
                    .into((ImageView) v.findViewById(R.id.image_view));
        }
        return v;
    }
}
