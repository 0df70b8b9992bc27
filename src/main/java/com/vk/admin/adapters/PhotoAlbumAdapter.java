/*
 * Shows photo albums in a grid; each cell has a cover thumbnail, the album title, a pluralised
 * photo count, a lock icon and an overflow button. An optional footer view can take position 0.
 * getItemViewType chooses per position between the footer holder and an album holder, and
 * onBindViewHolder fills only album holders. Clicks, long clicks and overflow taps look up the
 * element at the holder's current layout position and pass it to the listeners given through the
 * two setters. A long click can also toggle a position in the selection map that isSelected reads.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.attachments.Album;
import com.vk.admin.utils.DrawerItemListener;
import com.vk.admin.utils.PluralFormatter;
import com.vk.admin.views.SquareImageView;

import java.util.ArrayList;

/**
 * Grid adapter for photo albums with an optional footer view; every non-footer element must be a
 * Album.
 */
public class PhotoAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives plain and long clicks on cells. While it is null, taps do nothing and long clicks
     * are not consumed.
     */
    private DrawerItemListener photoActionListener;
    private OnPhotoOverflowListener overflowListener;

    ArrayList<Attachment> photos;
    /**
     * Built once with the "photos_" prefix and used to turn each album size into the subtitle
     * text.
     */
    PluralFormatter photoCache;
    Context context;
    /**
     * When set, position 0 is shown with this view instead of an album cell.
     */
    private View footerView;
    private boolean selectionMode = false;
    /**
     * Selection state by position; a position that was never toggled reads as false.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public PhotoAlbumAdapter(Context context, ArrayList<Attachment> photos) {
        this.photos = photos;
        this.context = context;
        this.photoCache = new PluralFormatter("photos_");
    }

    @Override
    public int getItemCount() {
        // The footer is not added to the count: when it is set, it takes position 0, which still
        // maps to the list's first element. A null list gives zero items.
        return photos == null ? 0 : photos.size();
    }

    // View type 0 is the footer view, 1 is an album item
    @Override
    public int getItemViewType(int position) {
        return isFooterPosition(position) ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The element is fetched before the view type is checked, so index 0 of the list must
        // exist even when position 0 is the footer.
        Attachment p = getPhoto(position);
        if (getItemViewType(position) != 0) {
            final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            final Album photo = (Album)p;
            final String url = photo.getThumbUrl();
            // getThumbUrl must not return null; an empty URL skips loading and clears the image
            // in a recycled view.
            if (url.length() > 0) {
                // Try the offline cache first, fall back to the network on failure
                RequestCreator request = Picasso.get().load(url);
                request.networkPolicy(NetworkPolicy.OFFLINE);
                request.into(viewHolder.photo, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        // The fallback drops the offline policy, so the thumbnail can be fetched
                        // from the network.
                        Picasso.get().load(url).into(viewHolder.photo);
                    }

                    @Override
                    public void onSuccess() {

                    }
                });
            } else {
                Picasso.get().cancelRequest(viewHolder.photo);
                viewHolder.photo.setImageDrawable(null);
            }
            viewHolder.title.setText(photo.getAlbumTitle());
            // The album size goes through the plural formatter, which picks the subtitle wording
            // for that count.
            viewHolder.subtitle.setText(photoCache.format(photo.getSize()));
            // The lock shows only when privacy is present, its level is below 4 and the id is
            // positive. For example, level 3 with id 15 shows it, while level 4, a missing privacy
            // or id -1 hides it. Both branches set visibility because holders are recycled.
            if (photo.getPrivacy() != null && photo.getPrivacy().getLevel() < 4 && photo.getId() > 0) {
                viewHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lockIcon.setVisibility(View.GONE);
            }

            // Negative ids hide the overflow button; zero and positive ids show it.
            if(photo.getId() < 0) {
                viewHolder.overflowButton.setVisibility(View.GONE);
            } else {
                viewHolder.overflowButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates a fresh grid cell. Type 0 wraps the single footerView as it is, without
        // inflating anything. Any other type returns null.
        if (viewType == 1) {
            View v = LayoutInflater.from(context).inflate(R.layout.photo_album_grid_item, parent, false);
            return new PhotoViewHolder(v);
        } else if(viewType == 0){
            return new CreateAlbumViewHolder(footerView);
        } else {
            return null;
        }
    }

    private Attachment getPhoto(int position) {
        return photos.get(position);
    }

    public boolean isFooterPosition(int position) {
        // Only position 0 can be the footer, and only while footerView is non-null.
        return position == 0 && footerView != null;
    }

    public boolean isSelected(int position) {
        return selectedItems.get(position);
    }

    public void setOnPhotoOverflowListener(OnPhotoOverflowListener listener) {
        overflowListener = listener;
    }

    public void setPhotoActionListener(DrawerItemListener listener) {
        photoActionListener = listener;
    }

    public void removePhoto(Attachment photo) {
        // The index is taken before removal so the removal animation targets the row the element
        // occupied. indexOf and remove both match with equals and take the first hit, so with
        // duplicates the same entry is located and removed.
        int index = photos.indexOf(photo);
        photos.remove(photo);
        notifyItemRemoved(index);
    }

    /**
     * Looks up its views once and attaches three listeners; each one reads the position when the
     * event happens.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        SquareImageView photo;
        TextView title, subtitle;
        ImageView lockIcon;
        ImageButton overflowButton;

        public PhotoViewHolder(View v) {
            super(v);
            photo = (SquareImageView) v.findViewById(R.id.image_view);
            title = (TextView) v.findViewById(R.id.title);
            subtitle = (TextView) v.findViewById(R.id.subtitle);
            lockIcon = (ImageView) v.findViewById(R.id.lock_icon);
            overflowButton = (ImageButton) v.findViewById(R.id.overflow);
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (overflowListener != null) {
                        // The position is read at tap time, so the callback gets the element now
                        // in that cell, its position and the pressed button view.
                        int position = getLayoutPosition();
                        overflowListener.onOverflow(getPhoto(position), position, v);
                    }
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photoActionListener != null) {
                        int position = getLayoutPosition();
                        Attachment photo = getPhoto(position);
                        photoActionListener.onItemClick(photo, position);
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (photoActionListener != null) {
                        int position = getLayoutPosition();
                        Attachment photo = getPhoto(position);
                        photoActionListener.onItemLongClick(photo, position);
                        // Selection toggles only when a listener is set and selectionMode is on.
                        // The listener is told first, and then notifyItemChanged rebinds the cell.
                        if (selectionMode) {
                            selectedItems.put(position, !isSelected(position));
                            notifyItemChanged(position);
                        }
                    }
                    // The long click is consumed when a listener handled it, so no regular click
                    // follows.
                    return photoActionListener != null;
                }
            });
        }
    }

    /**
     * Holds the footer view; onBindViewHolder binds nothing to it.
     */
    class CreateAlbumViewHolder extends RecyclerView.ViewHolder {

        public CreateAlbumViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Gets the element, its adapter position and the overflow button view that was pressed.
     */
    public interface OnPhotoOverflowListener {
        public void onOverflow(Attachment photo, int position, View view);
    }
}
