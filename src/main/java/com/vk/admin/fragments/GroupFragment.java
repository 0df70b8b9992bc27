/*
 * Shows a toolbar screen telling the user there are no groups, with a button that opens
 * GroupCreatorActivity. The info view is inflated from connect_group_info, filled with the
 * no-groups text, button label and image, and added centred into main_layout. Separately, an OK
 * result with request code 333 and non-null data is passed on as the host activity's result before
 * the activity finishes.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.GroupCreatorActivity;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;

public class GroupFragment extends BaseFragment
{
	@Override
	public void onLoadingChanged(boolean loading)
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		AdminLog.logInfo("GroupFragment: onActivityResult " + requestCode);
		// All three checks must hold; a cancelled result, a result without data or any other
		// request code is only logged, and the activity stays open.
		if (requestCode == 333 && resultCode == Activity.RESULT_OK && data != null)
		{
			// Forwarding the same Intent hands its extras unchanged to whatever started the host
			// activity.
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	@Override
	public boolean onCloseRequested()
	{
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_no_groups, container, false);
		toolbar = (Toolbar) root.findViewById(R.id.toolbar);
		CommonUtils.applyToolbarStyleToView(root, this);
		toolbar.setTitle(getString(R.string.app_name));
		((BaseActivity) getActivity()).setToolbar(toolbar);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.connect_group_info, null);
		Button b = (AppCompatButton) v.findViewById(R.id.button);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Started with startActivity rather than for a result, so this click by itself
				// never delivers a result to onActivityResult.
				getActivity().startActivity(new Intent(getActivity(), GroupCreatorActivity.class));
			}
		});
		TextView t = (TextView) v.findViewById(R.id.text);
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		t.setText(R.string.no_groups);
		b.setText(R.string.create_group);
		iv.setImageResource(R.drawable.no_groups);
		((ViewGroup) root.findViewById(R.id.main_layout)).addView(v);
		// RelativeLayout params with CENTER_IN_PARENT centre the view when main_layout is a
		// RelativeLayout; being set after addView, they replace the default params the parent
		// assigned.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		v.setLayoutParams(params);
		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
