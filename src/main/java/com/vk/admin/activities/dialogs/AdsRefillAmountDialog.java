/*
 * Asks for a whole-number amount and returns it to the caller as the int extra "amount". The
 * dialog is hosted by the shared dialog activity base. buildContent lays out a label and a numeric
 * field pre-filled with 500, and onConfirmed parses the entry. Every exit goes through
 * finishWithResult, which also cancels any request registered under "amount_ads_refill".
 */
package com.vk.admin.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.utils.CommonUtils;

public class AdsRefillAmountDialog extends AlertDialogsActivity {

    /**
     * Created in buildContent, which runs during onCreate, so it exists before onPause or
     * setLoading call hideKeyboard.
     */
    EditText amountInput;

    @Override
    protected void readArguments(Bundle args) {
    }

    @Override
    protected int getCancelTextRes() {
        // Zero makes the base class fall back to its default cancel label.
        return 0;
    }

    @Override
    protected int getPositiveTextRes() {
        // Zero makes the base class label the positive button "OK".
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return R.string.ads_refill_amount;
    }

    @Override
    protected String getRequestKey() {
        return "amount_ads_refill";
    }

    @Override
    protected void hideKeyboard() {
        CommonUtils.hideKeyboard(this, amountInput);
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        amountInput = new EditText(this);
        amountInput.setHint(getString(R.string.ads_refill_amount));
        amountInput.setText("500");
        // Number input with at most 8 characters caps a digit-only entry at 99999999, which fits
        // in an int.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(8)};
        amountInput.setFilters(inputFilters);

        int padding16dp = CommonUtils.dpToPx(16.0F);
        linearLayout.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);
        linearLayout.addView(textView);
        linearLayout.addView(amountInput);
        builder.setView(linearLayout);
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onConfirmed() {
        String newAmount = amountInput.getText().toString();
        // With empty input no intent is set, so the caller gets the activity's default canceled
        // result rather than RESULT_OK.
        if (newAmount.length() == 0) {
            finishWithResult(null);
        } else {
            try {
                Intent intent = new Intent();
                int amount = Integer.parseInt(newAmount);
                intent.putExtra("amount", amount);
                finishWithResult(intent);
            } catch (Exception e) {
                e.printStackTrace();
                finishWithResult(null);
            }
        }
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
