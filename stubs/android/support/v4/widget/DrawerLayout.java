/* Stand-in for the support library's DrawerLayout (not served by Maven Central): a FrameLayout
 * whose children with a start or end layout_gravity are drawers. They rest outside the edge and
 * slide in over the content (which is dimmed by the scrim) on openDrawer, and out again on
 * closeDrawer or a touch on the content; a swipe in from the edge of an unlocked drawer opens it.
 * Only the members the project calls. */
package android.support.v4.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    public static final int STATE_IDLE = 0;
    public static final int STATE_SETTLING = 2;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private final ArrayList<DrawerListener> listeners = new ArrayList<>();
    private final HashMap<View, Float> offsets = new HashMap<>();
    private final HashMap<View, ValueAnimator> animators = new HashMap<>();
    private int scrimColor = 0x99000000;
    /** Absolute gravities of the drawers locked closed. */
    private final ArrayList<Integer> locked = new ArrayList<>();
    /** The drawer whose edge the finger went down on, and where; null when none. */
    private View swiped;
    private float downX;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public void setScrimColor(int color) {
        scrimColor = color;
        invalidate();
    }

    /**
     * Locked closed, the drawer at that edge closes and no swipe opens it; openDrawer from code
     * still opens it.
     */
    public void setDrawerLockMode(int lockMode, int edgeGravity) {
        Integer edge = Gravity.getAbsoluteGravity(edgeGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        locked.remove(edge);
        if (lockMode == LOCK_MODE_LOCKED_CLOSED)
            locked.add(edge);
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            View drawer = findDrawer(edgeGravity);
            if (drawer != null && offsetOf(drawer) > 0)
                closeDrawer(drawer);
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && offsetOf(drawer) == 1f;
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null)
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        animateTo(drawer, 1f);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null)
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        closeDrawer(drawer);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerGravity(child) != 0 && offsetOf(child) > 0)
                closeDrawer(child);
        }
    }

    private void closeDrawer(View drawer) {
        animateTo(drawer, 0f);
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for content. */
    private int drawerGravity(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY)
            return 0;
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return absolute == Gravity.LEFT || absolute == Gravity.RIGHT ? absolute : 0;
    }

    private View findDrawer(int gravity) {
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerGravity(child) == absolute)
                return child;
        }
        return null;
    }

    private float offsetOf(View drawer) {
        Float offset = offsets.get(drawer);
        return offset != null ? offset : 0f;
    }

    private void setOffset(View drawer, float offset) {
        offsets.put(drawer, offset);
        placeDrawer(drawer);
        for (DrawerListener l : new ArrayList<>(listeners))
            l.onDrawerSlide(drawer, offset);
        invalidate();
    }

    /** Moves the drawer out past its edge by the part of it that is closed. */
    private void placeDrawer(View drawer) {
        float closed = (1f - offsetOf(drawer)) * drawer.getWidth();
        drawer.setTranslationX(drawerGravity(drawer) == Gravity.LEFT ? -closed : closed);
    }

    private void animateTo(final View drawer, final float target) {
        ValueAnimator running = animators.get(drawer);
        if (running != null)
            running.cancel();
        float from = offsetOf(drawer);
        if (from == target)
            return;
        for (DrawerListener l : new ArrayList<>(listeners))
            l.onDrawerStateChanged(STATE_SETTLING);
        ValueAnimator animator = ValueAnimator.ofFloat(from, target);
        // Fixed at 250 ms in this stub. The library's settle time depends on the distance left to
        // travel.
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                setOffset(drawer, (Float) a.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator a) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                animators.remove(drawer);
                if (canceled)
                    return;
                setOffset(drawer, target);
                for (DrawerListener l : new ArrayList<>(listeners)) {
                    if (target == 1f)
                        l.onDrawerOpened(drawer);
                    else
                        l.onDrawerClosed(drawer);
                    l.onDrawerStateChanged(STATE_IDLE);
                }
            }
        });
        animators.put(drawer, animator);
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerGravity(child) != 0)
                placeDrawer(child);
        }
    }

    /** The content under the drawers is dimmed by the scrim as far as the widest-open drawer. */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (drawerGravity(child) == 0) {
            float offset = 0;
            for (int i = 0; i < getChildCount(); i++)
                if (drawerGravity(getChildAt(i)) != 0)
                    offset = Math.max(offset, offsetOf(getChildAt(i)));
            if (offset > 0 && Color.alpha(scrimColor) > 0) {
                int alpha = (int) (Color.alpha(scrimColor) * offset);
                canvas.drawColor((alpha << 24) | (scrimColor & 0xffffff));
            }
        }
        return result;
    }

    /**
     * A finger that goes down within 20 dp of the edge of a closed, unlocked drawer and moves inwards
     * past the touch slop opens that drawer; true once it has.
     */
    private boolean edgeSwipe(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            swiped = null;
            float edge = 20 * getResources().getDisplayMetrics().density;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int gravity = drawerGravity(child);
                boolean atEdge = gravity == Gravity.LEFT ? ev.getX() < edge : ev.getX() > getWidth() - edge;
                if (gravity != 0 && atEdge && offsetOf(child) == 0 && !locked.contains(gravity)) {
                    swiped = child;
                    downX = ev.getX();
                }
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && swiped != null) {
            float inwards = drawerGravity(swiped) == Gravity.LEFT ? ev.getX() - downX : downX - ev.getX();
            if (inwards > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // The drawer animates fully open at once. In the library it follows the finger and
                // settles by its position and velocity.
                animateTo(swiped, 1f);
                swiped = null;
                return true;
            }
        }
        return false;
    }

    /** A touch on the content while a drawer is open closes the drawers. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (edgeSwipe(ev))
            return true;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (drawerGravity(child) != 0 && offsetOf(child) > 0) {
                    float x = ev.getX();
                    float childLeft = child.getLeft() + child.getTranslationX();
                    if (x < childLeft || x > childLeft + child.getWidth()) {
                        // This closes on the down event. The library intercepts the down but
                        // closes only on the up, and only if the touch stayed within the touch
                        // slop.
                        closeDrawers();
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        edgeSwipe(ev);
        return true;
    }
}
