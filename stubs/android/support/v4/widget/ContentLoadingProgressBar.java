/* Stand-in for the support library's ContentLoadingProgressBar (not served by Maven Central): a
 * framework ProgressBar; the project shows and hides it itself. Only the members the project
 * calls. */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ContentLoadingProgressBar extends ProgressBar {
    public ContentLoadingProgressBar(Context context) {
        this(context, null);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }
}
