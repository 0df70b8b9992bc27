/*
 * Configures the shared alert dialog for a notification tap. readArguments takes the community id
 * and a mode from the arguments. The message and label hooks show the stop prompt and its button
 * only for mode 1, and onConfirmed then cancels the BannedMembersRemover for that community before
 * finishing with a null result. Any other mode sets no message and no positive label, and
 * confirming it only finishes.
 */
package com.vk.admin.activities;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.vk.admin.R;
import com.vk.admin.activities.dialogs.AlertDialogsActivity;
import com.vk.admin.utils.BannedMembersRemover;

/**
 * Opened from a notification. Mode 1 (the removal of deactivated members, extra group_id) asks
 * whether to stop the removal that is running for the community.
 */
public class NotificationsAlertDialogsActivity extends AlertDialogsActivity {
    private long groupId;
    private int mode;

    @Override
    protected void readArguments(Bundle args) {
        // Without arguments both fields keep their defaults, mode 0 and group 0, so the dialog
        // takes the no-message branch.
        if (args != null) {
            groupId = args.getLong("group_id");
            mode = args.getInt("mode");
        }
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        if (mode == 1)
            builder.setMessage(R.string.stop_removing_users);
    }

    @Override
    protected int getCancelTextRes() {
        return 0;
    }

    @Override
    protected int getPositiveTextRes() {
        return mode == 1 ? R.string.stop : 0;
    }

    @Override
    protected int getTitleRes() {
        return R.string.removing_users;
    }

    @Override
    protected String getRequestKey() {
        return null;
    }

    @Override
    protected void hideKeyboard() {
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onConfirmed() {
        if (mode == 1)
            BannedMembersRemover.getInstance(this, groupId, new long[0]).cancel();
        finishWithResult(null);
    }
}
