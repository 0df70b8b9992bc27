/*
 * Confirms the upload of a local file as a document and starts it in the background. readArguments
 * takes the file path and owner id. buildContent pre-fills the title with the file name and shows
 * the file size. onConfirmed hands the path, title and tags to a MediaUploader and closes at once,
 * without a result intent. The upload's outcome is reported only through toasts built on the
 * application context, which stays usable after this activity has finished.
 */
package com.vk.admin.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.MediaUploader;

import java.io.File;

/**
 * Диалог добавления документа
 */
public class DocumentAdderActivity extends AlertDialogsActivity {

    String filePath;
    long ownerId;
    EditText titleInput;
    EditText tagsInput;
    File file;

    @Override
    protected void readArguments(Bundle args) {
        // Requires extras with "path"; the File is built here so buildContent can read its name
        // and length.
        filePath = args.getString("path");
        // getLong returns 0 when "owner_id" is absent.
        ownerId = args.getLong("owner_id");
        file = new File(filePath);
    }

    @Override
    protected int getCancelTextRes() {
        return 0;
    }

    @Override
    protected int getPositiveTextRes() {
        // The positive button reads "upload" instead of the default "OK".
        return R.string.upload;
    }

    @Override
    protected int getTitleRes() {
        return R.string.uploadDoc;
    }

    @Override
    protected String getRequestKey() {
        // Null because the upload runs in MediaUploader, not as a request bound to this activity,
        // so finishing does not cancel it.
        return null;
    }

    @Override
    protected void hideKeyboard() {
        // Both text fields are hidden, since either one may hold focus.
        CommonUtils.hideKeyboard(this, titleInput);
        CommonUtils.hideKeyboard(this, tagsInput);
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        titleInput = new EditText(this);
        tagsInput = new EditText(this);
        TextView sizeLabel = new TextView(this);
        // File.length() returns 0 for a missing file, so the label then shows a zero size rather
        // than failing.
        sizeLabel.setText(getResources().getString(R.string.size) + ": " + CommonUtils.formatFileSize(file.length()));
        sizeLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        int padding16dp = CommonUtils.dpToPx(16.0F);
        layout.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);
        titleInput.setHint(R.string.title);
        // The default title is the full file name, extension included.
        titleInput.setText(file.getName());
        tagsInput.setHint(R.string.tags);
        layout.addView(titleInput);
        layout.addView(tagsInput);
        layout.addView(sizeLabel);
        builder.setView(layout);
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onConfirmed() {
        MediaUploader mediaUploader = new MediaUploader();
        // The listener outlives this activity, so it builds its toasts from the application
        // context.
        mediaUploader.addListener(new MediaUploader.DocUploadListener() {
            @Override
            public void onDocUploaded(String s, DocumentAttachment documentAttachment) {
                String doc_uploaded = App.getInstance().getString(R.string.doc_uploaded);
                Toast.makeText(App.getInstance(), doc_uploaded, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String s, String s1) {
                String doc_uploading_error = App.getInstance().getString(R.string.doc_uploading_error);
                Toast.makeText(App.getInstance(), doc_uploading_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Only a negative owner id is passed on, and anything else becomes null; for example, -123
        // is sent as -123, while 456 or 0 is sent as null.
        mediaUploader.uploadDocument(ownerId < 0 ? Long.valueOf(ownerId) : null, filePath,
                tagsInput.getText().toString(), titleInput.getText().toString());
        // This toast appears right away, before the upload completes.
        String doc_will_be_uploaded = App.getInstance().getString(R.string.doc_will_be_uploaded);
        Toast.makeText(App.getInstance(), doc_will_be_uploaded, Toast.LENGTH_SHORT).show();
        finishWithResult(null);
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
