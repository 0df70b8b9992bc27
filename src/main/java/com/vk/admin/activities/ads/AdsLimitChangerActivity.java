/*
 * Edits a daily or total spending limit for an ad, a campaign or a client through a dialog.
 * onCreate reads the mode, the target ids and the account from the intent, then opens
 * showEditDialog. The OK or reset button passes a number to saveLimit, which validates it, picks
 * the target and the matching update request, enqueues it and records the change with three
 * tracking libraries. Any result from the request sets the position and limit as the activity
 * result and finishes. A network or API failure reopens the dialog.
 */
package com.vk.admin.activities.ads;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.my.tracker.MyTracker;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.EventReporter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsLimitChangerActivity extends AppCompatActivity {
    EditText editText;
    long accountId;
    long adId;
    long campaignId;
    long clientId;
    /**
     * 1 edits day_limit and 2 edits all_limit; the intent defaults to 1.
     */
    int mode = 0;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_alert_dialogs);
        mode = getIntent().getIntExtra("mode", 1);
        accountId = getIntent().getLongExtra("account_id", 0);
        campaignId = getIntent().getLongExtra("campaign_id", 0);
        adId = getIntent().getLongExtra("ad_id", 0);
        // Only one of the three ids is used: saveLimit prefers a non-zero ad id, then the campaign
        // id, then the client id.
        clientId = getIntent().getLongExtra("client_id", 0);
        showEditDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonUtils.hideKeyboard(this, editText);
    }

    /**
     * Sends the same change_ad_limit event, with the ad id and the value, to each of the three
     * trackers. The ad id is sent even when a campaign or client is edited, in which case it is 0.
     */
    private void trackLimitChange(final Object value){
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("ad_id", adId);
        eventValues.put("value", value);
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),"change_ad_limit", eventValues);

        AdjustEvent adjustEvent = new AdjustEvent("k3oasm");
        adjustEvent.addCallbackParameter("ad_id", String.valueOf(adId));
        adjustEvent.addCallbackParameter("value", String.valueOf(value));
        Adjust.trackEvent(adjustEvent);

        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("ad_id", String.valueOf(adId));
        eventParams.put("value", String.valueOf(value));
        MyTracker.trackEvent("change_ad_limit", eventParams);
    }

    private void saveLimit(final long limit) {
        // A limit that fails isLimitValid reopens the dialog without any request.
        if (!isLimitValid(limit)) {
            showEditDialog();
            return;
        }

        RequestParams params = new RequestParams();

        JSONArray arr = new JSONArray();

        JSONObject editAdJson = new JSONObject();

        try {
            // The key chosen here and the request chosen below follow the same order, so the
            // payload field matches the endpoint. For example, adId 0 and campaignId 7 send
            // campaign_id 7 to updateCampaigns.
            if (adId != 0) {
                editAdJson.put("ad_id", adId);
            } else if (campaignId != 0) {
                editAdJson.put("campaign_id", campaignId);
            } else if (clientId != 0){
                editAdJson.put("client_id", clientId);
            }

            if (mode == 1) {
                editAdJson.put("day_limit", limit);
            } else if (mode == 2) {
                editAdJson.put("all_limit", limit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arr.put(editAdJson);
        params.put("data", arr.toString());
        params.put("account_id", accountId);

        ApiRequest req = null;

        // With all three ids zero no request is built, and only the tracking call at the end runs.
        if (adId != 0) {
            req = VkApi.adsApi().updateAds(params);
        } else if (campaignId != 0) {
            req = VkApi.adsApi().updateCampaigns(params);
        } else if (clientId != 0){
            req = VkApi.adsApi().updateClients(params);
        }

        if (req != null) {
            req.enqueue(new ApiCallback2() {
                @Override
                public void onResult(ApiResponse json) {
                    // Any result, whatever its content, is treated as success.
                    progressDialog.cancel();
                    Intent intent = new Intent();
                    intent.putExtra("position", getIntent().getIntExtra("position", 0));
                    intent.putExtra("limit", limit);
                    setResult(-1, intent);
                    // The campaign edit event is reported whenever no ad id was given, and that
                    // includes client edits.
                    if (adId == 0) {
                        EventReporter reporter = new EventReporter("ads_action");
                        reporter.withKey3("action", "edit_limit_campaign");
                        reporter.send();
                    }
                    finish();
                }

                @Override
                public void onStart() {
                    progressDialog = new ProgressDialog(AdsLimitChangerActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.show();
                }

                @Override
                public void onNetworkFailure(CaptchaDialog dialog) {
                    progressDialog.cancel();
                    showEditDialog();
                }

                @Override
                public void onApiFailure(ApiError error) {
                    progressDialog.cancel();
                    showEditDialog();
                }
            });
        }
        // Tracking runs right after the request is enqueued, before its outcome is known.
        trackLimitChange(limit);
    }

    /**
     * Set by the OK and reset buttons so that the dismiss listener finishes the activity only for
     * other dismissals. It is then cleared for the next dialog.
     */
    private boolean positiveClicked = false;

    private void showEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View rootView = inflater.inflate(R.layout.ads_limit_changer_activity, null);
        editText = (EditText) rootView.findViewById(R.id.edit_text);
        builder.setView(rootView);
        String dialogTitle = null;
        if (mode == 1) {
            dialogTitle = getString(R.string.ads_campaign_day_limit);
        } else if (mode == 2) {
            dialogTitle = getString(R.string.ads_campaign_total_limit);
        }
        builder.setTitle(dialogTitle);
        editText.setHint(dialogTitle);
        // The initial limit is read from the intent each time, so a reopened dialog shows the old
        // limit rather than the rejected input.
        long init = getIntent().getLongExtra("init_limit", 0);
        if (init > 0) {
            String valueString = String.valueOf(init);
            editText.setText(valueString);
            editText.setSelection(valueString.length());
        }
        // Reset sends 0, which isLimitValid always accepts.
        builder.setNeutralButton(R.string.ads_reset_limit, (dialog, which) -> {
            positiveClicked = true;
            CommonUtils.hideKeyboard(this, editText);
            saveLimit(0);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            CommonUtils.hideKeyboard(this, editText);
            finish();
        });
        builder.setPositiveButton("OK", (dialog, id) -> {
            positiveClicked = true;
            CommonUtils.hideKeyboard(this, editText);
            Editable text = editText.getText();
            int len = text.length();
            if (len > 0) {
                // Non-numeric or overflowing input shows the dialog again.
                try {
                    saveLimit(Long.parseLong(text.toString()));
                } catch (NumberFormatException e) {
                    showEditDialog();
                }
            } else {
                finish();
            }
        });
        builder.setOnDismissListener(dialog -> {
            CommonUtils.hideKeyboard(this, editText);
            if (!positiveClicked) finish();
            positiveClicked = false;
        });
        builder.show();
    }

    /**
     * Allows 0 and any value from 100 up. Values from 1 to 99 and any negative value show a toast
     * and return false; for example, 50 and -5 fail while 0 and 100 pass.
     */
    private boolean isLimitValid(long limit){
        if (limit < 100 && limit != 0){
            Toast.makeText(this, R.string.ads_limit_less_hund_error, Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }
}
