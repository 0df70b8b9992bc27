/* Stand-in for the support library's PopupMenu (not served by Maven Central): the framework's
 * android.widget.PopupMenu under the support name; its menu, inflater, listener and show() are the
 * framework's. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
