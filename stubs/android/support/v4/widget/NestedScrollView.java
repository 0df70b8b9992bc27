/* Stand-in for the support library's NestedScrollView (not served by Maven Central): the
 * framework's ScrollView, which scrolls its child vertically, with nested scrolling on so that a
 * CoordinatorLayout around it hears of its flings. Only the members the project calls. */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {
    public NestedScrollView(Context context) {
        this(context, null);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }
}
