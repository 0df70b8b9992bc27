/*
 * Shows a dialog for editing a community's status text and saves it through the status API.
 * readArguments takes the group id from the launch extras, and buildContent fills a single-line
 * input with the current status. onConfirmed sends the edited text and finishes with the new
 * status only after the API reports success.
 */
package com.vk.admin.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.utils.CommonUtils;

public class StatusChangerActivity extends AlertDialogsActivity {

    private AppCompatEditText statusInput;
    /**
     * Read from the "group_id" extra; stays 0 until readArguments runs.
     */
    private long groupId;

    @Override
    protected int getTitleRes() {
        return R.string.change_status;
    }

    @Override
    protected int getPositiveTextRes() {
        return 0;
    }

    @Override
    protected int getCancelTextRes() {
        return 0;
    }

    @Override
    protected String getRequestKey() {
        // Keyed by group id, so group 42 gives "set_status_42" and requests for different groups
        // get distinct keys.
        return "set_status_" + String.valueOf(groupId);
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        View view = LayoutInflater.from(this).inflate(R.layout.status_changer, null);
        builder.setView(view);
        statusInput = (AppCompatEditText) view.findViewById(R.id.edit_text);
        statusInput.setSingleLine(true);
        // Caps the status at 140 characters; longer pasted text is cut by the filter.
        statusInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});

        // Prefills the field with the current status passed in the "status" extra, so the user
        // edits it rather than retyping it.
        statusInput.setText(extras.getString("status"));
    }

    @Override
    protected void readArguments(Bundle extras) {
        groupId = extras.getLong("group_id");
    }

    @Override
    protected void hideKeyboard() {
        CommonUtils.hideKeyboard(this, statusInput);
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onConfirmed() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        // Captured once, so the result intent carries exactly the text that was sent even if the
        // field changes while the request runs.
        final String status = statusInput.getText().toString();
        params.put("text", status);
        VkApi.statusApi().set(params).enqueue(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse apiResponse) {
                Intent intent = new Intent();
                intent.putExtra("status", status);
                finishWithResult(intent);
            }

            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                // Both failure paths clear the loading state and call showDialog instead of
                // finishing, so the activity stays open for another try.
                setLoading(false);
                showDialog();
            }

            @Override
            public void onApiFailure(ApiError error) {
                setLoading(false);
                showDialog();
            }
        });
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
