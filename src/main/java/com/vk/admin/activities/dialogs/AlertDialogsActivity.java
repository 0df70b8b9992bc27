/*
 * Hosts one AlertDialog inside an activity and turns the user's choice into an activity result.
 * onCreate reads the intent extras, prepares an indeterminate progress dialog, and then calls
 * showDialog. showDialog lets the subclass fill the builder and wires the positive and negative
 * buttons to onConfirmed and onCancelled. The submitted flag ties the dismiss listener to those
 * buttons: a dismiss that follows a confirm leaves the activity open so the subclass can run a
 * request and finish later. finishWithResult is the common exit point: it clears loading, cancels
 * the request under getRequestKey, and sets RESULT_OK only when given an intent.
 */
package com.vk.admin.activities.dialogs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.vk.admin.R;
import com.vk.admin.api.VkApi;

public abstract class AlertDialogsActivity extends AppCompatActivity {

    protected ProgressDialog progressDialog;
    private AlertDialog.Builder builder;
    /**
     * Set by the positive button and by setLoading(true), cleared by setLoading(false); while
     * true, a dismissed dialog does not finish the activity.
     */
    private boolean submitted = false;
    /**
     * getExtras returns null when the intent carries no extras, so subclasses that read this field
     * need a caller that supplies arguments.
     */
    protected Bundle extras;

    protected abstract void readArguments(Bundle args);

    protected abstract void buildContent(AlertDialog.Builder builder);

    protected abstract int getCancelTextRes();

    protected abstract int getPositiveTextRes();

    protected abstract int getTitleRes();

    protected abstract String getRequestKey();

    protected abstract void hideKeyboard();

    protected abstract void onDialogCreated();

    protected abstract void onCancelled();

    protected abstract void onConfirmed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_alert_dialogs);
        setTitle("");

        extras = getIntent().getExtras();
        // Arguments are read before showDialog so that buildContent can already use them.
        readArguments(extras);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));

        showDialog();
        onDialogCreated();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    protected void showDialog() {
        // A fresh builder on every call lets subclasses call showDialog again after a failed
        // request; buildContent then runs again and recreates its views.
        builder = new AlertDialog.Builder(this);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dismiss also fires after a button click; if the positive button set
                // submitted first, the activity stays open.
                if (!submitted) {
                    finishWithResult(null);
                }
            }
        });

        buildContent(builder);
        builder.setTitle(getTitleRes());
        // A zero resource id means "use the default", here a literal "OK".
        final String onPositive = getPositiveTextRes() != 0 ? getString(getPositiveTextRes()) : "OK";
        builder.setPositiveButton(onPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before onConfirmed so the dismiss that follows the click does not finish the
                // activity underneath a running request.
                submitted = true;
                onConfirmed();
            }
        });
        final String onNegative = getCancelTextRes() != 0 ? getString(getCancelTextRes()) : getString(R.string.cancel);
        builder.setNegativeButton(onNegative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onCancelled();
                finishWithResult(null);
            }
        });
        builder.show();
    }

    protected void finishWithResult(Intent intent) {
        // Also resets submitted and cancels the progress dialog, so finishing from the loading
        // state leaves no spinner behind.
        setLoading(false);

        String requestKey = getRequestKey();
        if (requestKey != null) {
            // A null key means the subclass registered no request, so there is nothing to cancel.
            VkApi.cancelRequest(requestKey);
        }
        if (intent != null) {
            // Without an intent setResult is never called, and the caller sees the default
            // canceled result.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * true marks the dialog as submitted and shows the spinner; false clears submitted and cancels
     * the spinner; both first hide the keyboard.
     */
    protected void setLoading(boolean loading) {
        hideKeyboard();
        if (loading) {
            submitted = true;
            progressDialog.show();
        } else {
            submitted = false;
            progressDialog.cancel();
        }
    }
}
