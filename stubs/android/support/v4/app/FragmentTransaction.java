/* Stand-in for the support library's FragmentTransaction (not served by Maven Central): a list of
 * add/replace/remove steps that its FragmentManager runs on the main thread after commit. Only the
 * members the project calls. */
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1;
    private static final int REPLACE = 2;
    private static final int REMOVE = 3;

    private final FragmentManager manager;
    private final ArrayList<Object[]> ops = new ArrayList<>();
    private boolean committed;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds a fragment that has no view container (a dialog fragment). */
    public FragmentTransaction add(Fragment fragment, String tag) {
        ops.add(new Object[]{ADD, fragment, 0, tag});
        return this;
    }

    /** Removes the fragments in the container and adds this one in their place. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        // A container ID of 0 is accepted here; the support library throws
        // IllegalArgumentException.
        ops.add(new Object[]{REPLACE, fragment, containerViewId, tag});
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Object[]{REMOVE, fragment, 0, null});
        return this;
    }

    public int commit() {
        return commit(false);
    }

    public int commitAllowingStateLoss() {
        return commit(true);
    }

    private int commit(boolean allowStateLoss) {
        if (committed)
            throw new IllegalStateException("commit already called");
        committed = true;
        manager.enqueue(this, allowStateLoss);
        return -1;
    }

    void run() {
        for (Object[] op : ops) {
            int cmd = (Integer) op[0];
            Fragment f = (Fragment) op[1];
            int containerId = (Integer) op[2];
            String tag = (String) op[3];
            if (cmd == REMOVE) {
                manager.removeFragment(f);
                continue;
            }
            if (cmd == REPLACE) {
                for (Fragment old : new ArrayList<>(manager.added)) {
                    if (old != f && old.containerId == containerId)
                        manager.removeFragment(old);
                }
            }
            manager.addFragment(f, containerId, tag);
        }
    }
}
