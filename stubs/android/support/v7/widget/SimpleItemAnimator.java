/* Stand-in for the support library's SimpleItemAnimator (not served by Maven Central): the
 * stand-in RecyclerView shows changes without animation, so there are none to switch off. */
package android.support.v7.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {

    /** Changes show without animation here whatever the setting. */
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
    }
}
