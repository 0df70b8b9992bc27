/*
 * Builds a tile for a market album by inflating market_album_view into this FrameLayout and
 * filling in its title, item count and thumbnail. Every constructor stores the context and
 * inflates the layout first, because the setters write into the views that initViews looks up.
 * Only the album constructor fills in data; the layout constructors leave that to later setter
 * calls.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.admin.R;
import com.vk.admin.api.market.album.MarketAlbum;

public class AlbumView extends FrameLayout {
    private TextView titleView;
    private TextView counterView;
    private ImageView imageView;

    private Context context;

    private void initViews() {
        View root = LayoutInflater.from(context).inflate(R.layout.market_album_view, this);
        // The title and counter are cast to MyTextView, so the layout must declare these ids with
        // that class or the cast fails at inflation time.
        titleView = (MyTextView) root.findViewById(R.id.title);
        counterView = (MyTextView) root.findViewById(R.id.counter);
        imageView = root.findViewById(R.id.image_view);
    }

    public AlbumView(Context context, MarketAlbum album) {
        super(context);
        this.context = context;
        initViews();
        setTitle(album.getAlbumTitle());
        setCount(album.getCount());
        // Without a photo no Picasso load starts, and the image view keeps whatever the layout
        // gives it.
        if (album.getPhoto() != null) {
            loadImage(album.getPhoto().getSmallUrl());
        }
    }

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setCount(int count) {
        // x_items is a format pattern whose placeholder takes the count.
        counterView.setText(String.format(context.getString(R.string.x_items), count));
    }

    public void loadImage(String url) {
        Picasso.get().load(url)
                .into(imageView);
    }
}
