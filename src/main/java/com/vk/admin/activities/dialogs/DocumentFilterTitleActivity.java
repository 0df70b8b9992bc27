/*
 * Asks for one line of text, hinted as an extension, and returns it unchanged as the "text" extra.
 * The entry is not checked, so an empty field still yields RESULT_OK with an empty string. Cancel
 * or dismiss returns no intent.
 */
package com.vk.admin.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;

public class DocumentFilterTitleActivity extends AlertDialogsActivity {

    EditText extensionInput;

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
        return R.string.add_key;
    }

    @Override
    protected String getRequestKey() {
        // Null: no request runs here, so finishWithResult has nothing to cancel.
        return null;
    }

    @Override
    protected void hideKeyboard() {
        CommonUtils.hideKeyboard(this, extensionInput);
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {

        int padding16dp = CommonUtils.dpToPx(16.0F);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        extensionInput = new EditText(this);
        // Single-line entry capped at 30 characters by the length filter.
        extensionInput.setSingleLine(true);
        extensionInput.setMaxLines(1);
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(30)};
        extensionInput.setFilters(inputFilters);
        extensionInput.setHint(R.string.extension);

        linearLayout.addView(extensionInput);
        builder.setView(linearLayout);
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onConfirmed() {
        // The text is taken as typed, with no trimming or emptiness check.
        String title = extensionInput.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("text", title);
        finishWithResult(intent);
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
