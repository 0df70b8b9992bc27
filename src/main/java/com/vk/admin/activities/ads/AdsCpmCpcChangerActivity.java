/*
 * Lets the user change the bid price of one ad through a dialog, with the activity's own layout
 * only as a backdrop. onCreate reads the account, the campaign and an AdDetails from the intent
 * and picks the bid kind from the ad's cost type; showEditDialog then asks for a number and OK
 * hands it to saveCost. saveCost range-checks the number, builds the ads update payload and
 * enqueues it. The callback either returns the position, value and mode to the caller and
 * finishes, or shows a toast and often reopens the dialog. The mode field and the positiveClicked
 * flag are shared by the dialog listeners and the request callback.
 */
package com.vk.admin.activities.ads;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.ads.model.AdDetails;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.EventReporter;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsCpmCpcChangerActivity extends AppCompatActivity {
    EditText editText;
    long accountId;
    long campaignId;
    /**
     * Bid kind: 1 edits the CPM value and 2 the CPC value. It stays 0 for any other cost type, in
     * which case the dialog has no title, the CPC price is prefilled and the update carries
     * neither price field.
     */
    int mode = 0;
    AdDetails ad;
    /**
     * Created in the request's onStart and cancelled in each callback, so it is only non-null once
     * a request has started.
     */
    ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Set by the OK button before the dialog dismisses, so the dismiss listener can tell OK apart
     * from cancel, back or a tap outside; only those other dismissals finish the activity.
     */
    private boolean positiveClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_alert_dialogs);
        accountId = getIntent().getLongExtra("account_id", 0);
        campaignId = getIntent().getLongExtra("campaign_id", 0);
        // The ad extra is required: its cost type and current prices are read below and in
        // showEditDialog, and its id goes into the update.
        ad = (AdDetails) getIntent().getParcelableExtra("ad");

        /*BillingType*/
        if (ad.getCostType() == 0) {
            // Cost type 0 maps to mode 2 (CPC) and cost type 1 to mode 1 (CPM); the numbers are
            // swapped between the two schemes.
            mode = 2; /*CPC*/
        } else if (ad.getCostType() == 1) {
            mode = 1; /*CPM*/
        }

        ad.getFormat();
        showEditDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // editText is only assigned once showEditDialog has run, hence the null check.
        if (editText != null) {
            CommonUtils.hideKeyboard(this, editText);
        }
    }


    /**
     * Builds a fresh dialog on every call. It runs again after an out-of-range value, an ads error
     * 603 or a failed request, and each call replaces editText with the new dialog's field.
     */
    private void showEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View rootView = inflater.inflate(R.layout.ads_cpmcpc_changer_activity, null);
        editText = (EditText) rootView.findViewById(R.id.edit_text);
        builder.setView(rootView);
        String dialogTitle = null;
        TextView recommended = (TextView) rootView.findViewById(R.id.recommended);

        if (mode == 1) {
            dialogTitle = getString(R.string.ads_set_cpm_title);
        } else if (mode == 2) {
            dialogTitle = getString(R.string.ads_set_cpc);
        }

        builder.setTitle(dialogTitle);
        editText.setHint(dialogTitle);

        // Prefills the stored price: a CPC of 2.5 shows "2.5" with the cursor after it, while 0 or
        // a negative price leaves the field empty with only the hint.
        float init = 0;
        if (mode == 1) {
            init = ad.getCpm();
        } else {
            init = ad.getCpc();
        }
        if (init > 0) {
            String valueString = String.valueOf(init);
            editText.setText(valueString);
            editText.setSelection(valueString.length());
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CommonUtils.hideKeyboard(AdsCpmCpcChangerActivity.this, editText);
                finish();
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                positiveClicked = true;
                CommonUtils.hideKeyboard(AdsCpmCpcChangerActivity.this, editText);
                Editable text = editText.getText();

                try {
                    // Empty text throws in parseFloat, so it lands in the catch and finishes like
                    // any other unparsable input; a parsed value goes to saveCost, which does its
                    // own range check.
                    float value = Float.parseFloat(text.toString());
                    int len = text.length();
                    if (len > 0) {
                        saveCost(value);
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommonUtils.hideKeyboard(AdsCpmCpcChangerActivity.this, editText);
                if (!positiveClicked) finish();
                // Reset on dismiss, so the next dialog's own dismiss starts from a cleared flag.
                positiveClicked = false;
            }
        });
        builder.show();
    }

    private void saveCost(final float cost) {
        // Accepts 0.5 to 1000 inclusive. For example, 0.4 or 1500 shows a toast and reopens the
        // dialog without any request.
        if (cost > 1000 || cost < 0.5) {
            Toast.makeText(App.getInstance(), R.string.ads_invalid_cost_error, Toast.LENGTH_SHORT).show();
            showEditDialog();
            return;
        }

        RequestParams params = new RequestParams();

        JSONArray arr = new JSONArray();

        JSONObject editAdJson = new JSONObject();

        try {
            editAdJson.put("campaign_id", campaignId);
            if (ad != null) {
                editAdJson.put("ad_id", ad.getId());
            }

            // Formats with at most two decimals and no trailing zeros, so 3.0 is sent as "3" and
            // 2.5 as "2.5". The value goes into the JSON as a string.
            DecimalFormat df = new DecimalFormat("###0.##");
            if (mode == 1) {
                editAdJson.put("cpm", df.format(cost));
            } else if (mode == 2) {
                editAdJson.put("cpc", df.format(cost));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload is a JSON array holding one object for this ad. It is sent as the data
        // parameter together with account_id.
        arr.put(editAdJson);
        params.put("data", arr.toString());
        params.put("account_id", accountId);

        VkApi.adsApi().updateAds(params).enqueue(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse json) {
                progressDialog.cancel();
                // Takes the first element of the response array as the per-ad result. A null or
                // empty array skips every check below and counts as success.
                JSONArray response = json.json.optJSONArray("response");
                if (response != null && response.length() > 0) {
                    JSONObject error = response.optJSONObject(0);
                    if (error.has("error_code")) {
                        int code = error.optInt("error_code", 0);
                        String desc = error.optString("error_desc", "");
                        if (code == 603) {
                            String mask = null;
                            int sub = 0;
                            // For error 603 whose description contains "Some ads error", the text
                            // after "min value is" or "max value is" (12 characters each) is cut
                            // out and formatted into a localized message naming CPM or CPC. For
                            // example, "... min value is 3" yields " 3", leading space included.
                            // The dialog then reopens for another try.
                            if (desc.contains("Some ads error")) {

                                if (desc.contains("min value is")) {
                                    mask = App.getInstance().getString(R.string.ads_min_value_is);
                                    sub = desc.indexOf("min value is") + 12;
                                } else if (desc.contains("max value is")) {
                                    mask = App.getInstance().getString(R.string.ads_max_value_is);
                                    sub = desc.indexOf("max value is") + 12;
                                }

                                // With neither phrase found, sub stays 0 and the whole description
                                // is shown as it is.
                                String value = desc.substring(sub);
                                if (mask != null) {
                                    Toast.makeText(App.getInstance(), String.format(mask, mode == 1 ? "CPM" : "CPC", value), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(App.getInstance(), desc, Toast.LENGTH_SHORT).show();
                                }

                                showEditDialog();
                                return;
                            } else {
                                // Other errors show the description and return without setting a
                                // result or reopening the dialog.
                                Toast.makeText(App.getInstance(), desc, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            Toast.makeText(App.getInstance(), desc, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // Only a result without error_code reports the edit event, named after the
                        // current mode.
                        EventReporter reporter = new EventReporter("ads_action");
                        reporter.withKey3("action", mode == 1 ? "edit_cpm_ad" : "edit_cpc_ad");
                        reporter.send();
                    }
                }

                // Only responses without a per-ad error reach this point and are reported as a
                // success.
                Intent intent = new Intent();
                intent.putExtra("position", getIntent().getIntExtra("position", 0));
                intent.putExtra("value", cost);
                intent.putExtra("mode", mode);
                // -1 equals Activity.RESULT_OK. The caller gets back the list position it passed
                // in, the float cost and the mode, so it can update that row.
                setResult(-1, intent);
                finish();
            }

            @Override
            public void onStart() {
                progressDialog = new ProgressDialog(AdsCpmCpcChangerActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                // Both failure paths drop the progress dialog and reopen the input dialog, which
                // prefills from the ad's stored price rather than from the value just typed.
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
}
