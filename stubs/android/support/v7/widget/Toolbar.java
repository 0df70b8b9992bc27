/* Stand-in for the support library's Toolbar (not served by Maven Central): the framework's
 * android.widget.Toolbar under the support name (menus, navigation icon, title and its listeners are
 * the framework's); AppCompatActivity.setSupportActionBar makes it the activity's action bar. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
