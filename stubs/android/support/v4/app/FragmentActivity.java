/* Stand-in for the support library's FragmentActivity (not served by Maven Central): a framework
 * Activity that hosts support fragments through its FragmentManager, moves them through its own
 * lifecycle, saves them with its state and hands them their activity results, permission answers
 * and menu item clicks. Only the members the project calls. */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.Window;

public class FragmentActivity extends Activity {
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    private final FragmentManager fragments = new FragmentManager(this);
    /** Fragments waiting for a result or a permission answer, by the index put into the code. */
    private final SparseArray<Fragment> requests = new SparseArray<>();
    private int nextRequestIndex;

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Bundle saved = savedInstanceState.getBundle(FRAGMENTS_TAG);
            if (saved != null)
                fragments.restoreAll(saved);
        }
        fragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.stateSaved = false;
        fragments.dispatchState(Fragment.ACTIVITY_CREATED);
        fragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.stateSaved = false;
        fragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragments.stateSaved = true;
        fragments.dispatchState(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatchState(Fragment.INITIALIZING);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(FRAGMENTS_TAG, fragments.saveAll());
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item))
            return true;
        return featureId == Window.FEATURE_OPTIONS_PANEL && fragments.dispatchOptionsItemSelected(item);
    }

    /**
     * A code that a fragment started carries the fragment's index in its upper 16 bits: the
     * result goes to that fragment with its own code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment f = takeRequest(requestCode);
        if (f != null)
            f.onActivityResult(requestCode & 0xffff, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment f = takeRequest(requestCode);
        if (f != null)
            f.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        startActivityForResult(intent, encode(fragment, requestCode));
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        requestPermissions(permissions, encode(fragment, requestCode));
    }

    private int encode(Fragment fragment, int requestCode) {
        if ((requestCode & 0xffff0000) != 0)
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        int index = nextRequestIndex;
        // Unlike the support library, an index still waiting is not skipped and is overwritten
        // once the counter wraps.
        nextRequestIndex = (nextRequestIndex + 1) % 0x7ffe;
        requests.put(index, fragment);
        return ((index + 1) << 16) + requestCode;
    }

    private Fragment takeRequest(int requestCode) {
        int index = (requestCode >> 16) - 1;
        if (index < 0)
            return null;
        Fragment f = requests.get(index);
        requests.remove(index);
        return f;
    }
}
