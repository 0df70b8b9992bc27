/*
 * Holds an ad's quality summary parsed from an API object, unwrapping "response" first. period and
 * score are kept as given, while the two feedback levels are translated through feedbackLabel into
 * localized strings from the application resources.
 */
package com.vk.admin.ads.model;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class AdQualityStats extends Attachment {

    private String period, score, positiveFeedback, negativeFeedback;

    /**
     * Maps "low", "medium" or "high" to a resource string; any other value, including a missing
     * key, returns an empty string. Matching is case-sensitive, so "Low" also gives an empty
     * string.
     */
    private String feedbackLabel(final String score) {

        switch (score){
            case "low":
                return App.getInstance().getString(R.string.ad_low_feedback);

            case  "medium":
                return App.getInstance().getString(R.string.ad_medium_feedback);

            case "high":
                return App.getInstance().getString(R.string.ad_high_feedback);

             default:
                 return "";

        }
    }

    public String getNegativeFeedback() {
        return negativeFeedback;
    }

    public String getPeriod() {
        return period;
    }

    public String getPositiveFeedback() {
        return positiveFeedback;
    }

    public String getScore() {
        return score;
    }

    @Override
	public String getTitle() {
		return null;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		if (json != null) {
			if (json.has("response"))
				json = json.getJSONObject("response");

            period = json.optString("period");
            score = json.optString("score");
            positiveFeedback = feedbackLabel(json.optString("positive_feedback"));

            negativeFeedback = feedbackLabel(json.optString("negative_feedback"));


		}
	}

}
