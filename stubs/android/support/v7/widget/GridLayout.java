/* Stand-in for the support library's GridLayout (not served by Maven Central): the framework's android.widget.GridLayout under the
 * support name, so layouts and the project's code get the framework widget. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    /**
     * Reads only the android: attributes, not the support library's app: ones such as columnCount.
     */
    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
