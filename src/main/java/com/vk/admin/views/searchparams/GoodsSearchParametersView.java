/*
 * Goods variant of the search parameter panel: it adds minimum and maximum price fields to the
 * country and city filters and turns the current input into request parameters in addParams.
 */
package com.vk.admin.views.searchparams;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.vk.admin.R;
import com.vk.admin.api.RequestParams;
import com.vk.admin.model.Section;

public class GoodsSearchParametersView extends SearchParametersView {
	private AppCompatEditText priceFromInput, priceToInput;

	public GoodsSearchParametersView(Context context) {
		super(context);
	}

	@Override
	public void loadSavedState() {
		inflater.inflate(R.layout.serach_parameters, this);

		// The inherited view fields are set before super.loadSavedState() runs, so they are
		// already assigned when the base method starts.
		countrySpinner = (AppCompatSpinner) findViewById(R.id.counties_spinner);
		cityButton = (AppCompatButton) findViewById(R.id.cities_spinner);
		priceFromInput = (AppCompatEditText) findViewById(R.id.price_from);
		priceToInput = (AppCompatEditText) findViewById(R.id.price_to);
		super.loadSavedState();
	}

	/**
	 * An empty field means no upper bound. Text that is not a valid int, including values beyond
	 * its range, makes parseInt throw NumberFormatException.
	 */
	public int getMaxPrice() {
		if (priceToInput.getText().length() == 0) return Integer.MAX_VALUE;
		return Integer.parseInt(priceToInput.getText().toString());
	}
	/**
	 * An empty field gives 0; other text fails in the same cases as getMaxPrice.
	 */
	public int getMinPrice() {
		if (priceFromInput.getText().length() == 0) return 0;
		return Integer.parseInt(priceFromInput.getText().toString());
	}
	public GoodsSearchParametersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public GoodsSearchParametersView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void addParams(RequestParams params) {
		// Position 0 of the country list sends no country_id; any other position sends the id of
		// the Section at that index.
		if (countries != null && countryPosition != 0)
			params.put("country_id", ((Section) countries.getItems().get(countryPosition)).getId());
		if (lastCityId != 0)
			params.put("city_id", lastCityId);
		// Each price is sent only when its field is filled in.
		if (priceFromInput.getText().length() > 0)
			params.put("price_from", priceFromInput.getText().toString());
		if (priceToInput.getText().length() > 0)
			params.put("price_to", priceToInput.getText().toString());
	}
}
