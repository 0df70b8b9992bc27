/*
 * People variant of the search parameter panel: it adds an age range, sex, family status, online
 * and photo checkboxes and four free-text fields to the country and city filters. loadSavedState
 * binds and tints the views before the base class state is loaded, and addParams turns the current
 * input into user search parameters.
 */
package com.vk.admin.views.searchparams;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.vk.admin.R;
import com.vk.admin.api.RequestParams;
import com.vk.admin.model.Section;
import com.vk.admin.utils.CommonUtils;

public class PeopleSearchParametersView extends SearchParametersView {
	private AppCompatSpinner sexSpinner, familySpinner;
	private AppCompatEditText ageFromInput, ageToInput, companyInput, positionInput, religionInput, interestsInput;
	private AppCompatCheckBox hasPhotoCheckbox, onlineCheckbox;
	public PeopleSearchParametersView(Context context) {
		super(context);
	}

	@Override
	public void loadSavedState() {
		inflater.inflate(R.layout.serach_parameters_people, this);
		// Inherited and own fields are all bound first, so they are set before
		// super.loadSavedState() runs at the end.
		countrySpinner = (AppCompatSpinner) findViewById(R.id.counties_spinner);
		sexSpinner = (AppCompatSpinner) findViewById(R.id.sex_spinner);
		familySpinner = (AppCompatSpinner) findViewById(R.id.family_spinner);
		cityButton = (AppCompatButton) findViewById(R.id.cities_spinner);
		ageFromInput = (AppCompatEditText) findViewById(R.id.age_from);
		ageToInput = (AppCompatEditText) findViewById(R.id.age_to);
		onlineCheckbox = (AppCompatCheckBox) findViewById(R.id.only_online);
		CommonUtils.tintCheckBox(onlineCheckbox);
		hasPhotoCheckbox = (AppCompatCheckBox) findViewById(R.id.has_photo);
		CommonUtils.tintCheckBox(hasPhotoCheckbox);
		companyInput = (AppCompatEditText) findViewById(R.id.company);
		positionInput = (AppCompatEditText) findViewById(R.id.position);
		religionInput = (AppCompatEditText) findViewById(R.id.religion);
		interestsInput = (AppCompatEditText) findViewById(R.id.interests);
		super.loadSavedState();
	}

	public PeopleSearchParametersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public PeopleSearchParametersView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void addParams(RequestParams params) {
		if (countries != null && countryPosition != 0)
			params.put("country_id", ((Section) countries.getItems().get(countryPosition)).getId());
		if (lastCityId != 0)
			params.put("city_id", lastCityId);
		// Text fields are sent as typed and only when non-empty; the ages get no number check.
		if (ageFromInput.getText().length() > 0)
			params.put("age_from", ageFromInput.getText().toString());
		if (ageToInput.getText().length() > 0)
			params.put("age_to", ageToInput.getText().toString());
		if (companyInput.getText().length() > 0)
			params.put("company", companyInput.getText().toString());
		if (positionInput.getText().length() > 0)
			params.put("position", positionInput.getText().toString());
		if (religionInput.getText().length() > 0)
			params.put("religion", religionInput.getText().toString());
		if (interestsInput.getText().length() > 0)
			params.put("interests", interestsInput.getText().toString());
		// Position 0 of each spinner means any and sends nothing. Other positions are sent as the
		// raw index, so reordering a spinner's entries changes the value sent.
		if (sexSpinner.getSelectedItemPosition() != 0)
			params.put("sex", sexSpinner.getSelectedItemPosition());
		if (familySpinner.getSelectedItemPosition() != 0)
			params.put("status", familySpinner.getSelectedItemPosition());
		// Each checkbox adds its parameter as 1 only when checked; an unchecked box sends nothing.
		if (onlineCheckbox.isChecked())
			params.put("online", 1);
		if (hasPhotoCheckbox.isChecked())
			params.put("has_photo", 1);
		// Always requests up to 500 results with photo_200 and online fields, whatever filters
		// were set.
		params.put("fields", "photo_200,online");
		params.put("count", 500);
	}
}
