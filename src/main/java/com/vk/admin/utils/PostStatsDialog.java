/*
 * Shows a dialog with reach and engagement statistics for one wall post. If a WallPost is
 * supplied, its embedded stats and counters are shown at once along with a button that opens the
 * post. Otherwise the dialog opens with a progress bar and fills in when the post reach request
 * returns, or shows a stats-unavailable view on an API failure. The stats field links the two
 * paths to bindStats, which reads it and so must only run after it is set.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.WallPost;
import com.vk.admin.d.t.poll.ReachStats;

public class PostStatsDialog {

    private Context context;
    /**
     * Set right before each bindStats call, either from the post or from the API response.
     */
    ReachStats stats;
    private long ownerId;
    private long postId;
    private WallPost post;

    public PostStatsDialog(Context context, long ownerId, long postId) {
        this(context, ownerId, postId, null);
    }

    public PostStatsDialog(Context context, long ownerId, long postId, WallPost post) {
        this.context = context;
        this.ownerId = ownerId;
        this.postId = postId;
        this.post = post;
    }

    /**
     * Hides the spinner and shows the scroll view. Like, repost and comment counts appear only
     * when a post object was given.
     */
    private void bindStats(View v) {
        v.findViewById(R.id.progressBar).setVisibility(View.GONE);
        v.findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
        if (post != null) {
            ((TextView) v.findViewById(R.id.likes_counter)).setText(String.valueOf(post.getLikesCount()));
            ((TextView) v.findViewById(R.id.reposts_counter)).setText(String.valueOf(post.getRepostsCount()));
            ((TextView) v.findViewById(R.id.comments_counter)).setText(String.valueOf(post.getCommentsCount()));
            v.findViewById(R.id.counters_layout_sum).setVisibility(View.VISIBLE);
            v.findViewById(R.id.counters_layout).setVisibility(View.VISIBLE);
        }
        ((TextView) v.findViewById(R.id.counters)).setText(CommonUtils.formatCompactNumber((float) stats.getReachTotal()) + " / " + CommonUtils.formatCompactNumber((float) stats.getReachSubscribers()) + " / " + CommonUtils.formatCompactNumber((float) stats.getReachViral()) + " / " + CommonUtils.formatCompactNumber((float) stats.getReachAds()));
        ((TextView) v.findViewById(R.id.group_clicks)).setText(CommonUtils.formatCompactNumber((float) stats.getGroupClicks()));
        ((TextView) v.findViewById(R.id.joins)).setText(CommonUtils.formatCompactNumber((float) stats.getJoins()));
        ((TextView) v.findViewById(R.id.link_clicks)).setText(CommonUtils.formatCompactNumber((float) stats.getLinkClicks()));
        ((TextView) v.findViewById(R.id.hidings)).setText(CommonUtils.formatCompactNumber((float) stats.getHidings()));
        ((TextView) v.findViewById(R.id.reports)).setText(CommonUtils.formatCompactNumber((float) stats.getReports()));
        ((TextView) v.findViewById(R.id.all_posts_hidings)).setText(CommonUtils.formatCompactNumber((float) stats.getAllPostsHidings()));
    }

    public void showStatsDialog() {
        final View v = LayoutInflater.from(context).inflate(R.layout.post_stats, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.post_stats);
        builder.setView(v);
        builder.setPositiveButton("OK", null);
        // With a post, no request is made: the dialog is shown and the method returns.
        if (post != null) {
            stats = post.getStats();
            bindStats(v);
            builder.setNeutralButton(R.string.go_to_post, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, WrapperActivity.class);
                    intent.putExtra("fragment_id", 21);
                    // Uses the post's own owner and post ids, not the constructor arguments.
                    intent.putExtra("owner_id", post.getOwnerId());
                    intent.putExtra("item_id", post.getPostId());
                    context.startActivity(intent);
                }
            });
            builder.show();
            return;
        }
        // Shown before the request, so the progress bar is visible while the stats load.
        builder.show();
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("post_id", postId);
        VkApi.statsApi().getPostReach(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiResponse object) {
                // ReachStats is built from the raw response before the already inflated view is
                // bound.
                stats = ReachStats.fromAttachment(object);
                bindStats(v);
            }

            @Override
            public void onApiFailure(ApiError error) {
                v.findViewById(R.id.stats_unavailable).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog error) {

            }
        });
    }
}
