package com.vk.admin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.WallAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.base.CommentListFragment;
import com.vk.admin.fragments.base.WallFragment;
import com.vk.admin.model.WallPost;

import org.json.JSONException;

/**
 * The community's main screen: its wall, newest posts first, with a button for a new post.
 * Argument "id" is the community id; without it the current community is shown.
 */
public class CommunityFragment extends WallFragment {

    private long groupId;

    /** Reloads the wall when a post of this community was created or edited. */
    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("owner_id", 0) == -groupId) {
                loadWall();
            }
        }
    };

    @Override
    protected void setupContent(View controlledView, LayoutInflater inflater, Bundle savedInstanceState) {
        groupId = Math.abs(getArguments() != null && getArguments().containsKey("id")
                ? getArguments().getLong("id") : AccountManager.getCurrentGroupId());
        Group group = AccountManager.findGroup(groupId);
        toolbar.setTitle(group != null ? group.getName() : getString(R.string.wall));
        searchView.setVisibility(View.GONE);
        refreshLayout.setOnRefreshListener(this);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 59);
                intent.putExtra("owner_id", -groupId);
                intent.putExtra("is_admin", true);
                startActivity(intent);
            }
        });
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupReceiver, new IntentFilter("com.vk.admin.broadcast.group"));
        loadWall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupReceiver);
    }

    @Override
    public void onRefresh() {
        loadWall();
    }

    /** Loads the wall through wall.get with the authors' profiles. */
    private void loadWall() {
        RequestParams params = new RequestParams();
        params.put("owner_id", -groupId);
        params.put("count", 50);
        params.put("extended", 1);
        params.put("fields", "photo_100,photo_200");
        VkApi.wallApi().get(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                if (!refreshLayout.isRefreshing()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResult(ApiResponse response) {
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                ItemList posts;
                try {
                    posts = WallPost.parseFeed(response.json.getJSONObject("response"));
                } catch (JSONException e) {
                    posts = new ItemList(WallPost.class);
                }
                WallAdapter adapter = new WallAdapter(getActivity(), posts.getItems(), CommentListFragment.computeCommentWidth(getActivity()));
                recyclerView.setAdapter(adapter);
                emptyStateLayout.setVisibility(posts.getItems().isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onApiFailure(ApiError error) {
                onFailure();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                onFailure();
            }
        });
    }

    private void onFailure() {
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }
}
