/*
 * Adds a link to a group through the groups addLink API. The group id comes from the extras, and
 * the title and address come from two fields. The address gets a scheme if it lacks one, and the
 * request runs under a key tied to the group. Any response counts as success and finishes with an
 * empty RESULT_OK intent. An API error whose URL text mentions "links are disabled" shows a toast
 * and closes; other failures bring the dialog back.
 */
package com.vk.admin.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.utils.CommonUtils;

public class LinkCreatorActivity extends AlertDialogsActivity {

    EditText titleInput;
    long groupId;
    EditText linkInput;

    @Override
    protected void readArguments(Bundle args) {
        // getLong returns 0 when "group_id" is absent.
        groupId = args.getLong("group_id");
    }

    @Override
    protected int getCancelTextRes() {
        return 0;
    }

    @Override
    protected int getPositiveTextRes() {
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_link;
    }

    @Override
    protected String getRequestKey() {
        // For group 42 the key is "add_link_42", so finishWithResult cancels only this group's
        // request.
        return "add_link_" + String.valueOf(groupId);
    }

    @Override
    protected void hideKeyboard() {
        CommonUtils.hideKeyboard(this, linkInput);
        CommonUtils.hideKeyboard(this, titleInput);
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        titleInput = new EditText(this);
        titleInput.setHint(getString(R.string.title));
        // The title field is capped at 255 characters.
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(255)};
        titleInput.setFilters(inputFilters);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int padding16dp = CommonUtils.dpToPx(16.0F);
        linearLayout.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);
        linearLayout.addView(titleInput);

        linkInput = new EditText(this);
        linkInput.setHint(getString(R.string.link));
        linearLayout.addView(linkInput);
        builder.setView(linearLayout);
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onConfirmed() {
        String link = linkInput.getText().toString();
        String title = titleInput.getText().toString();
        // An empty title falls back to the link as typed, before the scheme is added.
        if (title.length() == 0) {
            title = link;
        }

        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = "https://" + link;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("group_id", groupId);
        requestParams.put("link", link);
        requestParams.put("text", title);

        VkApi.groupsApi().addLink(requestParams).execute(getRequestKey(), new ApiCallback2() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onResult(ApiResponse apiResponse) {
                Intent intent = new Intent();
                finishWithResult(intent);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {
                setLoading(false);
                showDialog();
            }

            @Override
            public void onApiFailure(ApiError apiError) {
                setLoading(false);
                // getUrl is null-checked before its text is searched for the phrase.
                if (apiError.getUrl() != null && apiError.getUrl().contains("links are disabled")) {
                    String links_are_disabled = App.getInstance().getString(R.string.links_are_disabled);
                    Toast.makeText(App.getInstance(), links_are_disabled, Toast.LENGTH_SHORT).show();
                    // This case closes with no result, since retrying cannot succeed while links
                    // are disabled.
                    finishWithResult(null);
                } else {
                    // The rebuilt dialog has fresh, empty fields, so the earlier entry must be
                    // typed again.
                    showDialog();
                    String error_occurred = App.getInstance().getString(R.string.error_occurred);
                    Toast.makeText(App.getInstance(), error_occurred, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
