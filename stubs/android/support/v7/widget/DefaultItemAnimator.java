/* Stand-in for the support library's DefaultItemAnimator (not served by Maven Central): the item
 * animator a RecyclerView starts with; see SimpleItemAnimator. */
package android.support.v7.widget;

public class DefaultItemAnimator extends SimpleItemAnimator {
}
