package com.vk.admin.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;

/**
 * Runs the server searches of a search field: a newer search cancels the older one, so only the
 * answer to the latest query reaches the listener. Each search carries a mode that tells the
 * listener which step answered.
 */
public class WebSearchHelper {

    public interface SearchListener {
        void onResult(Attachment result, int mode);

        void onReset();

        void onLoading(boolean loading, int mode);
    }

    private final String key;
    private final SearchListener listener;
    /**
     * Tied to the main looper, so delayed searches start on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApiRequest request;
    private Runnable pending;
    private String lastQuery;
    private int mode;
    private boolean keepResults;

    public WebSearchHelper(String key, SearchListener listener) {
        this.key = key;
        this.listener = listener;
    }

    public void search(ApiRequest request, String query, int mode) {
        searchDelayed(request, query, mode, 0);
    }

    /**
     * Sends the request after delay ms, unless another search or a reset comes first.
     */
    public void searchDelayed(final ApiRequest request, String query, final int mode, long delay) {
        // Cancelling first keeps at most one waiting search and one request in flight.
        cancel();
        lastQuery = query;
        this.request = request;
        pending = new Runnable() {
            @Override
            public void run() {
                // Cleared once run, so cancel no longer tries to remove a runnable that has
                // already started.
                pending = null;
                listener.onLoading(true, mode);
                request.execute(new ApiCallback2() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // An answer to a request that a newer search or a reset replaced is
                        // dropped; identity, not equality, is compared.
                        if (WebSearchHelper.this.request != request)
                            return;
                        WebSearchHelper.this.request = null;
                        listener.onLoading(false, mode);
                        // A null response, or one not parsed into an Attachment, only ends
                        // loading; the results and mode shown stay as they were.
                        if (response != null && response.parser instanceof Attachment) {
                            // The mode is set only when results are delivered, so getMode reports
                            // what is on screen.
                            WebSearchHelper.this.mode = mode;
                            listener.onResult((Attachment) response.parser, mode);
                        }
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        onFailed(request, mode);
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog captcha) {
                        onFailed(request, mode);
                    }

                    @Override
                    public void onStart() {
                    }
                });
            }
        };
        handler.postDelayed(pending, delay);
    }

    private void onFailed(ApiRequest failed, int mode) {
        // The same guard as for results: a failure of a replaced request must not end the newer
        // search's loading state.
        if (request != failed)
            return;
        request = null;
        listener.onLoading(false, mode);
    }

    private void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    public String getLastQuery() {
        return lastQuery;
    }

    /**
     * The mode of the results shown, 0 when none are.
     */
    public int getMode() {
        return mode;
    }

    /**
     * While set, reset and bindAdapter leave the results on screen.
     */
    public void setKeepResults(boolean keepResults) {
        this.keepResults = keepResults;
    }

    /**
     * Puts the list's own adapter back in place of the results.
     */
    public void bindAdapter(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        if (keepResults)
            return;
        // Stops a search in flight so its answer no longer reaches the listener after the adapter
        // is put back.
        cancel();
        mode = 0;
        recyclerView.setAdapter(adapter);
    }

    /**
     * Stops a running search and, unless results are kept, forgets the query.
     */
    public void reset() {
        // The search is stopped even while results are kept; only the query and mode survive.
        cancel();
        if (keepResults)
            return;
        lastQuery = null;
        mode = 0;
        listener.onReset();
    }

    public void saveState(Bundle outState) {
        // The key prefix keeps several helpers of one screen apart in the bundle. Only the query
        // is saved, so mode is 0 again after restore.
        outState.putString(key + "_query", lastQuery);
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null)
            lastQuery = savedState.getString(key + "_query");
    }
}
