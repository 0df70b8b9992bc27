/*
 * Card that shows one market item: title, price, thumbnail, and an optional description and action
 * button, depending on which layout it inflates. Every constructor calls initViews to inflate the
 * layout and find the child views. setItem then fills them from a MarketItem, and
 * setOnClickListener connects the card and its button to one listener.
 */
package com.vk.admin.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.CommonUtils;

public class GoodItemView extends FrameLayout {

    /**
     * Grid layout by default. Field initializers run before any constructor body, so only the
     * layoutRes constructor replaces it before inflation.
     */
    private int layoutRes = R.layout.good_item_grid_view;
    private Context context;

    private TextView title;
    private TextView subtitle;
    private SquareImageView image;
    private TextView footnote;
    private AppCompatButton actionButton;

    public GoodItemView(Context context, int layoutRes) {
        super(context);
        this.layoutRes = layoutRes;
        this.context = context;
        initViews();
    }

    public GoodItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public GoodItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public GoodItemView(Context context, MarketItem item){
        super(context);
        this.context = context;
        initViews();
        setItem(item);

    }

    /**
     * Asks Picasso for the cached copy only. If that fails, the error callback loads the same URL
     * from the network into the same image. The description line is hidden when the description is
     * null or empty, and skipped for layouts that lack it.
     */
    public void setItem(final MarketItem item){
        title.setText(item.getItemTitle());
        subtitle.setText(item.getPriceText());
        RequestCreator creator = Picasso.get().load(item.getThumbPhoto());
        creator.networkPolicy(NetworkPolicy.OFFLINE, new NetworkPolicy[0]);
        creator.into(image, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                // cached copy unavailable, load from network
                Picasso.get().load(item.getThumbPhoto()).into(image);
            }
        });
        if(footnote != null) {
            if(item.getDescription() != null && item.getDescription().length() > 0) {
                footnote.setText(item.getDescription());
                footnote.setVisibility(VISIBLE);
            }else{
                footnote.setVisibility(GONE);
            }
        }
    }

    /**
     * Passes the listener on to the action button, when the layout has one, so pressing the button
     * acts like tapping the card.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        Button button = actionButton;
        if(button != null){
            button.setOnClickListener(l);
        }
    }

    private void initViews(){
        // Inflates into this view itself. Every layout used must contain the title, image and
        // subtitle; the more view, footnote and button are optional and checked for null.
        View view = LayoutInflater.from(context).inflate(layoutRes, this);

        title = (TextView) view.findViewById(R.id.text_view);
        image = (SquareImageView) view.findViewById(R.id.image_view);
        subtitle = (TextView) view.findViewById(R.id.text_view2);
        footnote = (TextView) view.findViewById(R.id.text_view3);
        subtitle.setTextColor(ThemeColors.getColorPrimary());
        View more = view.findViewById(R.id.more_view);
        if(more != null){
            more.setVisibility(GONE);
        }

        actionButton = (AppCompatButton) view.findViewById(R.id.button);
        if(actionButton != null) {
            CommonUtils.styleButton(actionButton, 2);
        }
    }
}
