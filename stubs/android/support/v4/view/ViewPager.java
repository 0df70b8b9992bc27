/* Stand-in for the support library's ViewPager (not served by Maven Central): shows the pages of a
 * PagerAdapter side by side, one page wide, keeps the current page and its neighbours (up to the
 * offscreen limit) instantiated, pages by setCurrentItem or a horizontal swipe, and reports to its
 * page change listeners. Only the members the project calls or overrides. */
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static class ItemInfo {
        Object object;
        int position;
    }

    private PagerAdapter adapter;
    private final ArrayList<ItemInfo> items = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private int currentItem;
    private int offscreenPageLimit = 1;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean firstLayout = true;
    private ValueAnimator settleAnimator;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledPagingTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            for (ItemInfo ii : items)
                this.adapter.destroyItem(this, ii.position, ii.object);
            items.clear();
            currentItem = 0;
            scrollTo(0, 0);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            firstLayout = true;
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, !firstLayout);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0)
            return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem && !items.isEmpty())
            return;
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed)
            for (OnPageChangeListener l : new ArrayList<>(listeners))
                l.onPageSelected(item);
        int target = item * pageWidth();
        if (smoothScroll && pageWidth() > 0)
            settleTo(target);
        else
            scrollToPosition(target);
    }

    /** Pages kept instantiated on each side of the current one. */
    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Unlike ViewPager, which asks the adapter's getItemPosition for each page and destroys or
     * moves pages to match, pages already instantiated are kept as they are; only pages now out of
     * range are destroyed and missing ones created.
     */
    private void dataSetChanged() {
        int count = adapter.getCount();
        if (currentItem >= count)
            currentItem = Math.max(0, count - 1);
        populate();
        scrollToPosition(currentItem * pageWidth());
        requestLayout();
    }

    /** Instantiates the pages in range of the current one and destroys the others. */
    private void populate() {
        // Unlike ViewPager, no startUpdate, setPrimaryItem or finishUpdate calls are made around
        // these steps, and a count that changed without notifyDataSetChanged is not caught with an
        // IllegalStateException.
        if (adapter == null)
            return;
        int count = adapter.getCount();
        int start = Math.max(0, currentItem - offscreenPageLimit);
        int end = Math.min(count - 1, currentItem + offscreenPageLimit);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            if (ii.position < start || ii.position > end) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            boolean present = false;
            for (ItemInfo ii : items)
                if (ii.position == pos)
                    present = true;
            if (!present) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = adapter.instantiateItem(this, pos);
                items.add(ii);
            }
        }
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items)
            if (adapter.isViewFromObject(child, ii.object))
                return ii;
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int ws = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
                child.measure(ws, hs);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = adapter != null ? infoForChild(child) : null;
            if (ii == null || child.getVisibility() == GONE)
                continue;
            int left = getPaddingLeft() + ii.position * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (firstLayout || changed) {
            firstLayout = false;
            if (settleAnimator != null)
                settleAnimator.cancel();
            scrollToPosition(currentItem * width);
        }
    }

    private void scrollToPosition(int x) {
        scrollTo(x, 0);
        dispatchScrolled();
    }

    private void dispatchScrolled() {
        int width = pageWidth();
        if (width <= 0)
            return;
        int x = getScrollX();
        int position = x / width;
        int offsetPixels = x - position * width;
        float offset = (float) offsetPixels / width;
        for (OnPageChangeListener l : new ArrayList<>(listeners))
            l.onPageScrolled(position, offset, offsetPixels);
    }

    private void setScrollState(int state) {
        if (scrollState == state)
            return;
        scrollState = state;
        for (OnPageChangeListener l : new ArrayList<>(listeners))
            l.onPageScrollStateChanged(state);
    }

    private void settleTo(int target) {
        if (settleAnimator != null)
            settleAnimator.cancel();
        if (getScrollX() == target) {
            scrollToPosition(target);
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        final ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), target);
        // Always 250 ms, unlike ViewPager, whose settle time grows with the distance, shrinks with
        // fling speed and is capped at 600 ms.
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                scrollToPosition((Integer) a.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (settleAnimator == animator) {
                    settleAnimator = null;
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                if (settleAnimator != null) {
                    settleAnimator.cancel();
                    settleAnimator = null;
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // ViewPager takes the drag only when the horizontal travel is more than twice the
                // vertical and no child view can scroll that way; here any move past the slop that
                // is more horizontal than vertical is taken.
                if (!dragging && dx > touchSlop && dx > dy) {
                    lastX = ev.getX();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        trackVelocity(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0)
            return false;
        trackVelocity(ev);
        // Only the first pointer is followed, unlike ViewPager, which switches to another finger
        // when the active one lifts, and no edge glow is drawn at either end.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    lastX = ev.getX();
                    startDrag();
                }
                if (dragging) {
                    int max = (adapter.getCount() - 1) * pageWidth();
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    lastX = ev.getX();
                    scrollToPosition(Math.max(0, Math.min(max, x)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    endDrag(velocity);
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    /** Settles on the nearer page, or on the next one in the direction of a fling. */
    private void endDrag(float velocity) {
        int width = pageWidth();
        if (width <= 0)
            return;
        int position = getScrollX() / width;
        float offset = (float) (getScrollX() - position * width) / width;
        int target;
        // ViewPager counts a fling only above its own 400 dp per second floor and past a minimum
        // travel, and otherwise moves on past 0.4 or 0.6 of a page depending on direction; here
        // the system minimum fling velocity and a plain half-page cut are used.
        if (Math.abs(velocity) > minFlingVelocity)
            target = velocity > 0 ? position : position + 1;
        else
            target = offset > 0.5f ? position + 1 : position;
        target = Math.max(0, Math.min(target, adapter.getCount() - 1));
        if (target != currentItem) {
            currentItem = target;
            populate();
            for (OnPageChangeListener l : new ArrayList<>(listeners))
                l.onPageSelected(target);
        }
        settleTo(target * width);
    }
}
