/*
 * Shows a community's wall, loading up to 50 posts with their authors' photos and building a new
 * adapter on each load. A local broadcast receiver is registered in setupContent and removed in
 * onDestroy. It reloads the wall when a broadcast carries this community's negative owner id, and
 * pull-to-refresh reloads it the same way. Each row's overflow menu is built from the current
 * user's admin level in the cached group and leads to sharing, deleting, reporting, editing or
 * publishing. groupId is kept positive and negated wherever an owner id is sent or compared.
 */
package com.vk.admin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.vk.admin.utils.ReportDialog;
import com.vk.admin.utils.WallItemActions;
import com.vk.admin.utils.WallPostSharer;

import org.json.JSONException;

/**
 * The community's main screen: its wall, newest posts first, with a button for a new post.
 * Argument "id" is the community id; without it the current community is shown.
 */
public class CommunityFragment extends WallFragment {

    /**
     * Always positive because of Math.abs; the owner id for this wall is -groupId.
     */
    private long groupId;

    /** Reloads the wall when a post of this community was created or edited. */
    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about other owners are ignored. A missing extra reads as 0, which matches
            // only when groupId is 0.
            if (intent.getLongExtra("owner_id", 0) == -groupId) {
                loadWall();
            }
        }
    };

    @Override
    protected void setupContent(View controlledView, LayoutInflater inflater, Bundle savedInstanceState) {
        // Math.abs accepts either sign, so an argument of 42 or -42 both give groupId 42.
        groupId = Math.abs(getArguments() != null && getArguments().containsKey("id")
                ? getArguments().getLong("id") : AccountManager.getCurrentGroupId());
        // The group is null when the account has no cached entry for it, and the title then falls
        // back to the generic wall label.
        Group group = AccountManager.findGroup(groupId);
        toolbar.setTitle(group != null ? group.getName() : getString(R.string.wall));
        searchView.setVisibility(View.GONE);
        refreshLayout.setOnRefreshListener(this);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                // The wrapper activity is told which fragment to host by this number and gets this
                // community as owner, with the admin flag set.
                intent.putExtra("fragment_id", 59);
                intent.putExtra("owner_id", -groupId);
                intent.putExtra("is_admin", true);
                startActivity(intent);
            }
        });
        // Must stay paired with the unregister in onDestroy, or the receiver outlives the
        // fragment.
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
                // During a pull-to-refresh the swipe indicator is already showing, so the central
                // progress bar appears only for other loads.
                if (!refreshLayout.isRefreshing()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResult(ApiResponse response) {
                // A response that arrives after the fragment has left its activity is dropped
                // before any view is touched.
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                ItemList posts;
                try {
                    // If the response JSON cannot be read, the screen shows an empty wall instead
                    // of failing.
                    posts = WallPost.parseFeed(response.json.getJSONObject("response"));
                } catch (JSONException e) {
                    posts = new ItemList(WallPost.class);
                }
                // A new adapter replaces the previous one on every load, so old rows and their
                // listeners are discarded.
                final WallAdapter adapter = new WallAdapter(getActivity(), posts.getItems(), CommentListFragment.computeCommentWidth(getActivity()));
                adapter.setItemListener(new WallAdapter.WallItemListener() {
                    @Override
                    public void onItemClick(WallPost wallItem, int position) {
                        adapter.openWallItem(wallItem);
                    }

                    @Override
                    public void onOverflowClick(WallPost wallItem, int position, View overflow) {
                        showPostMenu(adapter, wallItem, overflow);
                    }
                });
                recyclerView.setAdapter(adapter);
                // The empty state follows the parsed list, and a parse failure shows it too.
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

    /**
     * The row's menu (newsfeed_popup) with the post screen's items and rules: delete for the author and the
     * managers (level 1 only for posts of users), publish now for suggested posts (level 2 and up), edit when
     * the post is editable.
     */
    private void showPostMenu(final WallAdapter adapter, final WallPost post, View overflow) {
        PopupMenu popup = new PopupMenu(getActivity(), overflow);
        popup.inflate(R.menu.newsfeed_popup);
        Menu menu = popup.getMenu();
        menu.findItem(R.id.hide_this_item).setVisible(false);
        menu.findItem(R.id.hide_all_news).setVisible(false);
        // the community's own wall: nothing to subscribe to
        menu.findItem(R.id.subscribe).setVisible(false);
        Group group = AccountManager.findGroup(groupId);
        // Level 0 when the community is not cached, which leaves delete to the post's own author
        // only.
        final int level = group != null ? group.getAdminLevel() : 0;
        long fromId = post.getFromId();
        // For example, at level 1 a user's post (fromId 7) can be deleted, but a post by community
        // -42 only if the current user wrote it. At level 2 any post can be deleted.
        if (fromId == AccountManager.getCurrentUser().getId() || level >= 2 || (level == 1 && fromId > 0)) {
            menu.findItem(R.id.delete).setVisible(true);
            // Set only inside the delete branch, so publishing needs delete rights as well as a
            // suggested post and level 2 or more.
            menu.findItem(R.id.publish_now).setVisible(post.getPostType().equals("suggest") && level >= 2);
        }
        menu.findItem(R.id.edit).setVisible(post.isEditable());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.link:
                        new WallPostSharer(getActivity()).shareWallPost(post);
                        break;
                    case R.id.delete:
                        // Position 0 is passed because removal from the adapter goes by the post
                        // object, not by index.
                        new WallItemActions(getActivity()).confirmDelete(post, 0, new WallItemActions.DeleteListener() {
                            @Override
                            public void onDeleted(WallPost deleted, int position) {
                                adapter.removeItem(deleted);
                            }

                            @Override
                            public void onDeleteStarted(WallPost deleted, int position) {
                            }
                        });
                        break;
                    case R.id.claim:
                        // Reports this post, identified by its owner id and post id.
                        new ReportDialog(getActivity(), 5, post.getOwnerId(), post.getPostId()).show();
                        break;
                    case R.id.edit:
                        // The second argument is true only for level 2 and up.
                        WallPostCreatorFragment.startEditor(getActivity(), post, level > 1);
                        break;
                    case R.id.publish_now:
                        // Both flags are set when a suggested post is published from this menu.
                        WallPostCreatorFragment.startEditor(getActivity(), post, true, true);
                        break;
                }
                // Returns true for every item, including those the switch does not handle.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Shared by both kinds of failure. It stops both spinners and keeps the current adapter, and
     * does nothing once the fragment is detached.
     */
    private void onFailure() {
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }
}
