/*
 * Shows a community's links in a list whose order can be changed by dragging, and keeps that order
 * in step with the server. setupContent takes the group from ItemCache or calls loadLinks; the
 * loaded group is cached under captureScrollStates() and drawn by setupList. Dropping a dragged
 * row ends in deleteLink, which sends the new position. The row menu reaches editLink through
 * LinkItemListener, and the create and edit screens report back through onActivityResult with
 * request codes 21 and 22.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.dialogs.LinkCreatorActivity;
import com.vk.admin.activities.dialogs.LinkEditorActivity;
import com.vk.admin.adapters.AttachmentsAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.IntentBuilder;

import java.util.Collections;

public class GroupLinksFragment extends TabbedListFragment
{
    /**
     * Package-private because ConfirmDeleteListener reads it through menuClick.owner.fragment. It
     * is set from the "group_id" argument and stays 0 when the fragment has no arguments.
     */
    long groupId;
    private RecyclerView linksList;
    private FloatingActionButton fabAdd;
    /**
     * Stays null until the first load or a cache hit; loadLinks uses null to mean nothing has been
     * shown yet.
     */
    private Group group;

    @Override
    protected void loadPage(int fragmentType)
    {
        loadLinks();
    }

    // Cache key for this group's links
    public String captureScrollStates()
    {
        return "links_group_" + String.valueOf(groupId);
    }

    private void loadLinks()
    {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("fields", "links");

        VkApi.groupsApi().getById(params)
                .execute(new ApiCallback2()
                {
                    @Override
                    public void onStart()
                    {
                        // The spinner appears only on the first load. A reload after a link is
                        // created keeps the current list on screen.
                        if (group == null)
                            setLoading(true);

                        hideEmptyViews();
                    }

                    @Override
                    public void onResult(ApiResponse response)
                    {
                        String cachePath = captureScrollStates();
                        ItemList list = ItemList.fromHolder(response);
                        // Only the first item of the response is used, as the requested group.
                        group = (Group) list.getItems().get(0);

                        String deleteStatus = group.getDeactivated();

                        // A banned community shows a message and loses the add button. The method
                        // returns before the group is cached and before the list is built.
                        if (deleteStatus != null && deleteStatus.equals("banned"))
                        {
                            showErrorMessage(R.string.community_is_deactivated);

                            fabAdd.setVisibility(View.GONE);

                            return;
                        }

                        // With the group cached, setupContent can rebuild the list without a
                        // request when the fragment is created again. The entry lasts until
                        // onCloseRequested removes it.
                        ItemCache.getInstance().getItemCache().put(cachePath, group);

                        setupList();

                        setLoading(false);
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog dialog)
                    {
                        refreshEmptyViews();
                        setLoading(false);
                    }

                    @Override
                    public void onApiFailure(ApiError error)
                    {
                        refreshEmptyViews();
                        setLoading(false);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                // Code 21 comes from the add button's creator screen. The whole group is fetched
                // again, because the new link exists only on the server.
                case 21:
                    loadLinks();
                    break;
                // Code 22 comes from editLink. Only the local item changes: "text" goes to the
                // description when "only_desc" is true, otherwise to the title. A missing
                // "position" extra falls back to row 0.
                case 22:
                    if (linksList.getAdapter() == null)
                        break;

                    boolean onlyDesc = data.getBooleanExtra("only_desc", false);

                    int pos = data.getIntExtra("position", 0);
                    LinkAttachment item = (LinkAttachment) ((AttachmentsAdapter) linksList.getAdapter()).getItem(pos);

                    if (item == null)
                        break;

                    String text = data.getStringExtra("text");

                    if (onlyDesc)
                        item.setDescription(text);
                    else
                        item.setTitle(text);

                    linksList.getAdapter().notifyDataSetChanged();

                    break;
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean visible)
    {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.search:
                searchView.show();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Both checks are needed because the list and its adapter exist only after setupList has
        // run. A restarted fragment then redraws its rows.
        if (linksList != null)
            if (linksList.getAdapter() != null)
                linksList.getAdapter().notifyDataSetChanged();
    }

    // Places the link after the item now preceding it, or first when it is at the top
    private void deleteLink(LinkAttachment item, int pos)
    {
        if (linksList != null)
            if (linksList.getAdapter() != null)
            {
                // Example: a link dropped at index 2 gets afterId equal to the id of the item now
                // at index 1, because onMove has already reordered the adapter's list. Dropped at
                // index 0, afterId stays 0 and "after" is left out.
                long afterId = 0;

                if (pos > 0)
                    afterId = ((LinkAttachment) ((AttachmentsAdapter) linksList.getAdapter()).getItem(pos - 1)).getItemId();

                RequestParams params = new RequestParams();
                params.put("group_id", groupId);
                params.put("link_id", item.getItemId());

                if (afterId != 0)
                    params.put("after", afterId);

                // Sent without a callback. The adapter already shows the new order.
                VkApi.groupsApi().reorderLink(params)
                        .send();
            }
    }

    @Override
    public boolean onCloseRequested()
    {
        ItemCache.getInstance().getItemCache().remove(captureScrollStates());

        return true;
    }

    private void setupList()
    {
        // Cleared first so that a reload after code 21 does not add a second "all" page.
        clearPages();

        linksList = addPage("all");
        linksList.setLayoutManager(new LinearLayoutManager(getActivity()));

        AttachmentsAdapter adapter = new AttachmentsAdapter(getActivity(), group.getLinks().getItems());
        linksList.setAdapter(adapter);

        adapter.setOverflowVisible(true);

        adapter.setListener(new LinkItemListener(this, adapter));

        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback()
        {
            // dragFrom keeps the first position of a gesture and dragTo the latest target; -1
            // means no drag is under way.
            int dragFrom = -1, dragTo = -1;
            Attachment dragged;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                // Only drag directions are set and no swipe flags, so onSwiped has nothing to
                // handle.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                        ItemTouchHelper.UP
                                | ItemTouchHelper.DOWN
                                | ItemTouchHelper.START
                                | ItemTouchHelper.END);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
            {
                // Pull-to-refresh is turned off while a row is being dragged.
                setRefreshEnabled(false);

                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();

                if (dragFrom == -1)
                    dragFrom = fromPos;

                dragTo = toPos;

                // Each call moves the item one step. Example: moves arriving as (0,1) then (1,2)
                // leave dragFrom at 0 and dragTo at 2, and the item ends at index 2.
                dragged = (Attachment) adapter.getItems().get(fromPos);
                Collections.swap(adapter.getItems(), fromPos, toPos);
                adapter.notifyItemMoved(fromPos, toPos);

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
            {

            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                super.clearView(recyclerView, viewHolder);

                // A row dropped back where it started sends nothing. Both cases reset the fields
                // so the next gesture starts fresh.
                if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo)
                    applyMove(dragTo);

                dragFrom = -1;
                dragTo = -1;
                dragged = null;
            }

            private void applyMove(int dragTo)
            {
                // dragTo is the dragged item's final index in the adapter's list, and deleteLink
                // reads its new neighbour from there.
                deleteLink((LinkAttachment) dragged, dragTo);
            }
        });
        touchHelper.attachToRecyclerView(linksList);

        refreshPages();
        updateEmptyViews();

        // The hint is shown only when there are at least two links, since a single link cannot be
        // reordered.
        if (group.getLinks().getItems().size() >= 2)
            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.tap_hold_to_rearrange), Toast.LENGTH_SHORT)
                    .show();
    }

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            groupId = getArguments().getLong("group_id");

            String path = captureScrollStates();

            // On a cache hit the list is built without any network request.
            if (ItemCache.getInstance().getItemCache().containsKey(path))
            {
                group = (Group) ItemCache.getInstance().getItemCache().get(path);

                setupList();
            }
            else
            {
                loadLinks();
            }
        }

        toolbar.setTitle(getString(R.string.links));

        ViewGroup l = (ViewGroup) view.findViewById(R.id.main_layout);
        View mFabView = LayoutInflater.from(getActivity()).inflate(R.layout.fab_without_subfabs, l, false);
        l.addView(mFabView);

        fabAdd = (FloatingActionButton) mFabView.findViewById(R.id.fab);
        fabAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                IntentBuilder builder = new IntentBuilder(getActivity(), LinkCreatorActivity.class);
                builder.putExtra("group_id", groupId);

                // Request code 21 is matched in onActivityResult, which then reloads the links.
                builder.startForResult(21);
            }
        });

        // The button is tinted with the accent colour from the session state.
        fabAdd.setBackgroundTintList(ColorStateList.valueOf(com.vk.admin.App.sessionState.getAccentColor()));

        fabAdd.setVisibility(View.VISIBLE);

        ((BaseActivity) getActivity()).setSearchView(searchView);
    }

    public void editLink(LinkAttachment link, int position)
    {
        // A null link is ignored. The position travels with the intent so that the code 22 result
        // can find the row again.
        if (link != null)
        {
            IntentBuilder builder = new IntentBuilder(getActivity(), LinkEditorActivity.class);
            builder.putExtra("link", link);

            builder.putExtra("position", position);
            builder.putExtra("group_id", groupId);

            builder.startForResult(22);
        }
    }
}
