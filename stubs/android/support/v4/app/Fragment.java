/* Stand-in for the support library's Fragment (not served by Maven Central): a piece of an activity
 * with its own lifecycle, driven by the FragmentManager of its FragmentActivity. Only the members the
 * project calls or overrides. */
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = INITIALIZING;
    FragmentActivity activity;
    FragmentManager fragmentManager;
    Bundle arguments;
    /** State saved before the activity was recreated; null for a fresh fragment. */
    Bundle savedState;
    View view;
    LayoutInflater layoutInflater;
    int containerId;
    String tag;
    boolean added;
    boolean hasMenu;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public final Resources getResources() {
        return requireActivity().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    public final boolean isAdded() {
        return activity != null && added;
    }

    public final String getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }

    public final LayoutInflater getLayoutInflater() {
        if (layoutInflater == null)
            layoutInflater = onGetLayoutInflater(savedState);
        return layoutInflater;
    }

    /** Menu item clicks of the activity reach this fragment's onOptionsItemSelected. */
    public void setHasOptionsMenu(boolean hasMenu) {
        // Only the flag is kept: no onCreateOptionsMenu call is made here, unlike the library,
        // where this also brings the fragment into building the options menu.
        this.hasMenu = hasMenu;
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    /** The result comes back to this fragment's onActivityResult with the same request code. */
    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    /** The answer comes back to this fragment's onRequestPermissionsResult. */
    public final void requestPermissions(String[] permissions, int requestCode) {
        requireActivity().requestPermissionsFromFragment(this, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    private FragmentActivity requireActivity() {
        if (activity == null)
            throw new IllegalStateException("Fragment " + this + " not attached to an activity");
        return activity;
    }

    LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return requireActivity().getLayoutInflater();
    }

    /** Builds the view, puts it into its container and runs the callbacks that follow. */
    void performCreateView() {
        ViewGroup container = null;
        if (containerId != 0) {
            container = (ViewGroup) activity.findViewById(containerId);
            if (container == null)
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(containerId) + " for fragment " + this);
        }
        view = onCreateView(getLayoutInflater(), container, savedState);
        if (view != null) {
            if (container != null)
                container.addView(view);
            onViewCreated(view, savedState);
        }
        onActivityCreated(savedState);
        // No view hierarchy state is saved or put back before this call, unlike the library, which
        // restores the views' own saved state at this point.
        onViewStateRestored(savedState);
        savedState = null;
    }

    /**
     * The library calls onDestroyView in this step; this stub has no such callback and only takes
     * the view out of its parent.
     */
    void performDestroyView() {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        view = null;
        layoutInflater = null;
    }
}
