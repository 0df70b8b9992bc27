/*
 * Shows a column of small labelled action buttons over a dimming overlay, and animates them in and
 * out above a main floating action button. addItem inflates each item into a vertical container
 * that the constructor builds, on top of a full-size translucent overlay. open() fades and slides
 * the items up one after another, fades the overlay in and turns the main button by 135 degrees;
 * close() reverses all three. The opened flag and the main button remembered by open() are shared
 * with the overlay's touch handler, so a tap outside the items closes the menu and turns that same
 * button back.
 */
package com.vk.admin.views;

import android.animation.Animator;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;

/**
 * A small menu layout to appear from the FloatingActionButton
 *
 */
public class FABSubmenu extends RelativeLayout{

    /**
     * Kept for inflating item layouts in addItem.
     */
    private Context context;
    private LinearLayout menuContainer;
    /**
     * Main button passed to the latest open(); the overlay's touch handler closes with it, and
     * while it is null close() skips the rotation.
     */
    private FloatingActionButton mainButton;
    private View overlay;

    public FABSubmenu(Context context) {
        this(context, null);
    }

    public FABSubmenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Read by open() to act as a toggle; close() clears it without checking it first.
     */
    private boolean opened = false;


    /**
     * Items start GONE until open() shows them. The small button and the whole row get the same
     * listener, so tapping the label works too. The listener does not close the menu by itself.
     */
    public void addItem(String title, int iconResId, int resId2, final OnClickListener clickListener){
        View item = LayoutInflater.from(context).inflate(R.layout.fab_menu_item, null);
        ((TextView)item.findViewById(R.id.title)).setText(title);
        FloatingActionButton fab = (FloatingActionButton) item.findViewById(R.id.fabsingle);
        fab.setImageResource(iconResId);
        item.setVisibility(View.GONE);

        fab.setOnClickListener(clickListener);
        item.setOnClickListener(clickListener);

        // Inserting at index 0 puts each new item at the top of the column, so the first item
        // added sits lowest, next to the main button.
        menuContainer.addView(item, 0);
    }

    /**
     * A second call while the menu is open closes it instead.
     */
    public void open(final FloatingActionButton fabMain){
        if(!opened){
            mainButton = fabMain;
            int index = 0;
            // Walks from the last child, the lowest item, upwards, with a 40 ms longer delay for
            // each item, so the item nearest the main button appears first. With three items they
            // start at 0, 40 and 80 ms, and since each lasts 180 ms the last one settles at 260
            // ms.
            for(int i = menuContainer.getChildCount()-1; i != -1; i--){
                final View e = menuContainer.getChildAt(i);
                // Each item starts 100 px lower and fully transparent, so the animation slides it
                // up into place.
                e.setTranslationY(100);
                e.setAlpha(0);

                e.setVisibility(View.VISIBLE);

                // Setting a listener here also replaces the one close() set on this view's
                // animator. That listener's end callback would otherwise hide the item again.
                e.animate().alpha(1).translationY(0)
                        .setDuration(180).setStartDelay(index * 40).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        e.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).start();
                index++;
            }

            opened = true;

            overlay.setAlpha(0);
            overlay.setVisibility(View.VISIBLE);
            overlay.animate().alpha(1).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    overlay.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();

            if(fabMain != null) {
                // Rotates around the button's centre; setFillAfter holds it at 135 degrees after
                // the animation ends, until close() turns it back.
                RotateAnimation anim = new RotateAnimation(0, 135, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration(200);
                fabMain.startAnimation(anim);
            }
        }else {
            close(fabMain);
        }
    }

    public boolean isOpen(){
        return opened;
    }

    /**
     * May also run when the menu is already closed, for example from the overlay, and then replays
     * the exit animations. It walks from the top child down, so the item farthest from the main
     * button leaves first, each one 40 ms after the one above.
     */
    public void close(FloatingActionButton fabMain){
        int index = 0;
        for(int i = 0; i < menuContainer.getChildCount(); i++){
            final View e = menuContainer.getChildAt(i);
            e.animate().alpha(0).translationY(100)
                    .setDuration(180).setStartDelay(index * 40).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once an item is GONE it takes no space and receives no touches while it is
                    // hidden.
                    e.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
            index++;
        }
        // Cleared at once, before the fade-out ends, so a toggle during the fade-out reopens the
        // menu immediately.
        opened = false;

        overlay.setAlpha(1);
        overlay.animate().alpha(0).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Removing the faded overlay lets touches reach the content behind it again.
                overlay.setAlpha(0);
                overlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

        if (fabMain != null) {
            // Starts from 135 degrees to match where open() left the button.
            RotateAnimation anim = new RotateAnimation(135, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setDuration(200);
            fabMain.startAnimation(anim);
        }
    }

    /**
     * Both shorter constructors lead here. It builds the overlay and the item container in code,
     * so addItem and open() need no layout XML for them.
     */
    public FABSubmenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        overlay = new View(this.context);
        // Semi-transparent black drawn over the content behind the menu.
        overlay.setBackgroundColor(0x60000000);
        overlay.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setVisibility(GONE);
        // Returning true consumes every touch, so nothing under the overlay reacts while it is
        // visible. Only ACTION_DOWN calls close(), using the button stored by open().
        overlay.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    close(mainButton);
                }
                return true;
            }
        });
        // Added before the item container, so the container is drawn on top of the overlay.
        addView(overlay);

        menuContainer = new LinearLayout(this.context);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        menuContainer.setGravity(Gravity.RIGHT);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        // A 16 dp right margin and 80 dp bottom padding lift the column away from the bottom-right
        // corner. With clipToPadding off, items that sit 100 px lower during the slide-in still
        // draw inside that padding instead of being cut off.
        params.setMargins(0,0,CommonUtils.dpToPx(16), 0);
        menuContainer.setLayoutParams(params);
        menuContainer.setPadding(0,0,0,CommonUtils.dpToPx(80));
        menuContainer.setClipToPadding(false);
        addView(menuContainer);
    }
}
