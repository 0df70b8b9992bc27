/* Stand-in for the support library's ItemTouchHelper (not served by Maven Central): drag to reorder.
 * A long press on an item whose Callback movement flags allow dragging picks it up; the item follows
 * the finger, and when its centre passes over another item the Callback's onMove is asked to swap
 * them; on release clearView is called. Swiping is not done (the callers allow no swipe). */
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_DRAG = 2;

    private final Callback callback;
    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;
    private RecyclerView.ViewHolder selected;
    private int dragFlags;
    private float touchX, touchY;
    /** The touch and the dragged view's place when the drag started. */
    private float downX, downY;
    private int startLeft, startTop;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            this.recyclerView.removeOnItemTouchListener(this);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnItemTouchListener(this);
            gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    startDrag(e);
                }
            });
        }
    }

    private void startDrag(MotionEvent e) {
        if (selected != null || !callback.isLongPressDragEnabled()) {
            return;
        }
        View child = childUnder(e.getX(), e.getY());
        if (child == null) {
            return;
        }
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
        if (holder == null) {
            return;
        }
        int flags = (callback.getMovementFlags(recyclerView, holder) >> (ACTION_STATE_DRAG * 8)) & 0xff;
        if (flags == 0) {
            return;
        }
        selected = holder;
        dragFlags = flags;
        downX = touchX = e.getX();
        downY = touchY = e.getY();
        startLeft = child.getLeft();
        startTop = child.getTop();
        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        callback.onSelectedChanged(holder, ACTION_STATE_DRAG);
    }

    private View childUnder(float x, float y) {
        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            View child = recyclerView.getChildAt(i);
            if (selected != null && child == selected.itemView) {
                continue;
            }
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        int action = e.getActionMasked();
        if (selected != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            endDrag();
            return false;
        }
        return selected != null;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        if (selected == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchX = e.getX();
                touchY = e.getY();
                follow();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
    }

    /** Moves the dragged view with the finger and swaps it with the item under its centre. */
    private void follow() {
        View view = selected.itemView;
        boolean horizontal = (dragFlags & (LEFT | RIGHT | START | END)) != 0;
        boolean vertical = (dragFlags & (UP | DOWN)) != 0;
        float x = horizontal ? startLeft + touchX - downX : view.getLeft();
        float y = vertical ? startTop + touchY - downY : view.getTop();
        view.setTranslationX(x - view.getLeft());
        view.setTranslationY(y - view.getTop());
        View target = childUnder(x + view.getWidth() / 2f, y + view.getHeight() / 2f);
        if (target == null) {
            return;
        }
        RecyclerView.ViewHolder targetHolder = recyclerView.getChildViewHolder(target);
        // After a move the views keep their places until the next layout: wait for it.
        if (targetHolder == null || targetHolder.getAdapterPosition() == RecyclerView.NO_POSITION
                || selected.getAdapterPosition() == RecyclerView.NO_POSITION
                || selected.getAdapterPosition() != selected.getLayoutPosition()) {
            return;
        }
        callback.onMove(recyclerView, selected, targetHolder);
    }

    private void endDrag() {
        RecyclerView.ViewHolder holder = selected;
        selected = null;
        callback.onSelectedChanged(null, ACTION_STATE_IDLE);
        callback.clearView(recyclerView, holder);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /** Says which items may move and is told of each move. */
    public abstract static class Callback {

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        /** Puts the view back where its layout has it after a drag. */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }

        public static int makeFlag(int actionState, int directions) {
            return directions << (actionState * 8);
        }
    }
}
