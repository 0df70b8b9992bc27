/*
 * Watches the city dialog's text field and turns typing into city searches for one fixed country,
 * at most one request per 600 ms. The text goes into the owner's shared cityQuery and the throttle
 * time into the owner's lastQueryTime. Each request is answered by a new CitySearchCallback that
 * refills listView.
 */
package com.vk.admin.views.searchparams;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;

class CitySearchWatcher implements TextWatcher {

    final SearchParametersView owner;
    final int countryId;
    final ListView listView;
    // Posted for a throttled change: searches the latest text, letting the throttle pass.
    final Runnable searchLatest = new Runnable() {
        @Override
        public void run() {
            // Zeroing the shared time makes the check in onTextChanged pass, since any current
            // time minus 0 exceeds 600.
            owner.lastQueryTime = 0;
            onTextChanged(owner.cityQuery, 0, 0, 0);
        }
    };

    CitySearchWatcher(SearchParametersView owner, int countryId, ListView listView) {
        this.owner = owner;
        this.countryId = countryId;
        this.listView = listView;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        owner.cityQuery = charSequence.toString();
        long time = System.currentTimeMillis();
        // Throttle search requests while typing; a throttled change is searched once the 600 ms pass
        listView.removeCallbacks(searchLatest);
        // Example: a key at t=1000 with lastQueryTime 0 sends a request; a key at t=1300 differs
        // by 300, so searchLatest runs near t=1900 with whatever text was typed by then.
        if (time - owner.lastQueryTime > 600) {
            owner.lastQueryTime = time;
            RequestParams params = new RequestParams();
            params.put("q", owner.cityQuery);
            params.put("country_id", countryId);
            CitySearchCallback callback = new CitySearchCallback(this);
            VkApi.databaseApi().getCities(params).enqueue(callback);
        } else {
            listView.postDelayed(searchLatest, 600);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
