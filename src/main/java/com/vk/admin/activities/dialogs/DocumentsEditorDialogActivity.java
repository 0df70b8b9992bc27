/*
 * Edits a document's title and tags through the docs edit API. The extras supply title, position,
 * owner_id and item_id. buildContent pre-fills the title from them, and confirming sends the edit
 * under the "edit_doc" key. On success the position and new title are returned; on any failure
 * loading is cleared and the dialog rebuilt. The rebuilt dialog starts again from the extras title
 * and an empty tags field.
 */
package com.vk.admin.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.OperationResult;
import com.vk.admin.utils.CommonUtils;

public class DocumentsEditorDialogActivity extends AlertDialogsActivity {

    EditText titleInput;
    EditText tagsInput;

    @Override
    protected void readArguments(Bundle args) {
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
        return R.string.edit;
    }

    @Override
    protected String getRequestKey() {
        // The same key is used to run the edit and, in finishWithResult, to cancel it if the
        // activity closes first.
        return "edit_doc";
    }

    @Override
    protected void hideKeyboard() {
        CommonUtils.hideKeyboard(this, titleInput);
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        titleInput = new EditText(this);
        int padding16dp = CommonUtils.dpToPx(16.0F);
        titleInput.setHint(R.string.name);
        // Reads extras directly, so the caller must start this activity with arguments.
        titleInput.setText(extras.getString("title"));
        tagsInput = new EditText(this);
        // Tags start empty; the current tags are not passed in.
        tagsInput.setHint(R.string.tags);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);
        linearLayout.addView(titleInput);
        linearLayout.addView(tagsInput);

        builder.setView(linearLayout);
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onConfirmed() {
        // Returns without finishing; the request callbacks decide whether to finish or show the
        // dialog again.
        sendEdit();
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }

    private void sendEdit() {
        final String title = titleInput.getText().toString();
        // getInt returns 0 when absent; the value is only echoed back in the result.
        final int position = extras.getInt("position");
        RequestParams params = new RequestParams();
        // owner_id and item_id together identify the document; both default to 0 if missing.
        params.put("owner_id", extras.getLong("owner_id"));
        params.put("doc_id", extras.getLong("item_id"));
        params.put("title", title);
        params.put("tags", tagsInput.getText().toString());

        // onStart shows the spinner, and submitted stays set until a callback clears it or
        // finishes.
        VkApi.docsApi().edit(params).execute(this.getRequestKey(), new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                // Success is judged by OperationResult from the response, not by the call
                // completing.
                OperationResult result = OperationResult.fromHolder(response);
                if (result.isSuccess()) {
                    Intent intent = new Intent();
                    // The result carries "position" and the new title under "name"; the tags are
                    // not returned.
                    intent.putExtra("position", position);
                    intent.putExtra("name", title);
                    finishWithResult(intent);
                } else {
                    // An unsuccessful result clears the loading state and shows the dialog again.
                    setLoading(false);
                    showDialog();
                }
            }

            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {
                // A network failure gets the same recovery as an API error; the captcha dialog
                // argument is not used.
                setLoading(false);
                showDialog();
            }

            @Override
            public void onApiFailure(ApiError apiError) {
                // API errors are not shown to the user; only the dialog comes back.
                setLoading(false);
                showDialog();
            }
        });
    }
}
