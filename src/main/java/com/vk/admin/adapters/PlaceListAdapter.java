/*
 * Lists nearby places, with one special Place whose id is -2 drawn as a static map header for the
 * current location. Other places show a title, a "distance, address" subtitle, a check-in counter
 * and either a round photo or a placeholder icon. setLocation stores the location and rebinds
 * position 0, so the map header is expected to be the first item. Row taps are forwarded to the
 * inherited listener.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.location.Location;
import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Place;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class PlaceListAdapter extends ItemListAdapter {
    private Location location;

    public PlaceListAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items);
    }

    public void setLocation(Location location) {
        this.location = location;
        // Only position 0 is refreshed, so the header must sit first or the new map will not be
        // drawn.
        notifyItemChanged(0);
    }

    @Override
    public int getItemViewType(int position) {
        // Every item in this adapter is cast to Place, so the list must contain Place objects
        // only.
        Place place = (Place) items.get(position);
        // A place with id -2 stands for the map header
        if (place.getId() == -2) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        Place item = (Place) getItem(position);
        if (item.getId() == -2) {
            MapHeaderHolder mapHeaderHolder = (MapHeaderHolder) holder_;
            if (location != null) {
                // The map centre and the marker both use the same "lat,lng" pair, for example
                // "55.75,37.61".
                String center = String.valueOf(location.getLatitude()) + ",";
                center += String.valueOf(location.getLongitude());
                String markerParams = String.valueOf(location.getLatitude()) + ",";
                markerParams += String.valueOf(location.getLongitude());
                // Static Maps URL at zoom 17, with a 640x640 image at scale 2 and a blue marker.
                // Here %7C is the URL-encoded '|' that separates the marker style from its
                // coordinates.
                String link = "https://maps.googleapis.com/maps/api/staticmap?center=" + center +
                        "&zoom=17&size=640x640&sensor=false&scale=2&markers=color:blue%7C" +
                        markerParams + "&key=YOUR_API_KEY";
                Picasso.get().load(link).into(mapHeaderHolder.mapImage);
            } else
                AdminLog.logInfo("Position == null");
        } else {
            PlaceHolder placeHolder = (PlaceHolder) holder_;
            placeHolder.title.setText(item.getTitle2());
            // Subtitle examples: distance 120 with address A gives "120m, A"; distance 0 gives
            // just "A"; an empty address gives "120m". The comma is added only when both parts are
            // present.
            StringBuilder str = new StringBuilder();
            if (item.getDistance() > 0) {
                str.append(String.valueOf(item.getDistance())).append("m");
            }
            if (item.getAddress().length() > 0) {
                if (item.getDistance() > 0) {
                    str.append(", ");
                }
                str.append(item.getAddress());
            }
            placeHolder.subtitle.setText(str.toString());
            // Visibility is set in both branches so that a recycled holder does not keep an old
            // counter. Zero check-ins hides the whole counter group.
            if (item.getCheckins() > 0) {
                placeHolder.personCounter.setText(String.valueOf(item.getCheckins()));
                placeHolder.personCounterGroup.setVisibility(View.VISIBLE);
            } else
                placeHolder.personCounterGroup.setVisibility(View.GONE);
            // A null or empty photo URL falls back to the place icon, centred rather than cropped.
            if (item.getGroupPhoto() != null && item.getGroupPhoto().length() > 0) {
                placeHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.get().load(item.getGroupPhoto()).transform(new CircleTransform()).into(placeHolder.image);
            } else {
                placeHolder.image.setScaleType(ImageView.ScaleType.CENTER);
                placeHolder.image.setImageResource(R.drawable.ic_place_white_24dp);
            }
            // A place with id -1 gets the blue circle background, and all other places get the
            // circle_g2 background.
            if (item.getId() == -1) {
                placeHolder.image.setBackgroundResource(R.drawable.circle_blue);
            } else {
                placeHolder.image.setBackgroundResource(R.drawable.circle_g2);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_list_view, parent, false);
            return new PlaceHolder(view);
        }
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_header, parent, false);
            return new MapHeaderHolder(view);
        }
        // Only types 0 (map header) and 1 (place row) are produced by getItemViewType.
        throw new RuntimeException("there is no type that matches the type "
                + viewType + " make sure your using types correctly");
    }

    class MapHeaderHolder extends RecyclerView.ViewHolder {
        ImageView mapImage;

        public MapHeaderHolder(View itemView) {
            super(itemView);
            mapImage = (ImageView) itemView.findViewById(R.id.image_view);
        }
    }

    class PlaceHolder extends RecyclerView.ViewHolder {
        ImageView image;
        MyTextView title;
        MyTextView subtitle, personCounter;
        /**
         * A ConstraintLayout Group, so a single visibility change shows or hides every view it
         * references.
         */
        Group personCounterGroup;

        public PlaceHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (MyTextView) itemView.findViewById(R.id.text1);
            subtitle = (MyTextView) itemView.findViewById(R.id.text2);
            personCounter = (MyTextView) itemView.findViewById(R.id.person_counter);
            personCounterGroup = (Group) itemView.findViewById(R.id.person_counter_group);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getLayoutPosition();
                    Attachment item = getItem(position);
                    if (listener != null) {
                        listener.onItemClick(item, position);
                    }
                }
            });
        }
    }
}
