/* Stand-in for the support library's FragmentManager (not served by Maven Central): keeps the
 * fragments of one FragmentActivity, runs their transactions on the main thread, moves them through
 * the activity's lifecycle and saves and restores them with the activity. Only the members the
 * project calls. */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class FragmentManager {
    final FragmentActivity host;
    final ArrayList<Fragment> added = new ArrayList<>();
    private final ArrayList<FragmentTransaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable execPending = new Runnable() {
        @Override
        public void run() {
            executePendingTransactions();
        }
    };
    int hostState = Fragment.INITIALIZING;
    boolean stateSaved;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        // Only added fragments are searched, newest first; the library also looks among removed
        // fragments still held by its back stack.
        for (int i = added.size() - 1; i >= 0; i--) {
            Fragment f = added.get(i);
            if (tag != null && tag.equals(f.tag))
                return f;
        }
        return null;
    }

    public boolean executePendingTransactions() {
        boolean any = false;
        while (!pending.isEmpty()) {
            FragmentTransaction t = pending.remove(0);
            t.run();
            any = true;
        }
        return any;
    }

    void enqueue(FragmentTransaction transaction, boolean allowStateLoss) {
        if (!allowStateLoss && stateSaved)
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        pending.add(transaction);
        handler.removeCallbacks(execPending);
        handler.post(execPending);
    }

    void addFragment(Fragment f, int containerId, String tag) {
        if (added.contains(f))
            throw new IllegalStateException("Fragment already added: " + f);
        f.fragmentManager = this;
        f.containerId = containerId;
        f.tag = tag;
        f.added = true;
        added.add(f);
        moveToState(f, hostState);
    }

    void removeFragment(Fragment f) {
        if (!added.remove(f))
            return;
        f.added = false;
        moveToState(f, Fragment.INITIALIZING);
        f.fragmentManager = null;
    }

    void dispatchState(int state) {
        hostState = state;
        if (state > Fragment.CREATED)
            executePendingTransactions();
        for (Fragment f : new ArrayList<>(added))
            moveToState(f, state);
    }

    /** Menu item clicks go to the fragments that asked for the menu, until one handles it. */
    boolean dispatchOptionsItemSelected(android.view.MenuItem item) {
        for (Fragment f : new ArrayList<>(added)) {
            // Unlike the library, a fragment is not skipped here for being hidden or for having
            // its menu set invisible.
            if (f.hasMenu && f.state >= Fragment.CREATED && f.onOptionsItemSelected(item))
                return true;
        }
        return false;
    }

    void moveToState(Fragment f, int newState) {
        if (f.state < newState) {
            if (f.state == Fragment.INITIALIZING) {
                f.activity = host;
                f.onAttach(host);
                f.onCreate(f.savedState);
                f.state = Fragment.CREATED;
            }
            if (f.state == Fragment.CREATED && newState > Fragment.CREATED) {
                f.performCreateView();
                f.state = Fragment.ACTIVITY_CREATED;
            }
            if (f.state == Fragment.ACTIVITY_CREATED && newState > Fragment.ACTIVITY_CREATED) {
                f.onStart();
                f.state = Fragment.STARTED;
            }
            if (f.state == Fragment.STARTED && newState > Fragment.STARTED) {
                f.onResume();
                f.state = Fragment.RESUMED;
            }
        } else if (f.state > newState) {
            if (f.state == Fragment.RESUMED && newState < Fragment.RESUMED) {
                f.onPause();
                f.state = Fragment.STARTED;
            }
            if (f.state == Fragment.STARTED && newState < Fragment.STARTED) {
                f.onStop();
                f.state = Fragment.ACTIVITY_CREATED;
            }
            if (f.state == Fragment.ACTIVITY_CREATED && newState < Fragment.ACTIVITY_CREATED) {
                f.performDestroyView();
                f.state = Fragment.CREATED;
            }
            if (f.state == Fragment.CREATED && newState < Fragment.CREATED) {
                f.onDestroy();
                f.onDetach();
                f.activity = null;
                f.state = Fragment.INITIALIZING;
            }
        }
    }

    /** Saves each added fragment: its class, tag, container, arguments and own saved state. */
    Bundle saveAll() {
        stateSaved = true;
        executePendingTransactions();
        ArrayList<Bundle> list = new ArrayList<>();
        // No back stack, retained instances or view hierarchy state are saved here, unlike the
        // library.
        for (Fragment f : added) {
            Bundle b = new Bundle();
            b.putString("class", f.getClass().getName());
            b.putString("tag", f.tag);
            b.putInt("container", f.containerId);
            b.putBundle("arguments", f.arguments);
            Bundle state = new Bundle();
            f.onSaveInstanceState(state);
            b.putBundle("state", state);
            list.add(b);
        }
        Bundle out = new Bundle();
        out.putParcelableArrayList("fragments", list);
        return out;
    }

    /** Builds the saved fragments anew (public no-argument constructors) and adds them again. */
    void restoreAll(Bundle saved) {
        saved.setClassLoader(host.getClassLoader());
        ArrayList<Bundle> list = saved.getParcelableArrayList("fragments");
        if (list == null)
            return;
        for (Bundle b : list) {
            b.setClassLoader(host.getClassLoader());
            Fragment f;
            try {
                f = (Fragment) host.getClassLoader().loadClass(b.getString("class")).getConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Unable to instantiate fragment " + b.getString("class"), e);
            }
            f.arguments = b.getBundle("arguments");
            f.savedState = b.getBundle("state");
            if (f.arguments != null)
                f.arguments.setClassLoader(host.getClassLoader());
            if (f.savedState != null)
                f.savedState.setClassLoader(host.getClassLoader());
            addFragment(f, b.getInt("container"), b.getString("tag"));
        }
    }
}
