/* Stand-in for the support library's SimpleItemAnimator (not served by Maven Central): keeps the
 * setting the callers make; the stand-in RecyclerView shows changes without animation. */
package android.support.v7.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {

    private boolean supportsChangeAnimations = true;

    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        this.supportsChangeAnimations = supportsChangeAnimations;
    }

    public boolean getSupportsChangeAnimations() {
        return supportsChangeAnimations;
    }
}
