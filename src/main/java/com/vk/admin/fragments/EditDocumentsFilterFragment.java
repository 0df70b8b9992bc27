/*
 * Lets the user create or edit a named document filter made of a list of keyword strings, and
 * stores it through DocFilter. onCreateView takes the title and keyword list from the "filter"
 * argument, then lets saved instance state override them, and renders one removable row per
 * keyword. The add button opens DocumentFilterTitleActivity with request code 325, and
 * onActivityResult appends the text it returns. filterTitle and extensions are the shared state:
 * the text watcher, the delete buttons and the result handler change them, onSaveInstanceState
 * stores them, and the done menu item writes them out.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.dialogs.DocumentFilterTitleActivity;
import com.vk.admin.cache.DocFilter;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.IntentBuilder;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class EditDocumentsFilterFragment extends BaseFragment
{
	// Layout elements
	private EditText filterNameInput;
	private ImageButton addFilterButton;
	private ViewGroup extensionsContainer;

	private String filterTitle;
	/**
	 * Starts empty and is replaced in onCreateView by the loaded filter's list or the saved-state
	 * list, so listeners must read the field rather than keep an old reference.
	 */
	private ArrayList<String> extensions = new ArrayList<>();
	/**
	 * Non-null only when an existing filter was loaded from the arguments; saveFilter uses it to
	 * delete the old entry before saving.
	 */
	private DocFilter editingFilter;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled or failed pick leaves the list untouched.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode)
		{
			case 325:
				String ext = intent.getStringExtra("text");
				// Empty text adds nothing. Commas are stripped, not split on, so "pdf,doc" is
				// stored as the single keyword "pdfdoc".
				if (ext.length() > 0)
				{
					extensions.add(ext.replace(",", ""));
					refreshExtensionViews();
				}
				break;
		}
	}

	@Override
	public void onLoadingChanged(boolean loading)
	{
	}

	@Override
	public boolean onCloseRequested()
	{
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.edit_documents_filter_layout, container, false);
		((BaseActivity) getActivity()).setToolbar((Toolbar) root.findViewById(R.id.toolbar));
		CommonUtils.styleToolbarOfView(root, this);
		toolbar = (Toolbar) root.findViewById(R.id.toolbar);
		filterNameInput = (EditText) root.findViewById(R.id.name);
		filterNameInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Keeps filterTitle in step with the input, so saveFilter and onSaveInstanceState
				// see the current text without reading the view.
				filterTitle = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		TextView headerText = (TextView) root.findViewById(R.id.title);
		addFilterButton = (ImageButton) root.findViewById(R.id.button);
		extensionsContainer = (ViewGroup) root.findViewById(R.id.container);

		addFilterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The code 325 must match the case in onActivityResult, or the picked text is
				// ignored.
				new IntentBuilder(getActivity(), DocumentFilterTitleActivity.class).startForResult(325);
			}
		});

		if (getArguments() != null)
		{
			if (getArguments().containsKey("filter"))
			{
				editingFilter = DocFilter.loadFilter(getArguments().getString("filter"));
			}
			// Only reached when arguments exist; with no arguments the toolbar title is not set
			// here.
			if (editingFilter == null)
				toolbar.setTitle(R.string.new_filter);
			else
			{
				filterTitle = editingFilter.getName();
				extensions = editingFilter.getKeywords();
				toolbar.setTitle(R.string.edit_filter);
			}
		}
		// Runs after the argument load, so after recreation the saved title and keywords replace
		// the stored filter's values and unsaved edits survive.
		if (savedInstanceState != null)
		{
			filterTitle = savedInstanceState.getString("title");
			extensions = savedInstanceState.getStringArrayList("filters");
		}

		// Setting the text fires the watcher, which assigns the same value back to filterTitle.
		filterNameInput.setText(filterTitle);
		refreshExtensionViews();
		inflateToolbarMenu(R.menu.done_black);
		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.done:
				saveFilter();
				break;
		}
		return true;
	}

	private void saveFilter()
	{
		// Deleting under the old name first means a rename replaces the entry instead of leaving
		// the old one beside the new one.
		if (editingFilter != null)
			DocFilter.deleteFilter(editingFilter.getName());
		DocFilter.saveFilter(filterTitle, extensions);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	private void refreshExtensionViews()
	{
		// Rebuilds every row on each change, so the views mirror the list after adds and deletes.
		extensionsContainer.removeAllViews();
		for (final String keyword : extensions)
		{
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.doc_extendion_view, null);
			MyTextView text = (MyTextView) v.findViewById(R.id.text);
			ImageButton delete = (ImageButton) v.findViewById(R.id.button);
			View bg = v.findViewById(R.id.background);
			text.setText(keyword);
			delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// ArrayList.remove(Object) drops only the first equal string, so with
					// duplicates one click removes one copy.
					extensions.remove(keyword);
					refreshExtensionViews();
				}
			});
			bg.getBackground().setColorFilter(App.sessionState.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
			text.setTextColor(ThemeColors.getColorTextPrimary());
			delete.setColorFilter(ThemeColors.getColorTextPrimary());
			extensionsContainer.addView(v);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys match the ones read back in onCreateView.
		outState.putStringArrayList("filters", extensions);
		outState.putString("title", filterTitle);
		super.onSaveInstanceState(outState);
	}
}
