/* Stand-in for the support library's LinearLayoutManager (not served by Maven Central): lays the
 * RecyclerView's items out one after another, vertically or horizontally, from the start or (reverse
 * layout) from the end, binding only those in view; GridLayoutManager puts several in a row. It keeps
 * the first row in view and its offset as the anchor from which each layout and scroll fills. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int orientation;
    private boolean reverseLayout;
    private boolean stackFromEnd;
    private boolean laidOut;
    /** First row in view (its first position) and its start, from the start edge of the rows' space. */
    private int anchorPosition;
    private int anchorOffset;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int pendingOffset;
    /** Pending scroll without an offset: bring the item into view the shortest way. */
    private boolean pendingNearest;

    /** One row of the layout: its items, where it starts and its size along the orientation. */
    private static final class Row {
        int first;
        int end;
        int start;
        int size;
        final List<RecyclerView.ViewHolder> holders = new ArrayList<>();
    }

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Any int is kept here; the support library throws IllegalArgumentException for a value
        // that is neither HORIZONTAL nor VERTICAL.
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        // Unchecked as in the constructor; the support library throws for other values.
        this.orientation = orientation;
        requestLayout();
    }

    public void setReverseLayout(boolean reverseLayout) {
        this.reverseLayout = reverseLayout;
        requestLayout();
    }

    /** Starts the rows at the end edge: the last item shows first, the items sit at the end. */
    public void setStackFromEnd(boolean stackFromEnd) {
        this.stackFromEnd = stackFromEnd;
        requestLayout();
    }

    /** Kept for the callers: the stand-in RecyclerView draws no scrollbars. */
    public void setSmoothScrollbarEnabled(boolean enabled) {
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        pendingOffset = 0;
        pendingNearest = true;
        relayout();
    }

    /** Puts the item at position offset pixels from the start edge. */
    public void scrollToPositionWithOffset(int position, int offset) {
        pendingPosition = position;
        pendingOffset = offset;
        pendingNearest = false;
        relayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        recyclerView.startSmoothScroll(position);
    }

    private void relayout() {
        if (recyclerView != null) {
            recyclerView.stopScroll();
            recyclerView.onDataChanged();
        }
    }

    // ---- rows (one item each here; GridLayoutManager puts several) ----

    int spanCount() {
        return 1;
    }

    int spanSize(int position) {
        return 1;
    }

    /** First position of the row that holds position. */
    int rowStartOf(int position) {
        int spans = spanCount();
        if (spans == 1) {
            return position;
        }
        int rowStart = 0;
        int used = 0;
        for (int i = 0; i <= position; i++) {
            // A span size over the span count takes one whole row here; the support
            // GridLayoutManager throws IllegalArgumentException for it.
            int size = Math.min(spanSize(i), spans);
            if (used + size > spans) {
                rowStart = i;
                used = 0;
            }
            used += size;
        }
        return rowStart;
    }

    /** Position after the last of the row starting at rowStart. */
    int rowEndOf(int rowStart, int count) {
        int spans = spanCount();
        int i = rowStart;
        int used = 0;
        while (i < count) {
            int size = Math.min(spanSize(i), spans);
            if (used > 0 && used + size > spans) {
                break;
            }
            used += size;
            i++;
        }
        return i;
    }

    private int mainSpace() {
        return orientation == VERTICAL ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int crossSpace() {
        return orientation == VERTICAL ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Binds and measures the row's views; the cross size of each cell is its share of crossSpace. */
    private Row measureRow(RecyclerView.Recycler recycler, int first, int count, int crossSpace, int crossMode, int mainSpace) {
        Row row = new Row();
        row.first = first;
        row.end = rowEndOf(first, count);
        int spans = spanCount();
        int used = 0;
        for (int p = first; p < row.end; p++) {
            RecyclerView.ViewHolder holder = recycler.holderFor(p);
            int span = Math.min(spanSize(p), spans);
            int cell = crossMode == View.MeasureSpec.UNSPECIFIED ? 0
                    : crossSpace * (used + span) / spans - crossSpace * used / spans;
            used += span;
            View view = holder.itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int cellMode = spans > 1 && crossMode != View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.EXACTLY : crossMode;
            int crossSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(cell, cellMode),
                    orientation == VERTICAL ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin,
                    orientation == VERTICAL ? lp.width : lp.height);
            int mainDim = orientation == VERTICAL ? lp.height : lp.width;
            int mainSpec;
            if (mainDim >= 0) {
                mainSpec = View.MeasureSpec.makeMeasureSpec(mainDim, View.MeasureSpec.EXACTLY);
            } else if (mainDim == ViewGroup.LayoutParams.MATCH_PARENT && mainSpace > 0) {
                mainSpec = View.MeasureSpec.makeMeasureSpec(mainSpace, View.MeasureSpec.EXACTLY);
            } else {
                mainSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            if (orientation == VERTICAL) {
                view.measure(crossSpec, mainSpec);
                row.size = Math.max(row.size, view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            } else {
                view.measure(mainSpec, crossSpec);
                row.size = Math.max(row.size, view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            }
            row.holders.add(holder);
        }
        return row;
    }

    @Override
    int[] measureContent(int widthSpec, int heightSpec) {
        RecyclerView.Recycler recycler = recyclerView.recycler;
        int count = getItemCount();
        int mainSpec = orientation == VERTICAL ? heightSpec : widthSpec;
        int crossSpec = orientation == VERTICAL ? widthSpec : heightSpec;
        int crossPadding = orientation == VERTICAL ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mainPadding = orientation == VERTICAL ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int crossSpace = Math.max(0, View.MeasureSpec.getSize(crossSpec) - crossPadding);
        int crossMode = View.MeasureSpec.getMode(crossSpec) == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.AT_MOST;
        if (View.MeasureSpec.getMode(crossSpec) == View.MeasureSpec.EXACTLY) {
            crossMode = View.MeasureSpec.EXACTLY;
        }
        boolean limited = View.MeasureSpec.getMode(mainSpec) != View.MeasureSpec.UNSPECIFIED;
        int limit = View.MeasureSpec.getSize(mainSpec) - mainPadding;
        int main = 0;
        int cross = 0;
        int p = 0;
        while (p < count && (!limited || main < limit)) {
            Row row = measureRow(recycler, p, count, crossSpace, crossMode, 0);
            main += row.size;
            int rowCross = 0;
            for (RecyclerView.ViewHolder holder : row.holders) {
                View view = holder.itemView;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                int c = orientation == VERTICAL ? view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                        : view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                rowCross += spanCount() > 1 ? c : 0;
                cross = Math.max(cross, c);
            }
            cross = Math.max(cross, rowCross);
            p = row.end;
        }
        return orientation == VERTICAL ? new int[]{cross, main} : new int[]{main, cross};
    }

    // ---- layout ----

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(recycler, 0);
    }

    /**
     * Lays the rows out from the anchor moved by delta (toward the end when positive) and fills the
     * space; returns how far the rows really moved.
     */
    private int fill(RecyclerView.Recycler recycler, int delta) {
        int count = getItemCount();
        List<Row> rows = new ArrayList<>();
        if (count == 0 || recyclerView == null) {
            anchorPosition = 0;
            anchorOffset = 0;
            pendingPosition = RecyclerView.NO_POSITION;
            recycler.laidOut(new ArrayList<RecyclerView.ViewHolder>());
            return 0;
        }
        int main = mainSpace();
        int crossSpace = crossSpace();
        int fillFrom = recyclerView.getClipToPadding() ? 0 : -(orientation == VERTICAL
                ? (reverseLayout ? getPaddingBottom() : getPaddingTop()) : (reverseLayout ? getPaddingRight() : getPaddingLeft()));
        int fillTo = main + (recyclerView.getClipToPadding() ? 0 : (orientation == VERTICAL
                ? (reverseLayout ? getPaddingTop() : getPaddingBottom()) : (reverseLayout ? getPaddingLeft() : getPaddingRight())));

        int position;
        int start;
        boolean alignEnd = false;
        boolean nearest = false;
        if (pendingPosition != RecyclerView.NO_POSITION) {
            // An out-of-range pending position is clamped to the first or last item here; the
            // support library drops such a pending scroll.
            position = Math.max(0, Math.min(pendingPosition, count - 1));
            start = pendingOffset;
            nearest = pendingNearest;
        } else if (getChildCount() == 0) {
            // Nothing laid out yet (or any more): start at the first item, or at the last one when
            // the items stack from the end.
            position = stackFromEnd ? count - 1 : 0;
            start = 0;
            alignEnd = stackFromEnd;
        } else {
            position = Math.max(0, Math.min(anchorPosition, count - 1));
            start = anchorOffset - delta;
        }
        Row anchor = measureRow(recycler, rowStartOf(position), count, crossSpace, View.MeasureSpec.EXACTLY, main);
        if (nearest) {
            View shown = findViewByPosition(position);
            if (shown != null && shown.getParent() == recyclerView) {
                start = logicalStart(shown);
                if (start < 0) {
                    start = 0;
                } else if (start + anchor.size > main) {
                    start = Math.max(0, main - anchor.size);
                }
            } else if (laidOut && position > anchorPosition) {
                alignEnd = true;
            } else {
                start = 0;
            }
        }
        anchor.start = alignEnd ? main - anchor.size : start;
        rows.add(anchor);
        fillForward(recycler, rows, count, crossSpace, main, fillTo);
        fillBackward(recycler, rows, count, crossSpace, main, fillFrom);

        // No gap after the last item while there are rows before the start edge (or the items
        // stack from the end); then no gap before the first item, unless they stack from the end.
        int shift = 0;
        Row last = rows.get(rows.size() - 1);
        Row first = rows.get(0);
        int endGap = main - (last.start + last.size);
        if (last.end == count && endGap > 0 && (first.first > 0 || first.start < 0 || stackFromEnd)) {
            shift += endGap;
            move(rows, endGap);
            fillBackward(recycler, rows, count, crossSpace, main, fillFrom);
        }
        first = rows.get(0);
        if (first.first == 0 && first.start > 0 && !(stackFromEnd && last.end == count)) {
            shift -= first.start;
            move(rows, -first.start);
            fillForward(recycler, rows, count, crossSpace, main, fillTo);
        }

        List<RecyclerView.ViewHolder> laid = new ArrayList<>();
        anchorPosition = rows.get(0).first;
        anchorOffset = rows.get(0).start;
        boolean anchorSet = false;
        for (Row row : rows) {
            if (row.start + row.size <= fillFrom || row.start >= fillTo) {
                continue;
            }
            if (!anchorSet && row.start + row.size > 0) {
                anchorPosition = row.first;
                anchorOffset = row.start;
                anchorSet = true;
            }
            placeRow(row, crossSpace);
            laid.addAll(row.holders);
        }
        recycler.laidOut(laid);
        pendingPosition = RecyclerView.NO_POSITION;
        laidOut = true;
        return delta - shift;
    }

    private void fillForward(RecyclerView.Recycler recycler, List<Row> rows, int count, int crossSpace, int main, int fillTo) {
        Row last = rows.get(rows.size() - 1);
        while (last.end < count && last.start + last.size < fillTo) {
            Row row = measureRow(recycler, last.end, count, crossSpace, View.MeasureSpec.EXACTLY, main);
            row.start = last.start + last.size;
            rows.add(row);
            last = row;
        }
    }

    private void fillBackward(RecyclerView.Recycler recycler, List<Row> rows, int count, int crossSpace, int main, int fillFrom) {
        Row first = rows.get(0);
        while (first.first > 0 && first.start > fillFrom) {
            Row row = measureRow(recycler, rowStartOf(first.first - 1), count, crossSpace, View.MeasureSpec.EXACTLY, main);
            row.start = first.start - row.size;
            rows.add(0, row);
            first = row;
        }
    }

    private static void move(List<Row> rows, int by) {
        for (Row row : rows) {
            row.start += by;
        }
    }

    /** Lays the row's views out at their place in the RecyclerView. */
    private void placeRow(Row row, int crossSpace) {
        int spans = spanCount();
        int used = 0;
        for (RecyclerView.ViewHolder holder : row.holders) {
            View view = holder.itemView;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int cellStart = crossSpace * used / spans;
            used += Math.min(spanSize(holder.position), spans);
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            int left;
            int top;
            if (orientation == VERTICAL) {
                left = getPaddingLeft() + cellStart + lp.leftMargin;
                top = reverseLayout ? getHeight() - getPaddingBottom() - row.start - h - lp.bottomMargin
                        : getPaddingTop() + row.start + lp.topMargin;
            } else {
                top = getPaddingTop() + cellStart + lp.topMargin;
                left = reverseLayout ? getWidth() - getPaddingRight() - row.start - w - lp.rightMargin
                        : getPaddingLeft() + row.start + lp.leftMargin;
            }
            view.layout(left, top, left + w, top + h);
        }
    }

    /** Start of a laid-out view, from the start edge of the rows' space, margin included. */
    private int logicalStart(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        if (orientation == VERTICAL) {
            return reverseLayout ? getHeight() - getPaddingBottom() - view.getBottom() - lp.bottomMargin
                    : view.getTop() - lp.topMargin - getPaddingTop();
        }
        return reverseLayout ? getWidth() - getPaddingRight() - view.getRight() - lp.rightMargin
                : view.getLeft() - lp.leftMargin - getPaddingLeft();
    }

    private int logicalSize(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return orientation == VERTICAL ? view.getHeight() + lp.topMargin + lp.bottomMargin
                : view.getWidth() + lp.leftMargin + lp.rightMargin;
    }

    // ---- scrolling ----

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == VERTICAL ? scrollBy(dy, recycler) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == HORIZONTAL ? scrollBy(dx, recycler) : 0;
    }

    private int scrollBy(int d, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 || d == 0) {
            return 0;
        }
        pendingPosition = RecyclerView.NO_POSITION;
        int logical = reverseLayout ? -d : d;
        int moved = fill(recycler, logical);
        return reverseLayout ? -moved : moved;
    }

    @Override
    boolean canScrollFurther(int direction) {
        int count = getItemCount();
        if (getChildCount() == 0 || count == 0) {
            return false;
        }
        boolean towardEnd = (direction > 0) != reverseLayout;
        if (towardEnd) {
            View last = getChildAt(getChildCount() - 1);
            return getPosition(last) < count - 1 || logicalStart(last) + logicalSize(last) > mainSpace();
        }
        View first = getChildAt(0);
        return getPosition(first) > 0 || logicalStart(first) < 0;
    }

    @Override
    int smoothScrollStep(int position) {
        int main = Math.max(1, mainSpace());
        int maxStep = Math.max(1, main / 3);
        int logical;
        View view = findViewByPosition(position);
        if (view != null) {
            int start = logicalStart(view);
            int end = start + logicalSize(view);
            if (start < 0) {
                logical = start;
            } else if (end > main) {
                logical = Math.min(start, end - main);
            } else {
                return 0;
            }
        } else {
            logical = position < anchorPosition ? -maxStep : maxStep;
        }
        logical = Math.max(-maxStep, Math.min(maxStep, logical));
        return reverseLayout ? -logical : logical;
    }

    @Override
    void onItemsShifted(int start, int count) {
        if (getChildCount() > 0 && anchorPosition >= start) {
            anchorPosition = Math.max(start, anchorPosition + count);
        }
    }

    // ---- what is in view ----

    public int findFirstVisibleItemPosition() {
        return findVisible(true, false);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    /** Position of the first (or last) child in view, partly or completely; NO_POSITION if none. */
    private int findVisible(boolean first, boolean completely) {
        int main = mainSpace();
        int n = getChildCount();
        for (int k = 0; k < n; k++) {
            View child = getChildAt(first ? k : n - 1 - k);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder == null || holder.getLayoutPosition() == RecyclerView.NO_POSITION) {
                continue;
            }
            int start = logicalStart(child);
            int end = start + logicalSize(child);
            boolean visible = completely ? start >= 0 && end <= main : end > 0 && start < main;
            if (visible) {
                return holder.getLayoutPosition();
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
