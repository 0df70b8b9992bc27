/*
 * Lists a community's discussion topics through board.getTopics, up to 100 per load, building a
 * fresh adapter every time. The list is reloaded on pull-to-refresh, on resume once a first load
 * has finished, and after every admin action from the row menu succeeds. The search box filters
 * within the current adapter. A new topic is made in two steps: TopicCreatorActivity returns a
 * title, then screen 57 opens in "new" mode to post it. adminLevel, taken from the account's
 * stored copy of the community, decides whether the row menu appears.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.activities.dialogs.TopicCreatorActivity;
import com.vk.admin.adapters.TopicListAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.base.CommentListFragment;
import com.vk.admin.fragments.base.WallFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.BoardTopic;
import com.vk.admin.views.SearchView;

/**
 * The discussion board of a community: its topics with their last comments. Argument "owner_id"
 * is the community (either sign). Admins fix, close, open and delete topics from the row menu;
 * the button starts a new topic.
 */
public class TopicsFragment extends WallFragment {

    /**
     * Request code that ties the creator's result to onActivityResult.
     */
    private static final int REQUEST_NEW_TOPIC = 4410;

    private long groupId;
    private int adminLevel;
    private TopicListAdapter adapter;

    @Override
    protected void setupContent(View controlledView, LayoutInflater inflater, Bundle savedInstanceState) {
        // Either sign of owner_id gives the same positive group id.
        groupId = Math.abs(getArguments().getLong("owner_id"));
        Group group = AccountManager.findGroup(groupId);
        // A community not among the account's groups gets level 0, which hides the row menu.
        adminLevel = group != null ? group.getAdminLevel() : 0;
        toolbar.setTitle(R.string.topics);
        refreshLayout.setOnRefreshListener(this);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), TopicCreatorActivity.class), REQUEST_NEW_TOPIC);
            }
        });
        searchView.addListener(new SearchView.SearchViewListener() {
            @Override
            public void onClose() {
                // The adapter is null until the first load returns, so searching before that does
                // nothing.
                if (adapter != null) {
                    // A null filter brings back the full list.
                    adapter.filterItems(null);
                }
            }

            @Override
            public void onQuerySubmit(String query) {
            }

            @Override
            public void onOpen() {
            }

            @Override
            public void onTextChanged2(CharSequence newText) {
                if (adapter != null) {
                    adapter.filterItems(newText.toString());
                }
            }
        });
        loadTopics();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The creator returns the title; TopicFragment with "new" sends the first post with it.
        if (requestCode == REQUEST_NEW_TOPIC && resultCode == Activity.RESULT_OK && data != null) {
            Intent intent = new Intent(getActivity(), WrapperActivity.class);
            intent.putExtra("fragment_id", 57);
            intent.putExtra("group_id", groupId);
            intent.putExtra("title", data.getStringExtra("text"));
            intent.putExtra("admin_level", adminLevel);
            intent.putExtra("new", true);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is set only after a load has finished, so the first resume does not start a
        // second load beside the one from setupContent.
        if (adapter != null) {
            loadTopics();
        }
    }

    @Override
    public void onRefresh() {
        loadTopics();
    }

    /** Loads the topics through board.getTopics with the last comment of each one. */
    private void loadTopics() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("count", 100);
        params.put("extended", 1);
        params.put("preview", 2);
        VkApi.boardApi().getTopics(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                // The progress bar is skipped during pull-to-refresh, whose own spinner already
                // shows.
                if (!refreshLayout.isRefreshing()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResult(ApiResponse response) {
                // A detached fragment ignores the answer and keeps its old list.
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                ItemList topics = BoardTopic.parseList(response.json);
                // Each load replaces the adapter, so a running search filter is not carried over;
                // -groupId is the community's owner-id form.
                adapter = new TopicListAdapter(getActivity(), topics.getItems(), CommentListFragment.computeCommentWidth(getActivity()), "topic", -groupId);
                adapter.syncOriginalItems();
                adapter.setListener(new TopicListAdapter.TopicClickListener() {
                    @Override
                    public void onOverflowClick(View view, BoardTopic topic, int position) {
                        showTopicMenu(view, topic);
                    }

                    @Override
                    public void onTopicClick(BoardTopic topic, int position) {
                        openTopic(topic);
                    }

                    @Override
                    public void onItemClick(Attachment item, int position) {
                        openTopic((BoardTopic) item);
                    }
                });
                recyclerView.setAdapter(adapter);
                // The empty state shows when the community has no topics.
                emptyStateLayout.setVisibility(topics.getItems().isEmpty() ? View.VISIBLE : View.GONE);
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
     * Shared by the load and the admin actions: hides both progress indicators and reports the
     * error.
     */
    private void onFailure() {
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }

    private void openTopic(BoardTopic topic) {
        Intent intent = new Intent(getActivity(), WrapperActivity.class);
        intent.putExtra("fragment_id", 57);
        intent.putExtra("group_id", groupId);
        intent.putExtra("topic_id", topic.getId());
        // The title goes along so screen 57 can show it before its own data loads.
        intent.putExtra("title", topic.getTopicTitle().toString());
        intent.putExtra("admin_level", adminLevel);
        startActivity(intent);
    }

    /** Fix or unfix, close or open, and delete; offered to the community's admins. */
    private void showTopicMenu(View anchor, final BoardTopic topic) {
        // Members without admin level get no menu at all.
        if (adminLevel < 1) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        final Menu menu = popupMenu.getMenu();
        // Item ids 1, 2 and 3 are matched in the click handler; the labels follow the topic's
        // current state.
        menu.add(0, 1, 0, topic.isFixed() ? R.string.unfix_topic : R.string.fix_topic);
        menu.add(0, 2, 0, topic.isClosed() ? R.string.open_topic : R.string.close_topic);
        menu.add(0, 3, 0, R.string.delete);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                RequestParams params = new RequestParams();
                params.put("group_id", groupId);
                params.put("topic_id", topic.getId());
                ApiRequest request;
                if (item.getItemId() == 1) {
                    // Whether to pin or unpin depends on the topic's state when the menu was
                    // built.
                    request = topic.isFixed() ? VkApi.boardApi().unpinTopic(params) : VkApi.boardApi().pinTopic(params);
                } else if (item.getItemId() == 2) {
                    request = topic.isClosed() ? VkApi.boardApi().reopenTopic(params) : VkApi.boardApi().closeTopic(params);
                } else {
                    // Id 3, delete, is the only other item, so it takes the else branch.
                    request = VkApi.boardApi().deleteTopic(params);
                }
                request.execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        // A reload shows the new state instead of editing the row in place.
                        loadTopics();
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
                return true;
            }
        });
        popupMenu.show();
    }
}
