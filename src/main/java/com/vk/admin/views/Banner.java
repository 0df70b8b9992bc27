/*
 * Shows a horizontally paging carousel of Article cards with dot indicators that wraps around
 * endlessly and advances by itself every five seconds. setItems pads the list with a copy of the
 * last article in front and a copy of the first at the end, installs BannerAdapter over that
 * padded list, and jumps silently from a copy to its real page once a swipe settles on it. A
 * one-shot Timer posts to autoScrollHandler, which moves the pager on; selecting a real page
 * restarts the timer, and window attach and detach start and stop it.
 */
package com.vk.admin.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.model.Article;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Banner extends FrameLayout {

    private Context context;
    private ViewPager pager;
    private LinearLayout indicatorLayout;
    private ArrayList<Article> items;
    private Timer timer;
    /**
     * Created with the looper of the thread that builds the view, so the Timer thread only sends a
     * message and the pager is moved on that thread; each message advances one page with
     * animation.
     */
    final Handler autoScrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            return true;
        }
    });
    /**
     * Index of the real page shown, counted in padded-list positions, so 1 is the first real
     * article; that is why indicator i is enlarged when i + 1 equals it.
     */
    private int currentPage = 1;


    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Inflates one banner_page view per padded position; the pager's position indexes the padded
     * items list, so positions 0 and count - 1 are the copies.
     */
    class BannerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public BannerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.banner_page, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            TextView textView = (TextView) view.findViewById(R.id.text);
            final Article article = items.get(position);
            if (items != null) {
                Picasso.get().load(article.getArticleTitle()).into(imageView);
            }
            titleView.setText(article.getLink());
            textView.setText(article.getText());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getUrl must hold a decimal number or Long.parseLong throws
                    // NumberFormatException; only negative values open WrapperActivity, with
                    // fragment 3 and the id made positive, so -42 is passed as 42, and other
                    // values do nothing.
                    long id = Long.parseLong(article.getUrl());
                    if (id < 0) {
                        Intent intent = new Intent(BannerAdapter.this.context, WrapperActivity.class);
                        intent.putExtra("fragment_id", 3);
                        intent.putExtra("id", -id);
                        context.startActivity(intent);
                    }
                }
            });

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Expects a non-empty list, since it reads its last and first entries; null does nothing. For
     * A, B, C the padded list is C, A, B, C, A: five pages and three dots, and the pager starts on
     * position 1, showing A without animation.
     */
    public void setItems(ArrayList<Article> list) {
        if (list != null) {
            items = new ArrayList<>();
            items.addAll(list);
            //adding fake first and last elements
            items.add(0, list.get(list.size()-1));
            items.add(list.get(0));
            // A limit as large as the whole padded list keeps every page alive, so the silent
            // jumps between a copy and its real page show an already inflated view.
            pager.setOffscreenPageLimit(list.size() + 2);
            pager.setAdapter(new BannerAdapter(context));
            pager.setCurrentItem(1, false);
            addIndicators();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    //нужно зацикливать слйды
                    int amount = pager.getAdapter().getCount()-1;
                    // Once a swipe has fully settled on a copy (offset 0), jump without animation
                    // to its real page: with five pages, position 0 goes to 3 and position 4 goes
                    // to 1, so swiping can go on in either direction.
                    if (position == 0) {
                        if (positionOffset == 0) {
                            pager.setCurrentItem(pager.getAdapter().getCount() - 2, false);
                        }
                    } else if (position == amount) {
                        if (positionOffset == 0)
                            pager.setCurrentItem(1, false);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Copies map currentPage to their real page at once, so the dots are already
                    // right before the jump; the jump's own selection of the real page then
                    // restarts the timer.
                    if (position == 0) {
                        currentPage = pager.getAdapter().getCount() - 2;
                    } else if (position == pager.getAdapter().getCount() - 1) {
                        currentPage = 1;
                    } else {
                        // Restarting on each real page turns the one-shot timer into a chain:
                        // every manual or automatic page change resets the five-second wait.
                        restartAutoScroll();
                        currentPage = position;
                    }
                    for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                        View v = indicatorLayout.getChildAt(i);
                        updateIndicator(v, i);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            restartAutoScroll();
        }
    }

    /**
     * Marks the current page by size rather than colour: its dot is 8 dp square and the rest 5 dp,
     * each with a 3 dp margin on both sides.
     */
    private void updateIndicator(View view, int position) {
        int padding = CommonUtils.dpToPx(3.0F);
        int dotSize;
        if (position + 1 == currentPage)
            dotSize = CommonUtils.dpToPx(8.0F);
        else
            dotSize = CommonUtils.dpToPx(5.0F);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        layoutParams.setMargins(padding, 0, padding, 0);
        view.setLayoutParams(layoutParams);
    }

    public void setPagesPadding(int pagesPadding) {
        pager.setPadding(pagesPadding, 0, pagesPadding, 0);
        pager.setClipToPadding(false);

    }


    /**
     * Cancels any pending run and schedules a single message five seconds from now, so at most one
     * timer task is waiting at any time.
     */
    private void restartAutoScroll() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                autoScrollHandler.sendEmptyMessage(0);
            }
        }, 5 * 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (items != null) {
            restartAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer and also drops a message it may already have queued, so the pager is
        // not moved while the view is off screen.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        autoScrollHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    private void addIndicators() {
        indicatorLayout.removeAllViews();
        // One dot per real article; the two padded copies are left out of the count.
        for (int i = 0; i < items.size()-2; i++) {
            View indicator = new View(context);
            indicator.setBackgroundResource(R.drawable.circle);
            updateIndicator(indicator, i);
            indicatorLayout.addView(indicator);
        }
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.banner, this);
        pager = (ViewPager) view.findViewById(R.id.pager);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.indicator_layout);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }


}
