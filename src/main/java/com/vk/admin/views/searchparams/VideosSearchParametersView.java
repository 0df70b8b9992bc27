/*
 * Video search panel: it inflates check boxes and spinners for HD, adult content, sort order,
 * length and external source, and turns them into video search parameters in addParams. It assigns
 * no country spinner or city button, so the base class skips their setup.
 */
package com.vk.admin.views.searchparams;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.vk.admin.R;
import com.vk.admin.api.RequestParams;
import com.vk.admin.utils.CommonUtils;

public class VideosSearchParametersView extends SearchParametersView {

    AppCompatCheckBox hdCheckBox;
    AppCompatCheckBox adultCheckBox;
    AppCompatSpinner sortSpinner;
    AppCompatSpinner lengthSpinner;
    AppCompatSpinner externalSpinner;

    public VideosSearchParametersView(Context context) {
        super(context);
    }

    public VideosSearchParametersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideosSearchParametersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs from the base constructor, so the views are found here before super; these fields have
     * no initializers, which would otherwise reset them after the constructor chain returns.
     */
    @Override
    public void loadSavedState() {
        inflater.inflate(R.layout.serach_parameters_videos, this);
        hdCheckBox = (AppCompatCheckBox) findViewById(R.id.hd_checkbox);
        CommonUtils.tintCheckBox(hdCheckBox);
        adultCheckBox = (AppCompatCheckBox) findViewById(R.id.adult_checkbox);
        CommonUtils.tintCheckBox(adultCheckBox);
        sortSpinner = (AppCompatSpinner) findViewById(R.id.sort_spinner);
        lengthSpinner = (AppCompatSpinner) findViewById(R.id.length_spinner);
        externalSpinner = (AppCompatSpinner) findViewById(R.id.external_spinner);
        // Sort defaults to the third entry, and the selected position is sent as the sort value.
        sortSpinner.setSelection(2);
        super.loadSavedState();
    }

    @Override
    public void addParams(RequestParams params) {
        params.put("count", 200);
        params.put("sort", sortSpinner.getSelectedItemPosition());
        // adult is sent as 1 only while the box is unchecked.
        if (!adultCheckBox.isChecked()) {
            params.put("adult", 1);
        }
        if (hdCheckBox.isChecked()) {
            params.put("hd", 1);
        }

        String filters = "";
        // Example: length position 2 with external position 1 gives filters short,youtube and
        // drops hd; position 0 in both adds nothing, and filters is then omitted.
        if (lengthSpinner.getSelectedItemPosition() == 1) {
            filters += "long";
        } else if (lengthSpinner.getSelectedItemPosition() == 2){
            filters += "short";
        }
        if (externalSpinner.getSelectedItemPosition() == 1) {
            if (filters.length() > 0) {
                filters += ",";
            }
            filters += "youtube";
            params.remove("hd");
        } else if (externalSpinner.getSelectedItemPosition() == 2){
            if (filters.length() > 0) {
                filters += ",";
            }
            filters += "vimeo";
            params.remove("hd");
        }
        if (filters.length() > 0) {
            params.put("filters", filters);
        }
    }
}
