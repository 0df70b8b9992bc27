/*
 * Builds a notification settings screen: a toolbar, then one InselLayoutBlock with its title
 * hidden that holds a NotificationSettingsView created with "default". The view launches
 * activities through the ActivityStarter it is given, which starts them from this fragment, so
 * their results arrive in this fragment's onActivityResult and are handed back to the view. A
 * launch that throws shows a short toast instead.
 */
package com.vk.admin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.InselLayoutBlock;
import com.vk.admin.views.NotificationSettingsView;

public class NotificationSettingsFragment extends BaseFragment
{
	NotificationSettingsView settingsView;

	@Override
	public void onLoadingChanged(boolean loading)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_linear_layout, container, false);
		root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
		CommonUtils.applyToolbarStyleToView(root, this);
		toolbar = (Toolbar) root.findViewById(R.id.toolbar);
		((BaseActivity) getActivity()).setToolbar(toolbar);
		toolbar.setTitle(R.string.notification_settings);
		LinearLayout l = (LinearLayout) root.findViewById(R.id.layout);
		InselLayoutBlock block = new InselLayoutBlock(getActivity());
		block.setTitleVisible(false);
		l.addView(block);
		settingsView = new NotificationSettingsView(getActivity(), "default", new NotificationSettingsView.ActivityStarter()
		{
			@Override
			public void startForResult(Intent intent, int requestCode)
			{
				try
				{
					// The qualified this makes the fragment, not the anonymous starter, launch the
					// activity, so the result is routed back to this fragment.
					NotificationSettingsFragment.this.startActivityForResult(intent, requestCode);
				}
				catch (Exception e)
				{
					// Any exception from the launch, not only a missing activity, ends here with
					// the same activity-not-found message.
					Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
				}
			}
		});
		block.addView(settingsView);
		return root;
	}

	@Override
	public boolean onCloseRequested()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// settingsView is null until onCreateView has run; results arriving before that are
		// dropped.
		if (settingsView != null)
			settingsView.handleActivityResult(requestCode, resultCode, data);
	}
}
