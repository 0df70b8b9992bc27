/*
 * Builds a community's management menu from button blocks, choosing which blocks and buttons
 * appear from the admin level. The group id and the level come from the arguments or from
 * AccountManager's current group. Most buttons open WrapperActivity with a "fragment_id" and the
 * group id. The push events button also sends a local broadcast and then opens the notification
 * server settings.
 */
package com.vk.admin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.UpdatesServerFCMSettingsActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.InselLayoutBlock;
import com.vk.admin.views.ListItemButton;

public class GroupManageFragment extends BaseFragment
{
    private long groupId;
    private int adminLevel;

    @Override
    public void onLoadingChanged(boolean loading)
    {

    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // The online indicator is set again each time the fragment becomes visible.
        if (!hidden)
            CommonUtils.setOnlineIndicator(toolbar, groupId);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_linear_layout, container, false);

        // Without an activity the bare inflated view is returned, before any toolbar or button is
        // set up.
        if (getActivity() == null)
            return v;

        v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));

        CommonUtils.applyToolbarStyleToView(v, this);

        ((BaseActivity) getActivity()).setToolbar((Toolbar) v.findViewById(R.id.toolbar));

        if (getArguments() != null)
        {
            adminLevel = getArguments().getInt("admin_level");

            // Only when an "id" argument is present is the passed "admin_level" kept. Otherwise
            // both the id and the level come from the current group, which overrides any
            // "admin_level" argument.
            if (getArguments().containsKey("id"))
            {
                groupId = getArguments().getLong("id");
            }
            else
            {
                groupId = AccountManager.getCurrentGroupId();
                adminLevel = AccountManager.getCurrentGroup().getAdminLevel();
            }
        } else {
            groupId = AccountManager.getCurrentGroupId();
            adminLevel = AccountManager.getCurrentGroup().getAdminLevel();
        }

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        CommonUtils.createToolbarView(getActivity(), toolbar, getString(R.string.management));

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
        // 72dp of bottom padding keeps space below the last block.
        layout.setPadding(0, 0, 0, CommonUtils.dpToPx(72));

        // Level 3 or higher adds the block with information, services and links; the links button
        // opens fragment 51.
        if (adminLevel >= 3) {
            InselLayoutBlock block = new InselLayoutBlock(getActivity());
            block.setTitleVisible(false);

            ListItemButton button = new ListItemButton(getActivity(), getString(R.string.information), null, R.drawable.ic_info_filled_black_24dp);
            button.makeCompact();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), WrapperActivity.class);
                    i.putExtra("fragment_id", 53);
                    i.putExtra("group_id", groupId);

                    startActivity(i);
                }
            });

            block.addView(button);

            button = new ListItemButton(getActivity(), getString(R.string.services), null, R.drawable.ic_params_black_new_24dp);
            button.makeCompact();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), WrapperActivity.class);
                    i.putExtra("fragment_id", 52);
                    i.putExtra("group_id", groupId);

                    startActivity(i);
                }
            });

            block.addView(button);

            button = new ListItemButton(getActivity(), getString(R.string.links), null, R.drawable.ic_insert_link_black_24dp);
            button.makeCompact();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), WrapperActivity.class);
                    i.putExtra("fragment_id", 51);
                    i.putExtra("group_id", groupId);

                    startActivity(i);
                }
            });

            block.addView(button);

            layout.addView(block);
        }

        // Members and the black list appear at every level; only the managers button between them
        // depends on the level.
        InselLayoutBlock block = new InselLayoutBlock(getActivity());
        block.setTitleVisible(false);

        ListItemButton button = new ListItemButton(getActivity(), getString(R.string.members), null, R.drawable.ic_group_black_24dp);
        button.makeCompact();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), WrapperActivity.class);
                i.putExtra("fragment_id", 4);
                i.putExtra("group_id", groupId);

                startActivity(i);
            }
        });

        block.addView(button);

        if (adminLevel >= 3) {
            button = new ListItemButton(getActivity(), getString(R.string.managers), null, R.drawable.ic_person_black_24dp);
            button.makeCompact();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), WrapperActivity.class);
                    // Managers opens the same fragment 4 as members, with "admin_page" set to
                    // true.
                    i.putExtra("fragment_id", 4);
                    i.putExtra("group_id", groupId);
                    i.putExtra("admin_page", true);

                    startActivity(i);
                }
            });

            block.addView(button);
        }

        button = new ListItemButton(getActivity(), getString(R.string.black_list), null, R.drawable.ic_block_black_24dp);
        button.makeCompact();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), WrapperActivity.class);
                i.putExtra("fragment_id", 50);
                i.putExtra("group_id", groupId);

                startActivity(i);
            }
        });

        block.addView(button);

        layout.addView(block);

        // Level 2 or higher adds push events. Example: level 2 shows members, black list and push
        // events; level 1 shows only members and the black list.
        if (adminLevel > 1) {
            block = new InselLayoutBlock(getActivity());
            block.setTitleVisible(false);

            button = new ListItemButton(getActivity(), getString(R.string.push_events), null, R.drawable.ic_notifications_black_24dp);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The local broadcast carrying the group id is sent before the settings screen
                    // is started.
                    Intent intent = new Intent("com.vk.admin.broadcast.notifications");
                    intent.putExtra("group_id", groupId);

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    Intent i = new Intent(getActivity(), UpdatesServerFCMSettingsActivity.class);
                    i.putExtra("group_id", groupId);

                    startActivity(i);
                }
            });
            button.makeCompact();

            block.addView(button);

            layout.addView(block);
        }

        // Sets the online indicator once when the view is first built.
        CommonUtils.setOnlineIndicator(toolbar, groupId);

        return v;
    }

    @Override
    public boolean onCloseRequested()
    {
        return true;
    }
}
