/*
 * Asks for a page number in a topic and returns it clamped into the range from 1 to the page
 * count. readArguments supplies the page count, and buildContent sets up a numeric field whose
 * hint shows that range. Both the dialog's positive action and the keyboard's Done key go through
 * onConfirmed.
 */
package com.vk.admin.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.R;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;

public class TopicPageSelectorActivity extends AlertDialogsActivity {
    private EditText pageInput;
    /**
     * From the "total_pages" extra; 0 when the extra is absent.
     */
    private int totalPages;


    @Override
    protected int getTitleRes() {
        return R.string.page_number;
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
        return null;
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        View view = LayoutInflater.from(this).inflate(R.layout.edit_text_dialog, null);
        pageInput = (EditText) view.findViewById(R.id.edit_text);
        pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Uses totalPages, so readArguments must have run first; with 12 pages the hint ends in
        // "(1 - 12)".
        pageInput.setHint(getString(R.string.page_number) + " (1 - " + String.valueOf(totalPages) + ")");
        builder.setView(view);
        pageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard confirms directly, without the dialog button being
                // pressed.
                if (actionId == EditorInfo.IME_ACTION_DONE ) {
                    onConfirmed();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void readArguments(Bundle extras) {
        totalPages = extras.getInt("total_pages", 0);
    }

    @Override
    protected void hideKeyboard() {
        CommonUtils.hideKeyboard(this, pageInput);
    }

    @Override
    protected void onDialogCreated() {
        // Opens the keyboard on the field once the dialog exists.
        CommonUtils.showKeyboard(pageInput, this);
    }

    @Override
    protected void onConfirmed() {
        if (pageInput.getText().length() > 0) {
            try {
                int num = Integer.parseInt(pageInput.getText().toString());
                // The upper clamp runs first, then the lower one. With 12 pages, "25" becomes 12
                // and "0" becomes 1. If totalPages is 0, any number drops to 0 and is then raised
                // to 1.
                if (num > totalPages) {
                    num = totalPages;
                }
                if (num <= 0) {
                    num = 1;
                }
                Intent intent = new Intent();
                intent.putExtra("page", num);
                finishWithResult(intent);
            } catch (NumberFormatException e) {
                AdminLog.logError("Number too long");
                Toast.makeText(this, R.string.number_too_long, Toast.LENGTH_SHORT).show();
            }
        } else {
            // An empty field finishes the same way as cancelling.
            finishWithResult(null);
        }
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
