/* Stand-in for the design library's BaseTransientBottomBar (not served by Maven Central): the base
 * of bars such as Snackbar that show for a while at the bottom of a FrameLayout (a
 * CoordinatorLayout or the window's content). Only the members the project calls. */
package android.support.design.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BaseTransientBottomBar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final View view;
    int duration = LENGTH_SHORT;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    protected BaseTransientBottomBar(ViewGroup parent, View view) {
        this.parent = parent;
        this.view = view;
    }

    /** The bar's view. */
    public View getView() {
        return view;
    }

    /** Adds the bar at the bottom of its parent; it goes again after its duration. */
    public void show() {
        // Unlike the library, there is no queue or slide-in, so a second bar shows beside the
        // first instead of replacing it.
        if (view.getParent() == null)
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        view.removeCallbacks(hide);
        if (duration != LENGTH_INDEFINITE)
            view.postDelayed(hide, duration == LENGTH_LONG ? 2750 : duration == LENGTH_SHORT ? 1500 : duration);
    }

    public void dismiss() {
        view.removeCallbacks(hide);
        if (view.getParent() == parent)
            parent.removeView(view);
    }
}
