/* Stand-in for the support library's GravityCompat (not served by Maven Central): the relative
 * gravities of the framework's Gravity. Only the members the project calls. */
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {
    public static final int START = Gravity.START;
    public static final int END = Gravity.END;
}
