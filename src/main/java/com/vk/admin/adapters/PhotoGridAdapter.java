/*
 * Shows a grid of photos in a RecyclerView, with an optional header view at adapter position 0
 * that moves every photo one position later. Items may be Photo objects or FeedItems that wrap a
 * Photo. Binding loads each image from Picasso's caches first and retries with the default policy
 * if that fails. A selection mode, switched through setSelectionMode, shows a selector on each
 * cell that toggles the Photo's own selected flag, animates the cell and reports the change to a
 * PhotoSelectionListener. Taps and long presses go to a DrawerItemListener with the position
 * counted without the header.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.FeedItem;
import com.vk.admin.attachments.Photo;
import com.vk.admin.utils.DrawerItemListener;
import com.vk.admin.views.SquareImageView;

import java.util.ArrayList;

public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives taps and long presses; if it also implements PhotoSelectionListener it is told of
     * selection changes as well.
     */
    private DrawerItemListener itemClickListener;

    private ArrayList<Attachment> items;
    private Context context;
    /**
     * When non-null it takes position 0, and getHeaderCount shifts every photo index by one.
     */
    private View headerView;

    /**
     * Layout inflated for photo cells; setItemLayoutRes affects only holders created after the
     * call, and the layout needs the image_view and selector ids.
     */
    int itemLayoutRes = R.layout.photo_grid_item;

    private boolean
            longPressSelectEnabled = false;

    /**
     * Long-press selection state keyed by the photo's list index without the header; entries are
     * written only when longPressSelectEnabled is true.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public PhotoGridAdapter(Context context, ArrayList<Attachment> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Ids are adapter positions, so an id stays with the position, not with an item that
        // moves.
        return position;
    }

    @Override
    public int getItemCount() {
        // The count includes the header row: with five photos and a header, positions run 0 to 5;
        // without a header, 0 to 4.
        return items.size() + getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) return 0;
        return 1;
    }

    /**
     * Read both when a PhotoViewHolder is created and at every bind; setSelectionMode changes it
     * and rebinds every row.
     */
    private boolean
            selectionMode = false;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Attachment item = getItemAt(position);
        if (item != null) {
            if (getItemViewType(position) == 0) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.headerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                headerHolder.headerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
                Photo photo = null;
                // A FeedItem is unwrapped to the item it holds, which the cast requires to be a
                // Photo.
                if (item instanceof Photo) {
                    photo = (Photo) item;
                } else if (item instanceof FeedItem) {
                    photo = (Photo) ((FeedItem) item).getItem();
                }

                String url = photo.getPhotoUrl();
                if (url != null && url.length() > 0) {
                    // The first request reads only Picasso's caches under the OFFLINE policy. If
                    // that fails, the callback repeats the load with the default policy, which may
                    // use the network, so cached images appear without a network round trip.
                    RequestCreator r = Picasso.get().load(url);
                    r.networkPolicy(NetworkPolicy.OFFLINE);

                    r.into(photoHolder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(url).into(photoHolder.imageView);
                        }
                    });
                } else {
                    // With no URL, any pending load for this view is cancelled so a late result
                    // for the holder's previous photo cannot arrive, and then the image is
                    // cleared.
                    Picasso.get().cancelRequest(photoHolder.imageView);
                    photoHolder.imageView.setImageDrawable(null);
                }

                // Outside selection mode the selector listener and scale are reset, so a
                // recycled holder does not keep its earlier state.
                photoHolder.selectorView.setVisibility(selectionMode ? View.VISIBLE : photoHolder.selectorHiddenVisibility);
                if (selectionMode) {
                    // The Photo is captured in a final local for the listener; in this mode the
                    // photo's own selected flag, not selectedItems, is the state shown.
                    final Photo photoForClick = photo;
                    photoHolder.selectorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap flips the flag and animates the image to 0.75 scale when
                            // selected, or back to 1. It then pops the selector from scale 0 up to
                            // 1 and swaps its drawable.
                            photoForClick.setSelected(!photoForClick.isSelected());

                            animateScale(photoHolder.imageView, photoForClick.isSelected() ? .75f : 1);

                            photoHolder.selectorView.setScaleX(0);
                            photoHolder.selectorView.setScaleY(0);

                            animateScale(photoHolder.selectorView, 1);
                            setImageResourceCompat(photoHolder.selectorView, photoForClick.isSelected() ? R.drawable.circle_selection_selected : R.drawable.circle_selection_unselected);

                            // The listener receives the new state along with the adapter position
                            // captured when this row was bound.
                            if (itemClickListener != null && itemClickListener instanceof PhotoSelectionListener) {
                                ((PhotoSelectionListener) itemClickListener).onItemSelectionChanged(photoForClick, position, photoForClick.isSelected());
                            }
                        }
                    });

                    // On bind the state is applied without animation, so a rebound cell matches
                    // the photo's flag: selected cells sit at 0.75 scale.
                    if (photo.isSelected()) {
                        photoHolder.selectorView.setImageResource(R.drawable.circle_selection_selected);
                        photoHolder.imageView.setScaleX(.75f);
                        photoHolder.imageView.setScaleY(.75f);
                    } else {
                        photoHolder.selectorView.setImageResource(R.drawable.circle_selection_unselected);
                        photoHolder.imageView.setScaleX(1);
                        photoHolder.imageView.setScaleY(1);
                    }
                } else {
                    // Any running scale animation is cancelled before the scale is reset;
                    // otherwise it could finish after the reset and leave the image shrunk.
                    photoHolder.selectorView.setOnClickListener(null);
                    photoHolder.selectorView.setClickable(false);
                    photoHolder.imageView.animate().cancel();
                    photoHolder.imageView.setScaleX(1);
                    photoHolder.imageView.setScaleY(1);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates a photo cell from itemLayoutRes and type 0 wraps the stored headerView;
        // any other type returns null.
        if (viewType == 1) {
            View v = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
            return new PhotoViewHolder(v);
        } else if (viewType == 0) {
            return new HeaderViewHolder(headerView);
        }
        return null;
    }

    private int getHeaderCount() {
        // 1 when a header is set, otherwise 0; used to convert between adapter positions and list
        // indexes.
        return headerView == null ? 0 : 1;
    }

    private Attachment getItemAt(int position) {
        // With a header, adapter position 3 maps to list index 2; without one it maps to index 3.
        if (isHeaderPosition(position)) return null;
        return items.get(position - getHeaderCount());
    }

    public boolean isSelected(int position) {
        // An index that was never put into selectedItems reads as false.
        return selectedItems.get(position);
    }

    public void setItemLayoutRes(int itemLayoutRes) {
        this.itemLayoutRes = itemLayoutRes;
    }

    public boolean isHeaderPosition(int position) {
        return position == 0 && headerView != null;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Rebinds every row so each selector shows or hides at once.
        notifyDataSetChanged();
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    public void setItemClickListener(DrawerItemListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setItems(ArrayList<Attachment> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        View headerView;

        public HeaderViewHolder(View headerView) {
            super(headerView);
            this.headerView = headerView;
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        SquareImageView imageView;
        ImageView selectorView;
        int selectorHiddenVisibility;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            imageView = (SquareImageView) itemView.findViewById(R.id.image_view);
            selectorView = (ImageView) itemView.findViewById(R.id.selector);
            // The layout's own selector visibility is kept so binding can restore it when
            // selection mode is off.
            selectorHiddenVisibility = selectorView.getVisibility();
            // Holders created while selection mode is on show the selector immediately; binding
            // sets the visibility again either way.
            if (selectionMode) selectorView.setVisibility(View.VISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The listener gets the list index without the header, while getItemAt
                        // takes the raw layout position. With a header, a tap at layout position 4
                        // reports index 3 together with items.get(3).
                        int position = getLayoutPosition() - getHeaderCount();
                        Attachment item = getItemAt(getLayoutPosition());
                        itemClickListener.onItemClick(item, position);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        int position = getLayoutPosition() - getHeaderCount();
                        Attachment item = getItemAt(getLayoutPosition());
                        itemClickListener.onItemLongClick(item, position);

                        // When enabled, the long press also flips the selectedItems entry for this
                        // list index and asks for a redraw.
                        if (longPressSelectEnabled) {
                            selectedItems.put(position, !isSelected(position));
                            notifyItemChanged(position);
                        }
                    }
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Extra callback for selection mode. The adapter checks for it with instanceof, so a plain
     * DrawerItemListener still works.
     */
    public interface PhotoSelectionListener extends DrawerItemListener {
        void onItemSelectionChanged(Photo photo, int position, boolean selected);
    }

    /**
     * Scales both axes together over 220 ms with a decelerating curve of factor 2; a later call on
     * the same view takes over the scale properties of any animation still running.
     */
    private void animateScale(ImageView imageView, float newScale) {
        ViewPropertyAnimator animatorX = imageView.animate()
                .scaleX(newScale)
                .scaleY(newScale);
        animatorX.setDuration(220);
        animatorX.setInterpolator(new DecelerateInterpolator(2f));
        animatorX.start();
    }

    private void setImageResourceCompat(ImageView imageView, int resource) {
        imageView.setImageResource(resource);
    }
}
