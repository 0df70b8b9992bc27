/* Stand-in for the design library's TabLayout (not served by Maven Central): a row of text tabs
 * bound to a ViewPager. It shows one tab per page titled by the adapter, marks the current page's
 * tab with its text colour and an indicator line, and a click on a tab pages there. Only the
 * members the project calls. */
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends HorizontalScrollView {
    public static final int MODE_FIXED = 1;

    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int mode = MODE_FIXED;
    private ColorStateList textColors;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private float scrollOffset;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabs();
        }
    };

    public TabLayout(Context context) {
        this(context, null);
    }

    /**
     * The attribute set goes only to the scroll view: unlike the library TabLayout, no tab mode,
     * text colours or indicator settings are read from XML here.
     */
    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        indicatorHeight = (int) (2 * context.getResources().getDisplayMetrics().density);
        // The indicator starts white here, where the library takes its default colour from the
        // theme's accent colour.
        indicatorPaint.setColor(0xffffffff);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabMode(int mode) {
        this.mode = mode;
        populateTabs();
    }

    /** Colours of the tab titles: normal, and for the selected tab. */
    public void setTabTextColors(int normalColor, int selectedColor) {
        textColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{selectedColor, normalColor});
        for (int i = 0; i < strip.getChildCount(); i++)
            ((TextView) strip.getChildAt(i)).setTextColor(textColors);
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    /** One tab per page of the pager's adapter; tabs and pages follow each other from now on. */
    public void setupWithViewPager(ViewPager pager) {
        if (adapter != null)
            adapter.unregisterDataSetObserver(observer);
        viewPager = pager;
        adapter = pager != null ? pager.getAdapter() : null;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        if (pager != null) {
            // Each call adds one more page listener and none is taken off, where the library
            // removes the one it set before; a listener left on an earlier pager does nothing once
            // that pager's adapter is no longer this layout's adapter.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (viewPager != null && viewPager.getAdapter() == adapter) {
                        scrollOffset = position + positionOffset;
                        invalidate();
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    if (viewPager != null && viewPager.getAdapter() == adapter)
                        select(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        populateTabs();
    }

    private void populateTabs() {
        strip.removeAllViews();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title != null ? title.toString().toUpperCase() : null);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, 0, pad, 0);
            if (textColors != null)
                tab.setTextColor(textColors);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null)
                        viewPager.setCurrentItem(position);
                }
            });
            LinearLayout.LayoutParams lp = mode == MODE_FIXED
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            strip.addView(tab, lp);
        }
        select(viewPager != null ? viewPager.getCurrentItem() : 0);
    }

    private void select(int position) {
        scrollOffset = position;
        for (int i = 0; i < strip.getChildCount(); i++)
            strip.getChildAt(i).setSelected(i == position);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = strip.getChildCount();
        if (count == 0)
            return;
        int index = Math.min((int) scrollOffset, count - 1);
        float fraction = scrollOffset - index;
        View tab = strip.getChildAt(index);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (fraction > 0 && index + 1 < count) {
            View next = strip.getChildAt(index + 1);
            left += (next.getLeft() - left) * fraction;
            right += (next.getRight() - right) * fraction;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
