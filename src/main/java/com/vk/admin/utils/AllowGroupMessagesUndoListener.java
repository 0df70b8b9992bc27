/*
 * Handles undo on the allow-messages snackbar. It reaches back through the callback to the
 * original click listener and reopens the deny dialog for that group with the same context.
 */
package com.vk.admin.utils;

import android.view.View;

class AllowGroupMessagesUndoListener implements View.OnClickListener {
	final AllowGroupMessagesCallback allowGroupMessagesCallback;

	AllowGroupMessagesUndoListener(AllowGroupMessagesCallback allowGroupMessagesCallback) {

		this.allowGroupMessagesCallback = allowGroupMessagesCallback;
	}

	@Override
	public void onClick(View view) {
		allowGroupMessagesCallback.clickListener.dialogActions.showDenyMessagesDialog(allowGroupMessagesCallback.clickListener.context, allowGroupMessagesCallback.clickListener.groupId);
	}
}
