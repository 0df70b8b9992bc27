/*
 * Handles undo on the deny-messages snackbar. It reaches back through the callback to the original
 * click listener and reopens the allow dialog for that group with the same context.
 */
package com.vk.admin.utils;

import android.view.View;

class DenyGroupMessagesUndoListener implements View.OnClickListener {
	final DenyGroupMessagesCallback denyGroupMessagesCallback;

	DenyGroupMessagesUndoListener(DenyGroupMessagesCallback denyGroupMessagesCallback) {

		this.denyGroupMessagesCallback = denyGroupMessagesCallback;
	}

	@Override
	public void onClick(View view) {
		denyGroupMessagesCallback.clickListener.dialogActions.showAllowMessagesDialog(denyGroupMessagesCallback.clickListener.context, denyGroupMessagesCallback.clickListener.groupId);
	}
}
