/*
 * Asks the API's link check about a URL before opening it. A status of "banned" shows a toast; any
 * other status opens the URL in an ACTION_VIEW intent from the current activity. An API failure
 * shows the same banned toast. A network failure or a JSON error does nothing.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;

import org.json.JSONException;

public class LinkOpener {
    public static void checkLinkAndOpen(final String url) {
        RequestParams params = new RequestParams();
        params.put("url", url);

        VkApi.utilsApi().checkLink(params)
                .execute(new ApiCallback2() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                        try {
                            // optString gives an empty string when status is missing, so a missing
                            // status counts as not banned and the link opens.
                            if (!apiResponse.json.getJSONObject("response").optString("status").equals("banned")) {
                                openUrl(url);
                            } else {
                                Toast.makeText(App.getInstance(), R.string.link_is_banned, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        Toast.makeText(App.getInstance(), R.string.link_is_banned, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog captcha) {

                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    /**
     * With no current activity, nothing opens. Exceptions from parsing or starting the intent,
     * such as no app able to handle it, are only printed.
     */
    private static void openUrl(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            Activity activity = App.getCurrentActivity();
            if (activity != null) {
                activity.startActivity(browserIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
