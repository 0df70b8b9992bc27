/*
 * Hosts a tabbed set of list pages, each built by addPage as a swipe-to-refresh container holding
 * a RecyclerView, an empty-state view and a small progress bar, with all per-page pieces kept in
 * parallel lists that share one index. Subclasses create pages in setupContent, which
 * onActivityCreated calls, and then call refreshPages. refreshPages rebuilds the pager adapter,
 * tabs and page listener only when the page count has changed, and applies any scroll positions
 * saved by onSaveInstanceState. Loading, error and empty states switch between the per-page
 * widgets and the fragment-wide progress bar and empty layout. clearPages drops every list so the
 * next refreshPages builds from scratch.
 */
package com.vk.admin.fragments.base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.AppStorage;
import com.vk.admin.cache.IntPair;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.FabBottomBarController;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.MySwipeRefreshLayout;
import com.vk.admin.views.MyTextView;
import com.vk.admin.views.MyViewPager;
import com.vk.admin.views.SearchView;

import java.util.ArrayList;

public abstract class TabbedListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Page count at the last pager rebuild; refreshPages compares against it to decide whether to
     * rebuild, and clearPages resets it to 0 to force one.
     */
    private int lastPageCount = 0;

    /**
     * These lists are filled together by addPage and emptied together by clearPages, so index i in
     * each refers to the same page; they stay null until the first page is added.
     */
    private ArrayList<ViewGroup> pageContainers;
    private ArrayList<FabBottomBarController> pagePresenters;
    private ArrayList<SwipeRefreshLayout> refreshLayouts;
    private ArrayList<RecyclerView> recyclerViews;
    private ArrayList<View> emptyViews;
    private ArrayList<ProgressBar> progressBars;
    private ArrayList<CharSequence> pageTitles;
    /**
     * Scroll states read back from the saved bundle, waiting for the first rebuild in
     * refreshPages; set to null after that attempt.
     */
    private ArrayList<IntPair> savedScrollStates;

    private ViewGroup emptyStateLayout;
    private TextView emptyText;
    protected SearchView searchView;

    protected AppCompatButton emptyButton;
    protected ProgressBar progressBar;
    protected TabLayout tabLayout;
    public MyViewPager viewPager;
    View rootView;
    private View contentView;
    protected boolean pagerDragging = false;
    /**
     * Kept so the previous listener can be removed before a new one is added on each rebuild.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    protected abstract void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState);
    
    protected abstract void loadPage(int pageIndex);
    
    protected void onPageSelected(int position){
        
    }

    // Remembers the first visible item and its top offset of every page
    private ArrayList<IntPair> captureScrollStates() {
        // Produces one (position, top offset) pair per page in page order, or an empty list when
        // no pages exist. A page whose layout manager is not linear records (0, 0); an empty list
        // reports position -1, finds no view for it, and keeps offset 0.
        ArrayList<IntPair> states = new ArrayList<>();
        if (recyclerViews != null) {
            for (RecyclerView recyclerView : recyclerViews) {
                int firstVisibleItemPosition = 0;
                int topOffset = 0;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    View firstVisibleItemView = layoutManager.findViewByPosition(firstVisibleItemPosition);
                    if (firstVisibleItemView != null) {
                        topOffset = firstVisibleItemView.getTop();
                    }
                }
                states.add(new IntPair(firstVisibleItemPosition, topOffset));
            }
        }
        return states;
    }

    private void showEmptyMessage() {
        // With no pages the fragment-wide empty layout is shown; otherwise a short toast is used,
        // since each page has its own empty view.
        if (recyclerViews == null || recyclerViews.size()==0) {
            emptyStateLayout.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(App.getInstance(), R.string.no_data, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One page hides the tabs. Zero pages shows the empty state. Two or more pages show the tabs
     * and pad the pager 48dp from the top for them, except on a large screen in landscape.
     */
    public void refreshPages() {
        hideEmptyViews();
        if (recyclerViews != null) {
            if (recyclerViews.size() == 1) {
                tabLayout.setVisibility(View.GONE);
                emptyText.setText(R.string.no_data);
                hideEmptyViews();
            } else {
                if (recyclerViews.size() == 0) {
                    emptyText.setText(R.string.no_data);
                    refreshEmptyViews();
                } else {
                    emptyText.setText(R.string.no_data);
                    hideEmptyViews();
                    // In large-screen landscape the tabs stay put while search opens, so neither
                    // the slide animation nor the top padding is applied.
                    final boolean fixedWide = CommonUtils.isLargeScreen() && CommonUtils.isLandscape();
                    tabLayout.setVisibility(View.VISIBLE);
                    // While search opens, the tabs slide up 50dp and the pager's top padding
                    // shrinks from 48dp to 0. When search closes this is reversed, but only if the
                    // tabs were hidden by that opening.
                    searchView.addListener(new SearchView.SearchViewAnimationListener() {
                        boolean tabsHidden = false;

                        @Override
                        public void onHideStart() {
                            // tabsHidden guards against sliding the tabs down when the show
                            // animation never ran, for example because the tabs were already gone.
                            if (!fixedWide && tabsHidden) {
                                tabsHidden = false;
                                int firstAnimLen = 150;
                                int height = CommonUtils.dpToPx(50);
                                tabLayout.animate().y(tabLayout.getY() + height).setDuration(firstAnimLen).start();
                                ValueAnimator p = ValueAnimator.ofInt(0, CommonUtils.dpToPx(48));

                                p.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animator) {
                                        viewPager.setPadding(0, (Integer) animator.getAnimatedValue(), 0, 0);
                                    }
                                });
                                p.setDuration(firstAnimLen);
                                p.start();
                            }
                        }

                        @Override
                        public void onTextChanged2(CharSequence s) {

                        }

                        @Override
                        public void onQuerySubmit(String s) {

                        }

                        @Override
                        public void onOpen() {

                        }

                        @Override
                        public void onShowStart() {
                            // Tabs that are GONE, as with a single page, are not moved, so a later
                            // hide does not shift them.
                            if (!fixedWide && tabLayout.getVisibility() == View.VISIBLE) {
                                tabsHidden = true;
                                int height = CommonUtils.dpToPx(50);
                                int firstAnimLen = 200;
                                tabLayout.animate().y(tabLayout.getY() - height).setDuration(firstAnimLen).start();
                                ValueAnimator p = ValueAnimator.ofInt(CommonUtils.dpToPx(48), 0);
                                p.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animator) {
                                        viewPager.setPadding(0, (Integer) animator.getAnimatedValue(), 0, 0);
                                    }
                                });
                                p.setDuration(firstAnimLen);
                                p.start();
                            }
                        }

                        @Override
                        public void onClose() {

                        }
                    });
                    if (!fixedWide)
                        viewPager.setPadding(0, CommonUtils.dpToPx(48), 0, 0);
                }
            }

            // Rebuilding only on a changed count means a second call with the same pages leaves
            // the adapter, tabs and listener untouched.
            if (lastPageCount != recyclerViews.size()) {
                if (savedScrollStates != null) {
                    // Saved states are applied only when their count matches the current pages.
                    // For example, 3 saved pairs with 2 pages are discarded. Either way they are
                    // used at most once.
                    if (savedScrollStates.size() == recyclerViews.size()) {
                        for (int i = 0; i < savedScrollStates.size(); i++) {
                            IntPair state = savedScrollStates.get(i);
                            restoreScroll(recyclerViews.get(i), state.getFirst(), state.getSecond());
                        }
                    }
                    savedScrollStates = null;
                }

                viewPager.setAdapter(new TabPagerAdapter());
                // A limit equal to the page count keeps every page instantiated, so the prebuilt
                // containers are never destroyed while swiping.
                viewPager.setOffscreenPageLimit(recyclerViews.size());
                tabLayout.setupWithViewPager(viewPager);
                // The page change listener is replaced on every rebuild.
                if (pageChangeListener != null)
                    viewPager.removeOnPageChangeListener(pageChangeListener);
                pageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // pagerDragging is true while the pager is dragged or settling and false
                        // once it is idle.
                        pagerDragging = state != ViewPager.SCROLL_STATE_IDLE;
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Re-shows the floating button and bottom bar controller tied to the newly
                        // selected page's list before notifying subclasses.
                        pagePresenters.get(position).showControls();
                        TabbedListFragment.this.onPageSelected(position);
                    }
                };
                viewPager.addOnPageChangeListener(pageChangeListener);
                lastPageCount = recyclerViews.size();
                // Posted so the fade-in runs after the new adapter has been laid out.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewAnimations.fadeTo(tabLayout, 1f);
                        ViewAnimations.fadeTo(viewPager, 1f);
                    }
                });
            }
        } else
            refreshEmptyViews();
    }

    public RecyclerView getRecyclerView(int pageIndex) {
        // Out-of-range indexes return null instead of throwing; for example, with 3 pages, index 3
        // or -1 gives null.
        if (recyclerViews == null || pageIndex < 0 || pageIndex > recyclerViews.size() - 1)
            return null;
        return recyclerViews.get(pageIndex);
    }

    public ViewGroup getContentView() {
        return (ViewGroup) contentView;
    }

    public int getPageCount() {
        if (recyclerViews == null)
            return 0;
        return recyclerViews.size();
    }

    public void hideEmptyViews() {
        emptyStateLayout.setVisibility(View.GONE);
        if (emptyViews != null)
            for (int i = 0; i < emptyViews.size(); i++) {
                emptyViews.get(i).setVisibility(View.GONE);
            }
    }

    public void showErrorMessage(int message) {
        progressBar.setVisibility(View.GONE);
        clearPages();
        emptyText.setText(message);
        refreshEmptyViews();
    }

    /**
     * Ignored when the page has no progress bar yet, for example before addPage created it.
     */
    public void showPageProgress(int page){
        if(progressBars!=null && progressBars.size()>page)
            progressBars.get(page).setVisibility(View.VISIBLE);
    }

    public void setupTabs() {
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setPadding(0, 0, 0, 0);
    }

    public void applyLightToolbarStyle() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Light status bar icons need API 23, so older devices only get the white toolbar.
            getActivity().getWindow().setStatusBarColor(0xffe0e0e0);
            toolbar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        toolbar.setBackgroundColor(0xffffffff);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.text_primary));
        // A tablet layout with the mini drawer shows no navigation icon; otherwise a close icon is
        // used.
        if (((BaseActivity) getActivity()).isTabletLayout() && AppSettings.isMiniDrawerEnabled())
            toolbar.setNavigationIcon(null);
        else
            toolbar.setNavigationIcon(R.drawable.ic_action_bar_navigation_close_24dp);

        toolbar.setOverflowIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_bar_overlow_black_24dp));

    }

    public void refreshEmptyViews() {
        updateEmptyViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated has stored rootView and onCreateView has bound the views, so
        // addPage and the other helpers called by setupContent find what they need.
        setupContent(rootView, LayoutInflater.from(getActivity()), savedInstanceState);
        searchView.applyActionBarStyle();
        tabLayout.setBackgroundColor(ThemeColors.getColorToolbar());
        final int colorMedium = ThemeColors.getColorTextMedium2();
        final int colorSecondary = ThemeColors.getColorTextSecondary();
        tabLayout.setTabTextColors(colorSecondary, colorMedium);
        tabLayout.setSelectedTabIndicatorColor(ThemeColors.getColorTextSubtle());
        // Tapping the toolbar scrolls every page to its first item.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollAllToTop();
            }
        });

        CommonUtils.tintFab((FloatingActionButton) rootView.findViewById(R.id.fab));

        // Search state is restored after setupContent, so subclass setup cannot overwrite it.
        searchView.restoreState(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabbed_list, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        CommonUtils.tintProgressBar(progressBar);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (MyViewPager) view.findViewById(R.id.view_pager);
        emptyStateLayout = (ViewGroup) view.findViewById(R.id.empty_state_layout);
        emptyStateLayout.setVisibility(View.GONE);
        emptyText = (TextView) emptyStateLayout.findViewById(R.id.text);
        emptyButton = (AppCompatButton) emptyStateLayout.findViewById(R.id.button);
        setButtonVisible(false);
        searchView = (SearchView) view.findViewById(R.id.search_view);
        // contentView must be set before setupContent runs, because addPage looks up the floating
        // button through it.
        contentView = view;
        CommonUtils.applyToolbarStyleToView(view, this);

        if (savedInstanceState != null) {
            // Scroll states saved by onSaveInstanceState are held here until refreshPages applies
            // them.
            savedScrollStates = savedInstanceState.getParcelableArrayList("states");
        }

        ((BaseActivity) getActivity()).setToolbar(toolbar);
        ((BaseActivity) getActivity()).setSearchView(searchView);
        view.findViewById(R.id.main_layout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // One pair per page, in page order, matching what refreshPages expects when it restores
        // them.
        outState.putParcelableArrayList("states", captureScrollStates());
        if(searchView != null)
            searchView.saveState(outState);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is only available from here on; onActivityCreated depends on it.
        rootView = view;
    }

    private RecyclerView createRecyclerView(boolean fastScrollEnabled) {
        // Fast-scroll lists are inflated from a layout; plain ones are created in code.
        if (!fastScrollEnabled)
            return new RecyclerView(getActivity());
        else
            return (RecyclerView) getLayoutInflater().inflate(R.layout.scrollbar_recyclerview, null);
    }

    public void setButton(String title, View.OnClickListener listener) {
        emptyButton.setText(title);
        emptyButton.setOnClickListener(listener);
    }

    public void setButtonVisible(boolean buttonVisible) {
        emptyButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
    }

    public void setPagerSwipable(boolean swipable) {
        viewPager.setSwipable(!swipable);
    }

    @Override
    public void onScreenShown() {
        scrollAllToTop();
    }

    /**
     * Sets the text on both the fragment-wide empty layout and every page's empty view.
     */
    public void setEmptyMessage(String text) {
        emptyText.setText(text);
        if (emptyViews != null) {
            for (int i = 0; i < emptyViews.size(); i++) {
                ((TextView) emptyViews.get(i).findViewById(R.id.text)).setText(text);
            }
        }
    }

    public void setLoading(boolean isLoading) {
        // Per-page progress bars are hidden only when loading ends; they are never turned on here.
        if (isLoading) {
            hideEmptyViews();
        }
        if(!isLoading) {
            if (progressBars != null && progressBars.size() > 0) {
                for (ProgressBar bar : progressBars)
                    bar.setVisibility(View.GONE);
            }
        }
        // With pages, each page's refresh spinner shows the loading state and the central progress
        // bar stays hidden. Without pages, the central bar is used.
        if(refreshLayouts!=null && refreshLayouts.size()>0) {
            for (SwipeRefreshLayout refreshLayout : refreshLayouts)
                refreshLayout.setRefreshing(isLoading);
            progressBar.setVisibility(View.GONE);
        } else
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public void setTabsVisible(boolean visible) {
        // With one page or none, the tabs stay hidden whatever is requested.
        if (recyclerViews != null && recyclerViews.size() > 1)
            tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void scrollAllToTop() {
        if (recyclerViews != null) {
            for (RecyclerView rv : recyclerViews) {
                if (rv != null && rv.getLayoutManager() != null) {
                    // Only linear layout managers are scrolled. A failure is logged and the loop
                    // goes on to the next page.
                    try {
                        if (rv.getLayoutManager() instanceof LinearLayoutManager)
                            ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                    } catch (Exception x) {
                        AdminLog.logError("Cannot scroll recycler to top");
                    }
                }
            }
        }
    }

    public RecyclerView addPage(String title) {
        return addPage(title, false);
    }

    /**
     * Appends one page and returns its list for the caller to fill. The stacking order inside the
     * FrameLayout is list, then empty view, then progress bar, so the bar draws on top.
     * Pull-to-refresh starts disabled until setRefreshEnabled turns it on. The page only appears
     * after refreshPages.
     */
    public RecyclerView addPage(String title, boolean fastScrollEnabled) {
        SwipeRefreshLayout refreshLayout = new MySwipeRefreshLayout(getActivity());
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(AppStorage.primaryColors);
        FrameLayout container = new FrameLayout(getActivity());
        RecyclerView recyclerView = createRecyclerView(fastScrollEnabled);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        container.addView(recyclerView);
        View emptyView = getLayoutInflater().inflate(R.layout.connect_group_info, null);
        ((MyTextView) emptyView.findViewById(R.id.text)).setText(R.string.empty_list);
        emptyView.findViewById(R.id.button).setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        container.addView(emptyView);
        recyclerView.setNestedScrollingEnabled(true);
        if (pageContainers == null)
            pageContainers = new ArrayList<>();
        pageContainers.add(refreshLayout);
        refreshLayout.addView(container);
        if (refreshLayouts == null)
            refreshLayouts = new ArrayList<>();
        refreshLayouts.add(refreshLayout);
        if (recyclerViews == null)
            recyclerViews = new ArrayList<>();
        recyclerViews.add(recyclerView);
        if (pageTitles == null)
            pageTitles = new ArrayList<>();
        pageTitles.add(title);
        if (emptyViews == null)
            emptyViews = new ArrayList<>();
        emptyViews.add(emptyView);
        if(progressBars == null)
            progressBars = new ArrayList<>();
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        container.addView(progressBar);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(CommonUtils.dpToPx(40), CommonUtils.dpToPx(40));
        lp.gravity = Gravity.CENTER;
        // The 56dp bottom margin lifts the 40dp spinner above the screen centre.
        lp.bottomMargin = CommonUtils.dpToPx(56);
        progressBar.setLayoutParams(lp);
        progressBar.setVisibility(View.GONE);
        progressBars.add(progressBar);
        if (pagePresenters == null)
            pagePresenters = new ArrayList<>();
        // The index is fixed when the page is added; for example, the third call captures index 2,
        // which loadPage later receives.
        final int pageIndex = pageContainers.size() - 1;
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh gesture on a disabled layout stops its spinner instead of loading.
                if (refreshLayout.isEnabled())
                    loadPage(pageIndex);
                else refreshLayout.setRefreshing(false);
            }
        });
        View fab = contentView.findViewById(R.id.fab);
        // Each page gets its own controller bound to the shared floating button, if there is one,
        // and to this page's list; pagePresenters indexes match page indexes.
        FabBottomBarController presenter = new FabBottomBarController((BaseActivity) getActivity(), fab != null ? (FloatingActionButton) fab : null, recyclerView);
        presenter.attach();
        pagePresenters.add(presenter);
        return recyclerView;
    }

    public void updateEmptyViews() {
        hideEmptyViews();
        if (recyclerViews != null) {
            // A page with no adapter, or an adapter with zero items, shows its empty view; any
            // other page hides it.
            for (int i = 0; i < recyclerViews.size(); i++)
                if (recyclerViews.get(i).getAdapter() != null)
                    if (recyclerViews.get(i).getAdapter().getItemCount() == 0)
                        emptyViews.get(i).setVisibility(View.VISIBLE);
                    else
                        emptyViews.get(i).setVisibility(View.GONE);
                else
                    emptyViews.get(i).setVisibility(View.VISIBLE);
        } else
            showEmptyMessage();
    }

    public void selectPage(int pageIndex) {
        // Switches without the swipe animation.
        viewPager.setCurrentItem(pageIndex, false);
    }

    public void clearPages() {
        lastPageCount = 0;
        if (pageContainers != null) {
            pageContainers.clear();
            pageContainers = null;
        }
        if (refreshLayouts != null) {
            refreshLayouts.clear();
            refreshLayouts = null;
        }
        if (recyclerViews != null) {
            recyclerViews.clear();
            recyclerViews = null;
        }
        if (pageTitles != null) {
            pageTitles.clear();
            pageTitles = null;
        }
        if (emptyViews != null) {
            emptyViews.clear();
            emptyViews = null;
        }
        if (progressBars != null) {
            progressBars.clear();
            progressBars = null;
        }
        if (pagePresenters != null) {
            pagePresenters.clear();
            pagePresenters = null;
        }
        // Removes the 48dp tab padding set by refreshPages.
        viewPager.setPadding(0, 0, 0, 0);
        PagerAdapter a = viewPager.getAdapter();
        if (a != null) {
            // The lists are already null, so the adapter now reports 0 pages before it is
            // detached.
            a.notifyDataSetChanged();
        }
        viewPager.setAdapter(null);
        // Tabs stay hidden until refreshPages runs again with more than one page.
        tabLayout.setVisibility(View.GONE);
    }

    public void setRefreshEnabled(boolean b) {
        if (refreshLayouts != null)
            for (SwipeRefreshLayout layout : refreshLayouts)
                layout.setEnabled(b);
    }
    
    /**
     * Single-page form of updateEmptyViews; with no pages it falls back to updating all empty
     * views.
     */
    public void updateEmptyView(int page) {
        if (recyclerViews != null) {
            if (recyclerViews.get(page).getAdapter() != null)
                if (recyclerViews.get(page).getAdapter().getItemCount() == 0)
                    emptyViews.get(page).setVisibility(View.VISIBLE);
                else
                    emptyViews.get(page).setVisibility(View.GONE);
            else
                emptyViews.get(page).setVisibility(View.VISIBLE);
        } else
            refreshEmptyViews();
    }

    private void restoreScroll(RecyclerView recyclerView, int position, int offset) {
        try {
            // The cast assumes a linear layout manager; any exception is printed and the scroll is
            // skipped.
            if (recyclerView != null && recyclerView.getLayoutManager() != null)
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When loading starts and the page has no progress bar, the central bar is shown. If the page
     * is already refreshing from a pull gesture, that spinner is kept and the page bar stays
     * hidden; otherwise the page bar is shown. Stopping hides all three for that page.
     */
    public void setPageLoading(boolean isLoading, int page) {
        if (isLoading) {
            hideEmptyViews();
            if(progressBars==null || progressBars.size() <= page)
                progressBar.setVisibility(View.VISIBLE);
            else if(refreshLayouts!=null && refreshLayouts.size() > page)
                if (!refreshLayouts.get(page).isRefreshing())
                    progressBars.get(page).setVisibility(View.VISIBLE);
                else
                    refreshLayouts.get(page).setRefreshing(true);
        } else {
            progressBar.setVisibility(View.GONE);
            if(refreshLayouts!=null && refreshLayouts.size() > page)
                refreshLayouts.get(page).setRefreshing(false);
            if (progressBars != null && progressBars.size() > page)
                progressBars.get(page).setVisibility(View.GONE);
        }
    }

    public void renamePage(RecyclerView rv, String title){
        // The title is replaced at the index of the matching list. If no page matches, the titles
        // are unchanged but the adapter is still notified.
        for (int i = 0; i < recyclerViews.size(); i++) {
            if (recyclerViews.get(i) == rv) {
                pageTitles.remove(i);
                pageTitles.add(i, title);
                break;
            }
        }
        viewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Serves the prebuilt page containers instead of creating views. The count comes from
     * refreshLayouts, and positions index straight into pageContainers and pageTitles.
     */
    class TabPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the container, so it can be added back by instantiateItem later.
            container.removeView((ViewGroup) object);
        }

        @Override
        public int getCount() {
            return refreshLayouts != null ? refreshLayouts.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(pageTitles != null)
                return pageTitles.get(position);
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (pageContainers != null) {
                ViewGroup v = pageContainers.get(position);
                container.addView(v);
                return v;
            }
            return null;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
