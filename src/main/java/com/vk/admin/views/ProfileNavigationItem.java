/*
 * Shows a navigation entry with a title, a counter, an optional text block with an icon, a main
 * image and an optional secondary image. bind fills the entry. The text block is shown only when
 * text is non-null. The image is loaded through Picasso from cache only, and a normal load follows
 * if that fails. setImage2 and setImage2Background set the secondary image apart from bind.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;

public class ProfileNavigationItem extends FrameLayout {

    private Context context;
    private ImageView image, icon, secondaryImage;
    private TextView title, counter;
    private TextView text, subtext;
    private ViewGroup textBlock;

    /**
     * The shorter constructors delegate to the three-argument one, so init runs exactly once.
     */
    public ProfileNavigationItem(Context context) {
        this(context, null, 0);
    }

    public ProfileNavigationItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileNavigationItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.profile_nav_view, this);

        image = (ImageView) view.findViewById(R.id.image);
        icon = (ImageView) view.findViewById(R.id.icon);
        title = (TextView) view.findViewById(R.id.title);
        subtext = (TextView) view.findViewById(R.id.subtext);
        text = (TextView) view.findViewById(R.id.text);
        counter = (TextView) view.findViewById(R.id.counter);
        textBlock = (ViewGroup) view.findViewById(R.id.text_block);
        secondaryImage = (ImageView) view.findViewById(R.id.image2);
    }

    /**
     * title is a string resource id; counter is shown as its decimal text.
     */
    public void bind(int title, int counter, String text, String subtext, int iconId, final String imageUrl) {
        this.title.setText(title);
        this.counter.setText(String.valueOf(counter));


        // A null text leaves the text block, subtext and icon as they were.
        if (text != null) {
            textBlock.setVisibility(VISIBLE);

            this.text.setText(text);
            this.subtext.setText(subtext);
            this.icon.setImageResource(iconId);

        }

        if (imageUrl != null) {
            RequestCreator r = Picasso.get().load(imageUrl);
            // OFFLINE limits this first load to cached data.
            r.networkPolicy(NetworkPolicy.OFFLINE);
            r.into(image, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // On failure, such as a cache miss, the image is requested again with the
                    // default network policy.
                    Picasso.get().load(imageUrl).into(image);
                }
            });

        }
    }


    /**
     * The secondary image only becomes visible through this method.
     */
    public void setImage2(int resId) {
        secondaryImage.setImageResource(resId);
        secondaryImage.setVisibility(VISIBLE);
    }

    public void setImage2Background(int resId) {
        secondaryImage.setBackgroundResource(resId);
    }

}
