/*
 * Shows a confirm dialog with a message, a cancel button that only dismisses, and a positive
 * button wired to the caller's listener; the id variant resolves string resources first.
 */
package com.vk.admin.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.vk.admin.R;

public class DialogUtils {

	/**
	 * The dialog is built and shown at once in the given context; the positive button runs the
	 * listener after the click.
	 */
	public static void showConfirmDialog(Context context, String message, String positiveText, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		builder.setPositiveButton(positiveText, listener);
		builder.show();
	}

	public static void showConfirmDialogById(Context context, int messageId, int positiveTextId, DialogInterface.OnClickListener listener) {
		showConfirmDialog(context, context.getString(messageId), context.getString(positiveTextId), listener);
	}
}
