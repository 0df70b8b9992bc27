package com.vk.admin.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listeners that ask for the next page when a list is scrolled near its end (and, with
 * TopReachedListener, near its start).
 */
public class RecyclerPaging {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public interface TopReachedListener extends LoadMoreListener {
        void onTopReached();
    }

    /**
     * Calls onLoadMore once each time the last visible row comes within threshold rows of the end
     * of a vertical list. Returns the listener added, so the caller can remove it.
     */
    public static RecyclerView.OnScrollListener addPagingListener(RecyclerView recyclerView, int threshold, LoadMoreListener listener) {
        RecyclerView.OnScrollListener scrollListener = new PagingListener(threshold, false, listener);
        recyclerView.addOnScrollListener(scrollListener);
        return scrollListener;
    }

    /**
     * As addPagingListener for the given orientation; with reversed true the adapter's start is
     * at the far end of the list. A TopReachedListener also hears when the adapter's start
     * comes into view.
     */
    public static RecyclerView.OnScrollListener addPagingListenerWithDirection(RecyclerView recyclerView, int orientation, boolean reversed, LoadMoreListener listener) {
        // The threshold is fixed at 1 here: the listener fires once the last visible row is within
        // one row of the end.
        RecyclerView.OnScrollListener scrollListener = new PagingListener(1, reversed, listener);
        recyclerView.addOnScrollListener(scrollListener);
        return scrollListener;
    }

    private static class PagingListener extends RecyclerView.OnScrollListener {
        private final int threshold;
        private final boolean reversed;
        private final LoadMoreListener listener;
        private boolean endReported;
        private boolean startReported;

        PagingListener(int threshold, boolean reversed, LoadMoreListener listener) {
            this.threshold = threshold;
            this.reversed = reversed;
            this.listener = listener;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Zero-delta calls are skipped. A list that never scrolls never asks for more.
            if (dx == 0 && dy == 0)
                return;
            // Non-linear layout managers and a missing adapter are ignored.
            if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager) || recyclerView.getAdapter() == null)
                return;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int count = recyclerView.getAdapter().getItemCount();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            if (reversed) {
                // Positions are mirrored: with 10 items, first 0 and last 3 become first 6 and
                // last 9.
                int swap = count - 1 - first;
                first = count - 1 - last;
                last = swap;
            }

            // With 20 items and threshold 2, the end zone starts when last reaches 17. An empty
            // list never counts as at the end.
            boolean atEnd = count > 0 && last >= count - 1 - threshold;
            if (atEnd && !endReported)
                listener.onLoadMore();
            // Leaving the end zone clears the flag, so scrolling away and back asks again.
            endReported = atEnd;

            if (listener instanceof TopReachedListener) {
                // first >= 0 keeps out the -1 returned when no row is visible.
                boolean atStart = count > 0 && first >= 0 && first <= threshold;
                if (atStart && !startReported)
                    ((TopReachedListener) listener).onTopReached();
                startReported = atStart;
            }
        }
    }
}
