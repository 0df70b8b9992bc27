/*
 * Builds the app settings screen from two button blocks: one with notification options and one
 * with an about button. On API 26 and above, notification settings open the system screen for the
 * app's notification channel; on older versions they open an in-app screen.
 */
package com.vk.admin.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.AboutActivity;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.services.MyFirebaseMessagingService;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.InselLayoutBlock;
import com.vk.admin.views.ListItemButton;

public class SettingsFragment extends BaseFragment
{
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onLoadingChanged(boolean loading)
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_linear_layout, container, false);

        v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));

        CommonUtils.applyToolbarStyleToView(v, this);

        // The toolbar is handed to the activity before its title is set.
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setToolbar(toolbar);
        toolbar.setTitle(R.string.action_settings);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);

        // The first block is titled and compact, with dividers between its buttons.
        InselLayoutBlock block = new InselLayoutBlock(getActivity());
        block.setTitle(getString(R.string.notifications));

        block.showDividers();
        block.compactLayout();

        layout.addView(block);

        // Passing 0 as the icon together with hideIcon gives a text-only row; it opens fragment
        // 114 in WrapperActivity.
        ListItemButton button = new ListItemButton(getActivity(), getString(R.string.communities_notifications), null, 0);
        button.makeCompact();
        button.hideIcon();

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getActivity(), WrapperActivity.class);
                i.putExtra("fragment_id", 114);

                startActivity(i);
            }
        });

        block.addView(button);

        button = new ListItemButton(getActivity(), getString(R.string.notification_settings), null, 0);
        button.makeCompact();
        button.hideIcon();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // API 26 added notification channels, so from then on the system's per-channel
                // settings screen is used.
                if (Build.VERSION.SDK_INT >= 26)
                {
                    NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // When no NotificationManager is returned, the tap does nothing.
                    if (manager != null)
                    {
                        // The channel is created before the system screen for
                        // "vk_admin_notifications" is opened for this package.
                        MyFirebaseMessagingService.createNotificationChannel(App.getInstance());
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "vk_admin_notifications");
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        startActivity(intent);
                    }
                }
                else
                {
                    // Older versions without channels use the in-app screen, fragment 113.
                    Intent i = new Intent(getActivity(), WrapperActivity.class);
                    i.putExtra("fragment_id", 113);

                    startActivity(i);
                }
            }
        });

        block.addView(button);

        // The second block has no title and holds only the about button.
        block = new InselLayoutBlock(getActivity());
        block.setTitleVisible(false);
        block.compactLayout();

        layout.addView(block);

        // An icon resource is passed but hidden right after; the row shows only its title, in the
        // link colour.
        button = new ListItemButton(getActivity(), getString(R.string.about_app), null, R.drawable.ic_info_outline_black_24dp1);
        button.makeCompact();
        button.hideIcon();

        button.setTitleColor(ContextCompat.getColor(getActivity(), R.color.color_links_icons));

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });

        block.addView(button);

        return v;
    }

    @Override
    public boolean onCloseRequested()
    {
        return true;
    }
}
