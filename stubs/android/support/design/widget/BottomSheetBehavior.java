/* Stand-in for the design library's BottomSheetBehavior (not served by Maven Central): keeps its
 * CoordinatorLayout child at the bottom, showing the peek height when collapsed and all of it
 * when expanded, slides it between the two on setState and tells its callback. No dragging by
 * touch. Only the members the project calls. */
package android.support.design.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Moves the sheet only through setState, sliding its top over a fixed 200 ms ValueAnimator; unlike
 * the library, it has no dragging or hidden state and reads no attribute besides
 * behavior_peekHeight.
 */
public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private int peekHeight = -1;
    private int state = STATE_COLLAPSED;
    private BottomSheetCallback callback;
    private WeakReference<V> viewRef;
    private int parentHeight;
    private ValueAnimator animator;

    public BottomSheetBehavior() {
    }

    public BottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the layout's behavior_peekHeight, as the library reads it
        int attr = context.getResources().getIdentifier("behavior_peekHeight", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
            peekHeight = a.getDimensionPixelSize(0, -1);
            a.recycle();
        }
    }

    /** The behavior in the view's CoordinatorLayout params; throws if there is none. */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams))
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).behavior;
        if (!(behavior instanceof BottomSheetBehavior))
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        return (BottomSheetBehavior<V>) behavior;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    /** The height shown when collapsed; by default the part of the parent under a 16:9 box. */
    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        V view = viewRef != null ? viewRef.get() : null;
        if (view != null && state == STATE_COLLAPSED)
            view.requestLayout();
    }

    public int getState() {
        return state;
    }

    public void setState(int newState) {
        if (newState == state)
            return;
        V view = viewRef != null ? viewRef.get() : null;
        // With no laid-out view, any state value is stored as given, even STATE_SETTLING; the
        // library stores only its stable states here.
        if (view == null) {
            state = newState;
            return;
        }
        settle(view, newState);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        viewRef = new WeakReference<>(child);
        parentHeight = parent.getHeight();
        if (animator == null)
            child.offsetTopAndBottom(topFor(child, state) - child.getTop());
        return true;
    }

    private int effectivePeekHeight() {
        if (peekHeight >= 0)
            return peekHeight;
        V view = viewRef.get();
        int width = view != null && view.getParent() != null ? ((View) view.getParent()).getWidth() : 0;
        // Gives the parent height less a 16:9 box at the parent width, with no minimum peek height
        // as the library applies; a 1500 px parent 411 px wide gives 1500 - 231 = 1269.
        return Math.max(0, parentHeight - width * 9 / 16);
    }

    private int expandedTop(V child) {
        return Math.max(0, parentHeight - child.getHeight());
    }

    private int collapsedTop(V child) {
        return Math.max(expandedTop(child), parentHeight - effectivePeekHeight());
    }

    private int topFor(V child, int forState) {
        return forState == STATE_EXPANDED ? expandedTop(child) : collapsedTop(child);
    }

    private void settle(final V child, final int targetState) {
        if (animator != null)
            animator.cancel();
        setStateInternal(child, STATE_SETTLING);
        final ValueAnimator a = ValueAnimator.ofInt(child.getTop(), topFor(child, targetState));
        a.setDuration(200);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                child.offsetTopAndBottom((Integer) va.getAnimatedValue() - child.getTop());
                dispatchSlide(child);
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator va) {
                if (animator == a) {
                    animator = null;
                    setStateInternal(child, targetState);
                }
            }
        });
        animator = a;
        a.start();
    }

    private void setStateInternal(V child, int newState) {
        if (state == newState)
            return;
        state = newState;
        if (callback != null)
            callback.onStateChanged(child, newState);
    }

    /** 0 when collapsed, 1 when expanded. */
    private void dispatchSlide(V child) {
        if (callback == null)
            return;
        int collapsed = collapsedTop(child);
        int expanded = expandedTop(child);
        float offset = collapsed == expanded ? 1f : (float) (collapsed - child.getTop()) / (collapsed - expanded);
        callback.onSlide(child, offset);
    }
}
