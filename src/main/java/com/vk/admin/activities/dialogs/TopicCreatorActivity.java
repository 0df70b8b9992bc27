/*
 * Asks for a topic title in a plain text dialog and returns it to the caller. Confirming finishes
 * with the typed text under the "text" extra, and cancelling finishes with a null result intent.
 * No launch arguments are read and no request key is used.
 */
package com.vk.admin.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;

public class TopicCreatorActivity extends AlertDialogsActivity {
    EditText input;


    @Override
    protected int getTitleRes() {
        return R.string.title;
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
        // Null because this dialog sends no API request of its own.
        return null;
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        View view = LayoutInflater.from(this).inflate(R.layout.edit_text_dialog, null);
        builder.setView(view);
        input = (EditText) view.findViewById(R.id.edit_text);
        input.setHint(R.string.enter_title);
    }

    @Override
    protected void readArguments(Bundle extras) {

    }

    @Override
    protected void hideKeyboard() {
        CommonUtils.hideKeyboard(this, input);
    }

    @Override
    protected void onDialogCreated() {

    }

    @Override
    protected void onConfirmed() {
        Intent intent = new Intent();
        // Not trimmed or checked, so a blank title is passed back exactly as typed.
        intent.putExtra("text", input.getText().toString());
        finishWithResult(intent);
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
