/*
 * Shows a community's statistics for a chosen date period as tabbed lists of reach, visitors and
 * posts. setupContent takes the current group id and shows cached StatsInfo if there is any;
 * otherwise it calls loadStats, which fetches from the API, stores the result in ItemCache and
 * calls showStats to rebuild the pages. The period lives in static fields shared by every
 * instance, and the calendar menu item changes it and triggers a reload. The posts tab loads more
 * items through loadMorePosts as the user scrolls near its end, appending them to the same
 * StatsInfo.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.adapters.PostStatAdapter;
import com.vk.admin.adapters.StatsListAdapter;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.d.t.stats.ChartData;
import com.vk.admin.ads.details.StatsInfo;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DateRangePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class GroupStatsFragment extends TabbedListFragment {
    /**
     * Index of the first visible posts row, updated on every scroll of the posts list.
     */
    int firstVisiblePosition = 0;
    /**
     * Page lists set by showStats; reachList and visitorsList are only assigned when their page is
     * built, so they can be null, which notifyAdapters and showStats check.
     */
    RecyclerView reachList;
    RecyclerView visitorsList;
    RecyclerView postsList;
    MenuItem calendarItem;
    /**
     * Current statistics, taken from the cache or the last loadStats result; loadMorePosts appends
     * posts to it in place.
     */
    StatsInfo stats;

    long groupId;
    /**
     * Period bounds in epoch milliseconds; being static, they are shared by all instances and
     * outlive a re-created fragment until resetPeriod or a new range replaces them.
     */
    static long statsFrom;
    static long statsTo;

    /**
     * Last selected tab index, static so rebuilt pages can return to the same tab; showStats
     * applies it only when it is below the page count.
     */
    private static int selectedTab;

    static {
        // Sets the default period once, when the class is loaded.
        resetPeriod();
    }

    /**
     * Default period is the last seven days (604800000 ms) ending now; for example, now =
     * 1,000,000,000,000 gives statsFrom = 999,395,200,000.
     */
    public static void resetPeriod() {
        statsFrom = System.currentTimeMillis() - 604800000L;
        statsTo = System.currentTimeMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 324 with RESULT_OK reloads the stats and also sets RESULT_OK on the host
        // activity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 324) {
                loadStats();
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }

    @Override
    public boolean onCloseRequested() {
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible again, the chart adapters and the toolbar online indicator are
        // rebound so they reflect anything that changed while hidden.
        if (!hidden) {
            notifyAdapters();
            CommonUtils.setOnlineIndicator(toolbar, groupId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The picker's range is checked before use: the end must not precede the start, and the
        // span must be at least one day (86,400,000 ms) and at most 360 days; only a valid range
        // is stored and reloaded. For example, a 12-hour range gives delta 43,200,000, which is
        // below the minimum, so only a toast shows.
        if (item.getItemId() == R.id.calendar) {
            new DateRangePicker(getActivity(), statsFrom, statsTo, new DateRangePicker.DateRangeListener() {
                @Override
                public void onRangeSelected(long from, long to) {
                    if (to < from) {
                        Toast.makeText(getActivity(), R.string.end_date_must_be_bigger, Toast.LENGTH_SHORT).show();
                    } else {
                        long delta = to - from;
                        if (delta < (24 * 3600000)) {
                            Toast.makeText(getActivity(), R.string.too_short_period, Toast.LENGTH_SHORT).show();
                        } else if (delta > (24 * 3600000L * 360L)) {
                            Toast.makeText(getActivity(), R.string.too_long_period, Toast.LENGTH_SHORT).show();
                        } else {
                            statsFrom = from;
                            statsTo = to;
                            loadStats();
                        }
                    }
                }

                @Override
                public void onReset() {
                    // Reset restores the seven-day default and reloads.
                    resetPeriod();
                    loadStats();
                }

                @Override
                public void onCancel2() {

                }
            }).show2();
        }

        // The event is always passed on to super, including the calendar item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinding here lets the reach and visitors cards redraw when the fragment returns to the
        // foreground.
        notifyAdapters();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Maps an API section key to its localized title; any other key is returned unchanged, and a
     * null key throws from equals.
     */
    public static String localizeSection(String section) {
        if (section.equals("age")) {
            return App.getInstance().getString(R.string.age);
        } else if (section.equals("sex")) {
            return App.getInstance().getString(R.string.sex);
        } else if (section.equals("sex_age")) {
            return App.getInstance().getString(R.string.sex_age);
        } else if (section.equals("countries")) {
            return App.getInstance().getString(R.string.countries);
        } else if (section.equals("cities")) {
            return App.getInstance().getString(R.string.cities);
        } else if (section.equals("members")) {
            return App.getInstance().getString(R.string.members);
        } else if (section.equals("reach")) {
            return App.getInstance().getString(R.string.audience_coverage);
        } else if (section.equals("pageviews_visitors")) {
            return App.getInstance().getString(R.string.pageview_visitors);
        }

        return section;
    }

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        // The group comes from AccountManager on each setup, so the fragment follows whichever
        // community is current.
        groupId = AccountManager.getCurrentGroupId();

        String cacheKey = statsCacheKey();
        // A cache hit is shown at once without a request. The key holds only the group id, not the
        // period, so the cached entry covers whatever period loadStats last stored for this group.
        if (ItemCache.getInstance().getItemCache().containsKey(cacheKey)) {
            stats = (StatsInfo) ItemCache.getInstance().getItemCache().get(cacheKey);
            showStats();
        } else {
            loadStats();
        }

        CommonUtils.createToolbarView(getActivity(), toolbar, getString(R.string.stats));
        // The menu is inflated after the stats may already have been shown, so when showStats runs
        // from the cache branch above, calendarItem is still null; showEmptyState checks for that.
        calendarItem = inflateToolbarMenu(R.menu.group_stats).findItem(R.id.calendar);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Remembered statically so showStats can restore this tab after a reload.
                selectedTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CommonUtils.setOnlineIndicator(toolbar, groupId);
    }

    /**
     * Fetches statistics for the current group and period with posts included, replaces the cached
     * StatsInfo and rebuilds the pages. Dates are sent as yyyy-MM-dd in the device time zone, so
     * only the day of each bound matters.
     */
    private void loadStats() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");

        cal.setTimeInMillis(statsFrom);
        params.put("date_from", dt.format(cal.getTime()));
        cal.setTimeInMillis(statsTo);
        params.put("date_to", dt.format(cal.getTime()));
        params.put("posts", 1);
        params.put("func_v", 2);

        VkApi.executeApi().getGroupStats(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                stats = StatsInfo.fromWrapper(response);
                String cacheKey = statsCacheKey();
                // Only when posts came back; loadMorePosts relies on this extra leading item when
                // it computes the offset.
                if (stats.getPosts() != null) {
                    // placeholder first item; the paging offset leaves it out
                    stats.getPosts().getItems().add(0, new Attachment() {
                        @Override
                        public String getTitle() {
                            return null;
                        }

                        @Override
                        public void parseJson(JSONObject json) {

                        }

                        @Override
                        public boolean isSameAs(Attachment o) {
                            return false;
                        }
                    });
                }

                ItemCache.getInstance().getItemCache().put(cacheKey, stats);
                // Hides the initial progress bar once data arrives; the failure callbacks leave
                // its visibility as it is.
                progressBar.setVisibility(View.GONE);
                setLoading(false);
                showStats();
            }

            @Override
            public void onApiFailure(ApiError error) {
                // A failure leaves any stats already shown in place and only refreshes the empty
                // views.
                setLoading(false);
                refreshEmptyViews();
            }

            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                setLoading(false);
            }
        });
    }

    @Override
    protected void loadPage(int page) {
        loadStats();
    }

    /**
     * Key under which setupContent looks up, and loadStats stores, this group's StatsInfo.
     */
    public String statsCacheKey() {
        return "statistics_" + String.valueOf(groupId);
    }

    /**
     * Fetches the next batch of posts and appends it to stats. An empty or missing batch sets the
     * next offset to -1, which stops the scroll listener in showStats from asking again. Failures
     * change nothing, so a later scroll requests again.
     */
    private void loadMorePosts() {
        ApiCallback callback = new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                StatsInfo stats = StatsInfo.fromWrapper(response);
                if (stats.getPosts() != null && !stats.getPosts().getItems().isEmpty()) {
                    // The batch is added to the posts list that showStats handed to
                    // PostStatAdapter, then the adapter is notified.
                    GroupStatsFragment.this.stats.getPosts().getItems().addAll(stats.getPosts().getItems());
                } else {
                    GroupStatsFragment.this.stats.getPosts().setNextOffset(-1);
                }
                postsList.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onApiFailure(ApiError error) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
            }
        };

        // a request with this tag may still be running; attach to it instead of starting another
        if (VkApi.getRequest("get_more_posts_" + String.valueOf(groupId)) != null) {
            VkApi.getRequest("get_more_posts_" + String.valueOf(groupId)).addCallback(callback);
        } else {
            RequestParams params = new RequestParams();
            params.put("group_id", groupId);
            params.put("posts", 1);
            // The offset skips the placeholder at index 0: the placeholder plus 20 loaded posts
            // gives a list size of 21 and an offset of 20.
            params.put("offset", stats.getPosts().getItems().size() - 1);
            // the same period and function version as loadStats
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            params.put("date_from", dt.format(statsFrom));
            params.put("date_to", dt.format(statsTo));
            params.put("func_v", 2);

            // The tag lets the check above find this request while it is still running.
            VkApi.executeApi().getGroupStats(params).execute("get_more_posts_" + String.valueOf(groupId), callback);
        }
    }

    /**
     * Rebinds only the reach and visitors lists; each list and its adapter may still be null
     * before showStats has built them.
     */
    private void notifyAdapters() {
        if (reachList != null) {
            RecyclerView.Adapter a = reachList.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }

        if (visitorsList != null) {
            RecyclerView.Adapter a = visitorsList.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds every tab from stats. clearPages runs first so a reload replaces the old pages
     * rather than adding to them. With no stats or no series, the empty state is shown and no
     * pages are built.
     */
    private void showStats() {
        clearPages();

        if (stats == null || stats.getSeriesByKey() == null) {
            showEmptyState();
            return;
        }

        // Reach and visitors pages need more than one label, so with a single label only the posts
        // page can appear. Each page is built only if at least one of its sections exists in the
        // series, and the order of the addSectionIfPresent calls sets the order of the cards.
        if (stats.getLabels().length > 1) {
            ArrayList<String> sections = new ArrayList<>();

            addSectionIfPresent("reach", sections);
            addSectionIfPresent("members", sections);

            if (sections.size() > 0) {
                reachList = addPage(getString(R.string.reach));
                reachList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));

                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                reachList.setLayoutManager(llm);

                StatsListAdapter adapter = new StatsListAdapter(getActivity(), stats, sections, new StatsListAdapter.ChartListener() {
                    @Override
                    public void onStatClick(String title, ChartData stats) {
                        // A card click opens a comparison screen for that chart with the current
                        // group and period.
                        StatisticsCompareFragment.open(stats, title, groupId, statsFrom, statsTo, getActivity());
                    }
                });
                reachList.setAdapter(adapter);
            }

            ArrayList<String> visitorSections = new ArrayList<>();

            addSectionIfPresent("pageviews_visitors", visitorSections);
            addSectionIfPresent("sex_age", visitorSections);
            addSectionIfPresent("countries", visitorSections);
            addSectionIfPresent("cities", visitorSections);
            addSectionIfPresent("age", visitorSections);

            if (visitorSections.size() > 0) {
                visitorsList = addPage(getString(R.string.visitors));
                visitorsList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));

                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                visitorsList.setLayoutManager(llm);

                StatsListAdapter adapter = new StatsListAdapter(getActivity(), stats, visitorSections, new StatsListAdapter.ChartListener() {
                    @Override
                    public void onStatClick(String title, ChartData stats) {
                        StatisticsCompareFragment.open(stats, title, groupId, statsFrom, statsTo, getActivity());
                    }
                });
                visitorsList.setAdapter(adapter);
            }
        }

        // The posts page does not depend on the label count.
        if (stats.getPosts() != null) {
            final PostStatAdapter adapter = new PostStatAdapter(getActivity(), stats.getPosts().getItems());

            postsList = addPage(getString(R.string.posts));
            postsList.setBackgroundColor(Color.WHITE);

            postsList.setClipToPadding(false);
            // Bottom padding with clipping turned off leaves 72dp of space after the last post,
            // and rows can still scroll through that space.
            postsList.setPadding(0, 0, 0, CommonUtils.dpToPx(72.0F));

            postsList.setAdapter(adapter);

            // One-element arrays, so the anonymous listener can write these values.
            final int[] lastVisible = new int[1];
            final int[] itemCount = new int[1];
            final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
            postsList.setLayoutManager(mLinearLayoutManager);

            postsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    try {
                        firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                        final View firstVisibleView = mLinearLayoutManager.findViewByPosition(firstVisiblePosition);
                        if (firstVisibleView != null) {
                            itemCount[0] = mLinearLayoutManager.getItemCount();
                            lastVisible[0] = mLinearLayoutManager.findLastVisibleItemPosition();

                            // Loads more once the last visible row is within four of the end and
                            // the end of the posts has not been reached. For example, 21 items
                            // with the last visible at index 17 gives 21 <= 21, so a request is
                            // made; loadMorePosts joins a running request instead of starting a
                            // second one.
                            if (itemCount[0] <= (lastVisible[0] + 4) && stats.getPosts().getNextOffset() != -1) {
                                loadMorePosts();
                            }
                        }
                    } catch (Exception exp) {
                        // Any error while reading positions is printed and scrolling goes on.
                        exp.printStackTrace();
                    }
                }
            });
        }

        setRefreshEnabled(true);
        refreshPages();
        updateEmptyViews();

        // Restores the remembered tab only when that index exists in the rebuilt pager.
        if (viewPager.getAdapter() != null && selectedTab < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(selectedTab);
        }

        // Posted so the chart lists are rebound after the pager has taken in the new pages.
        if (reachList != null) {
            reachList.post(new Runnable() {
                @Override
                public void run() {
                    if (reachList.getAdapter() != null) {
                        reachList.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }

        if (visitorsList != null) {
            visitorsList.post(new Runnable() {
                @Override
                public void run() {
                    if (visitorsList.getAdapter() != null) {
                        visitorsList.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Shows a centered message and image in place of the stats, reusing a layout whose action
     * button is hidden here. It also hides the calendar item if the menu exists yet.
     */
    private void showEmptyState() {
        setLoading(false);
        View emptyState = LayoutInflater.from(getActivity()).inflate(R.layout.connect_group_info, null);
        AppCompatButton button = (AppCompatButton) emptyState.findViewById(R.id.button);
        CommonUtils.styleButton(button, 2);
        TextView text = (TextView) emptyState.findViewById(R.id.text);
        ImageView image = (ImageView) emptyState.findViewById(R.id.image);
        text.setText(R.string.stats_unavailabe);
        button.setVisibility(View.GONE);
        image.setImageResource(R.drawable.no_groups);

        getContentView().findViewById(R.id.main_layout).setBackgroundColor(-1);

        ((ViewGroup) getContentView().findViewById(R.id.main_layout)).addView(emptyState);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyState.setLayoutParams(params);

        if (calendarItem != null) {
            calendarItem.setVisible(false);
        }
    }

    /**
     * Adds key when the series map has it; stats and its series must be non-null, which showStats
     * checks before any call.
     */
    private void addSectionIfPresent(String key, ArrayList<String> keys) {
        if (stats.getSeriesByKey().containsKey(key)) keys.add(key);
    }
}
