/*
 * Hides a floating action button and a bottom navigation bar while a RecyclerView scrolls its
 * content forward, and brings them back when it scrolls backward. attach must run after
 * construction. It reads the bar from the activity's BottomNavigationHelper and registers the
 * scroll listener that drives the private show and hide methods. Those methods animate scale and
 * alpha for the button, and vertical translation for the bar and any current snackbar. Four flags
 * record which animation is running so repeated scroll events don't restart it, and release
 * removes the listener and drops every reference.
 */
package com.vk.admin.utils;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.vk.admin.activities.BaseActivity;

public class FabBottomBarController {
    private AHBottomNavigation bottomBar;
    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    RecyclerView.OnScrollListener scrollListener;
    /**
     * Each in-progress flag is set when its animation starts and cleared on end, cancel or repeat.
     * The matching show or hide method returns early while its own flag is set.
     */
    private boolean fabHiding = false;
    private boolean fabShowing = false;
    private boolean bottomBarHiding = false;
    private boolean bottomBarShowing = false;
    private boolean hasBottomBar = false;
    // -100 means the fab's original visibility has not been captured yet
    private int fabVisibility = -100;
    private BaseActivity activity;
    private ScrollActionListener callback;

    public FabBottomBarController(BaseActivity activity, FloatingActionButton fab, RecyclerView recyclerView){
        this.activity = activity;
        this.fab = fab;
        this.recyclerView = recyclerView;
    }


    /**
     * Restores full size and opacity with the visibility that hideFab saved. It returns at once
     * when the button is already at scale 1, so a shown button is not animated again.
     */
    @SuppressLint("WrongConstant")
    private void showFab(){
        if(fab == null)
            return;
        if(fabShowing)
            return;
        if(fab.getScaleX() == 1)
            return;
        fab.setVisibility(fabVisibility);
        // Cancelling a running hide first fires that animation's cancel callback, which clears
        // fabHiding before this animation starts.
        fab.animate().cancel();
        fab.animate().scaleX(1).scaleY(1).alpha(1).setDuration(200).setInterpolator(new DecelerateInterpolator(1f)).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fabShowing = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fabShowing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                fabShowing = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                fabShowing = false;
            }
        }).start();

    }

    @SuppressLint("WrongConstant")
    private void hideFab(){
        if(fab == null)
            return;
        if(fabHiding)
            return;
        if(fab.getScaleX() == 0)
            return;
        // Captures the visibility only on the first hide, so showFab restores that value rather
        // than the GONE set when the hide animation ends.
        if(fabVisibility == -100)
            fabVisibility = fab.getVisibility();
        fab.animate().cancel();
        fab.animate().scaleX(0).scaleY(0).alpha(0).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fabHiding = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fabHiding = false;
                // The null check covers release being called while the animation is still running.
                if(fab != null)
                    fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                fabHiding = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                fabHiding = false;
            }
        }).start();
    }

    private void showBottomBar(){
        if(!hasBottomBar || bottomBar == null)
            return;
        if(bottomBarShowing)
            return;
        // Only a bar moved away from its rest position, with translation not zero, is animated
        // back.
        if(!(bottomBar.getTranslationY() != 0.0f))
            return;
        showView(bottomBar);
        // The snackbar slides together with the bar. Both views share bottomBarShowing, so
        // whichever of the two animations ends first clears the flag.
        BaseTransientBottomBar snackbar = activity.getSnackbar();
        if(snackbar != null)
            showView(snackbar.getView());
    }

    private void showView(final View bottomBar) {
        if(bottomBar == null)
            return;
        bottomBar.animate().cancel();
        bottomBar.animate().setStartDelay(0).translationY(0).setDuration(200).setInterpolator(new DecelerateInterpolator(1f)).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                bottomBarShowing = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bottomBarShowing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bottomBarShowing = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                bottomBarShowing = false;
            }
        }).start();
    }

    private void hideBottomBar(){
        if(!hasBottomBar || bottomBar == null)
            return;
        if(bottomBarHiding)
            return;
        // Skips when the bar is already translated by at least its full height, which means it is
        // fully below its laid-out position.
        if(!(bottomBar.getTranslationY() < bottomBar.getHeight()))
            return;
        hideView(bottomBar);
        BaseTransientBottomBar snackbar = activity.getSnackbar();
        if(snackbar != null)
            hideView(snackbar.getView());
    }


    /**
     * Sets the visibility that showFab will restore and resets the scale to 1, cancelling any
     * running animation. Only true makes the button visible and opaque at once; false leaves its
     * current visibility unchanged.
     */
    public void setFabVisible(boolean v){
        fabVisibility = v ? View.VISIBLE : View.GONE;
        fab.animate().cancel();
        fab.setScaleY(1f);
        fab.setScaleX(1f);
        if(v){
            fab.setAlpha(1f);
            fab.setVisibility(View.VISIBLE);
        }
    }

    public void showControls(){
        showFab();
        showBottomBar();
    }



    private void hideView(final View bottomBar) {
        if(bottomBar == null)
            return;
        bottomBar.animate().cancel();
        // Translates by the view's current height, which moves it completely below its laid-out
        // position.
        bottomBar.animate().setStartDelay(0).translationY(bottomBar.getHeight()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                bottomBarHiding = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bottomBarHiding = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bottomBarHiding = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                bottomBarHiding = false;
            }
        }).start();
    }

    /**
     * After this the controller holds no views or activity, and a later attach returns early
     * because activity is null.
     */
    public void release(){
        activity = null;
        bottomBar = null;
        fab = null;
        // scrollListener is still null here if attach never ran.
        if(recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView = null;
        callback = null;
    }



    public void attach(){
        if(activity == null)
            return;
        BottomNavigationHelper bottomBarHelper = activity.getBottomPanel();
        if(bottomBarHelper != null){
            // hasBottomBar gates both bar methods, so without a helper only the button moves.
            hasBottomBar = bottomBarHelper.updateVisibility();
            bottomBar = bottomBarHelper.getNavigationBar();
        }
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy means the content scrolled forward and hides the controls, negative
                // dy shows them, and zero changes nothing. The callback fires on every such event,
                // even when the animation was skipped.
                if(dy > 0){
                    hideFab();
                    hideBottomBar();
                    if(callback != null)
                        callback.onHide();
                } else if ( dy < 0){
                    showFab();
                    showBottomBar();
                    if(callback != null)
                        callback.onShow();
                }
            }
        };
        // recyclerView comes from the constructor and must not be null at this point.
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Told on each scroll event that hides or shows the controls, right after their animations are
     * requested.
     */
    public interface ScrollActionListener{
        void onShow();
        void onHide();
    }
}
