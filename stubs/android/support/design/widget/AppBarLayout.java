/* Stand-in for the design library's AppBarLayout (not served by Maven Central): a vertical
 * LinearLayout for the toolbar and tabs. It does not scroll away with the content, so its Behavior
 * consumes no flings. Only the members the project calls or overrides. */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public static class Behavior extends CoordinatorLayout.Behavior<AppBarLayout> {
        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
            // Always false here, whereas the library's Behavior may fling the bar and consume the
            // fling.
            return false;
        }
    }
}
