/*
 * Base screen for a single list: a swipe-to-refresh RecyclerView with a progress bar, empty
 * layout, search view and floating button, which subclasses fill in setupContent. onCreateView
 * binds the views and installs a vertical layout manager before setupContent runs. After that it
 * attaches a floating-button controller to the list and makes room for the activity's bottom
 * panel. A toolbar tap or onScreenShown scrolls the list back to the top.
 */
package com.vk.admin.fragments.base;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.cache.AppStorage;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.FabBottomBarController;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.SearchView;

public abstract  class WallFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected RecyclerView recyclerView;
    protected ViewGroup emptyStateLayout;
    protected ViewGroup mainContainer;
    protected SearchView searchView;
    protected ProgressBar progressBar;
    protected SwipeRefreshLayout refreshLayout;
    protected FloatingActionButton fab;
    protected FabBottomBarController scrollHelper;

    @Override
    public boolean onCloseRequested() {
        // Always allows the screen to close.
        return true;
    }

    protected abstract void setupContent(View controlledView, LayoutInflater inflater, Bundle savedInstanceState);

    @Override
    public void onScreenShown() {
        try {
            // Only a linear layout manager is scrolled; any failure is logged.
            if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
        } catch (Exception x) {
            AdminLog.logError("Cannot scroll recycler to top");
        }
    }
    
    protected void initScrollHelper() {
        // The previous controller is released first, so only one controller stays attached to the
        // button and list when this is called again.
        if (scrollHelper != null) {
            scrollHelper.release();
            scrollHelper = null;
        }
        scrollHelper = new FabBottomBarController((BaseActivity) getActivity(), fab, recyclerView);
        scrollHelper.attach();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets subclasses add options menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View controlledView = inflater.inflate(R.layout.fragment_wall, container, false);
        progressBar = (ProgressBar) controlledView.findViewById(R.id.progress_bar);
        CommonUtils.tintProgressBar(progressBar);
        emptyStateLayout = (ViewGroup) controlledView.findViewById(R.id.empty_state_layout);
        recyclerView = (RecyclerView) controlledView.findViewById(R.id.recyclerView);
        mainContainer = (ViewGroup) controlledView.findViewById(R.id.main_container);
        fab = (FloatingActionButton) controlledView.findViewById(R.id.fab);
        searchView = (SearchView)controlledView.findViewById(R.id.search_view);
        refreshLayout = (SwipeRefreshLayout) controlledView.findViewById(R.id.refresh_layout);
        // The layout manager is set before setupContent, so subclasses can attach an adapter
        // straight away.
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        refreshLayout.setColorSchemeResources(AppStorage.primaryColors);
        CommonUtils.tintFab(fab);
        CommonUtils.applyToolbarStyleToView(controlledView, this);
        toolbar = (Toolbar) controlledView.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setToolbar((Toolbar) controlledView.findViewById(R.id.toolbar));

        setupContent(controlledView, inflater, savedInstanceState);

        controlledView.findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScreenShown();
            }
        });
        // Created after setupContent, so the controller uses whatever list and button the subclass
        // left in place.
        initScrollHelper();
        // Leave room for the bottom panel under the floating button
        if (((BaseActivity) getActivity()).getBottomPanel().updateVisibility()) {
            View fabLayout = controlledView.findViewById(R.id.fab_layout);
            // The 48dp is added on top of the padding already in the layout.
            fabLayout.setPadding(fabLayout.getPaddingLeft(), fabLayout.getPaddingTop(),
                    fabLayout.getPaddingRight(), fabLayout.getPaddingBottom() + CommonUtils.dpToPx(48));
        }
        return controlledView;
    }

}
