/*
 * Shows a snackbar when a deny-messages request succeeds. Its undo action goes through
 * DenyGroupMessagesUndoListener and reopens the allow dialog for the same group, using the click
 * listener's context.
 */
package com.vk.admin.utils;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;

class DenyGroupMessagesCallback implements ApiCallback {
	final DenyGroupMessagesClickListener clickListener;

	DenyGroupMessagesCallback(DenyGroupMessagesClickListener clickListener) {

		this.clickListener = clickListener;
	}

	@Override
	public void onResult(ApiResponse apiResponse) {
		App.showSnackbar(clickListener.context.getString(R.string.messages_from_group_denied), clickListener.context.getString(R.string.undo), new DenyGroupMessagesUndoListener(this));
	}
}
