/*
 * Shows local image files in a selectable grid. Each Document supplies its file path in url and
 * keeps its own selection in its downloaded flag, so the state survives view recycling and
 * rebinding. Tapping a cell's selector flips that flag, animates the image and the selector, and
 * reports the change through SelectionListener. Tapping elsewhere on the cell reports a plain item
 * click.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.cache.Document;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.SquareImageView;

import java.io.File;
import java.util.ArrayList;

public class PhotoGridAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    int layoutId = R.layout.photo_grid_item;
    private ArrayList<Attachment> items;
    private Context context;
    private SelectionListener listener;
    /**
     * Target thumbnail width in pixels, set to 80dp in the constructor.
     */
    private int thumbSize = 0;
    private SparseBooleanArray list = new SparseBooleanArray();


    public PhotoGridAdapter2(Context context, ArrayList<Attachment> items) {
        this.items = items;
        this.context = context;
        thumbSize = CommonUtils.dpToPx(80);
        int distance = CommonUtils.dpToPx(9);
        int border = CommonUtils.dpToPx(1);

        int colorSelected = ContextCompat.getColor(context, R.color.color_action_dark);

    }

    private Attachment getItem(int position) {
        return items.get(position);
    }

    public void setLayoutId(int i) {
        this.layoutId = i;
    }


    @Override
    public int getItemCount() {
        // items must be non-null; the constructor keeps the given list itself, without copying it.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every item must be a Document; any other Attachment makes this cast throw.
        final Document document = (Document) getItem(position);

        final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

        viewHolder.selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The downloaded flag serves as the selected state. Selecting shrinks the image to
                // 75% and deselecting grows it back to full size. Meanwhile the selector restarts
                // from scale 0 and pops up to 1 before its drawable is swapped.
                document.downloaded = !document.downloaded;
                animateScale(viewHolder.image, document.downloaded ? 0.75f : 1.00f);

                viewHolder.selector.setScaleX(0f);
                viewHolder.selector.setScaleY(0f);

                animateScale(viewHolder.selector, 1.0f);
                setImageRes(viewHolder.selector, document.downloaded ? R.drawable.circle_selection_selected : R.drawable.circle_selection_unselected);

                if (listener != null) {
                    // position is the value captured at bind time, not read at tap time.
                    listener.onItemSelected(document, position, document.downloaded);
                }
            }
        });

        if (document != null && document.url != null) {
            File f = new File(document.url);
            RequestCreator creator = Picasso.get().load(f);
            // A height of 0 lets Picasso keep the aspect ratio, so each image is scaled to
            // thumbSize pixels wide.
            creator.resize(thumbSize, 0);
            creator.networkPolicy(NetworkPolicy.OFFLINE);
            creator.into(viewHolder.image);
            // Bind applies the selected look without animation, so recycled cells match the
            // document's state. When the document or its url is null, the cell keeps whatever the
            // previous bind left.
            if (document.downloaded) {
                viewHolder.selector.setImageResource(R.drawable.circle_selection_selected);
                viewHolder.image.setScaleX(0.75f);
                viewHolder.image.setScaleY(0.75f);
            } else {
                viewHolder.selector.setImageResource(R.drawable.circle_selection_unselected);
                viewHolder.image.setScaleX(1.0f);
                viewHolder.image.setScaleY(1.0f);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

        return new PhotoViewHolder(view);
    }

    /**
     * Sets the value of listener
     *
     * @param listener Value to assign to this.listener
     */
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Interface for defining item click
     */
    public interface SelectionListener {
        void onItemSelected(Document item, int position, boolean selected);

        void onItemClick(Document item, int position);

    }


    class PhotoViewHolder extends RecyclerView.ViewHolder {
        SquareImageView image;
        ImageView selector;

        public PhotoViewHolder(View v) {
            super(v);
            image = (SquareImageView) v.findViewById(R.id.image_view);
            selector = (ImageView) v.findViewById(R.id.selector);
            // The selector is forced visible, whatever the layout sets.
            selector.setVisibility(View.VISIBLE);

            // Taps on the cell itself go to onItemClick with the layout position read at tap time;
            // taps on the selector are handled by the listener set in onBindViewHolder.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getLayoutPosition();

                        Document item = (Document) getItem(position);
                        listener.onItemClick(item, position);
                    }
                }
            });
        }


    }


    private void setImageRes(final ImageView target, final int id) {
        target.setImageResource(id);
    }

    private void animateScale(final ImageView target, float value) {
        // Scales both axes to value over 220 ms, easing out with a decelerate factor of 2.
        target.animate().scaleX(value).scaleY(value).setDuration(220).setInterpolator(new DecelerateInterpolator(2.0f)).start();
    }


}
