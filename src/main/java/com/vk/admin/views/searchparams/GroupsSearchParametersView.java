/*
 * Groups variant of the search parameter panel: besides country and city it offers a community
 * type, a sort order and two checkboxes, of which only the one that fits the chosen type is shown.
 * addParams turns the current selections into request parameters for a group search.
 */
package com.vk.admin.views.searchparams;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.vk.admin.R;
import com.vk.admin.api.RequestParams;
import com.vk.admin.model.Section;
import com.vk.admin.utils.CommonUtils;

public class GroupsSearchParametersView extends SearchParametersView {
	AppCompatSpinner typeSpinner, sortSpinner;
	AppCompatCheckBox futureCheckbox, marketCheckbox;
	public GroupsSearchParametersView(Context context) {
		super(context);
	}

	@Override
	public void loadSavedState() {
		inflater.inflate(R.layout.serach_parameters_groups, this);
		countrySpinner = (AppCompatSpinner) findViewById(R.id.counties_spinner);
		cityButton = (AppCompatButton) findViewById(R.id.cities_spinner);
		typeSpinner = (AppCompatSpinner) findViewById(R.id.type_spinner);
		futureCheckbox = (AppCompatCheckBox) findViewById(R.id.future_checkbox);
		CommonUtils.tintCheckBox(futureCheckbox);
		marketCheckbox = (AppCompatCheckBox) findViewById(R.id.market_checkbox);
		CommonUtils.tintCheckBox(marketCheckbox);
		sortSpinner = (AppCompatSpinner) findViewById(R.id.sort_spinner);
		// The listener swaps the two checkboxes whenever the type changes; changing visibility
		// does not uncheck a box.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position 3 is "event": only events can be filtered by future date
				if (position == 3) {
					futureCheckbox.setVisibility(VISIBLE);
					marketCheckbox.setVisibility(GONE);
				} else {
					marketCheckbox.setVisibility(VISIBLE);
					futureCheckbox.setVisibility(GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		super.loadSavedState();
	}

	/**
	 * Only checks the market box; it opens no dialog.
	 */
	public void showCityDialog() {
		marketCheckbox.setChecked(true);
	}
	public GroupsSearchParametersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public GroupsSearchParametersView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void addParams(RequestParams params) {
		if (countries != null && countryPosition != 0)
			params.put("country_id", ((Section) countries.getItems().get(countryPosition)).getId());
		if (lastCityId != 0)
			params.put("city_id", lastCityId);
		// Every request asks for up to 1000 results with these photo and member count fields.
		params.put("count", 1000);
		params.put("fields", "photo_100,photo_200,members_count");
		// Spinner positions 1 to 3 map to type names; position 0 sends no type filter.
		switch(typeSpinner.getSelectedItemPosition()) {
			case 1: params.put("type", "group"); break;
			case 2: params.put("type", "page"); break;
			case 3: params.put("type", "event"); break;
		}
		// Boxes are read regardless of visibility, so a box that was checked and then hidden by a
		// type change is still sent.
		if (futureCheckbox.isChecked()) params.put("future", 1);
		if (marketCheckbox.isChecked()) params.put("market", 1);
		// The sort value is the raw spinner position, so the order of the spinner's entries
		// decides what is sent.
		params.put("sort", sortSpinner.getSelectedItemPosition());
	}
}
