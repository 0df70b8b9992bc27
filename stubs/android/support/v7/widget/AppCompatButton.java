/* Stand-in for the support library's AppCompatButton (not served by Maven Central): the framework's android.widget.Button under the
 * support name, so layouts and the project's code get the framework widget. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatButton extends android.widget.Button {

    public AppCompatButton(Context context) {
        super(context);
    }

    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Tints the background through the framework's own tint list. */
    public void setSupportBackgroundTintList(android.content.res.ColorStateList tint) {
        // Works from API 21 only; the support one tints older releases too.
        setBackgroundTintList(tint);
    }
}
