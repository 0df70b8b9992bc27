/*
 * Shows a snackbar when an allow-messages request succeeds. Its undo action goes through
 * AllowGroupMessagesUndoListener and reopens the deny dialog for the same group, using the context
 * held by the click listener.
 */
package com.vk.admin.utils;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;

class AllowGroupMessagesCallback implements ApiCallback {
	final AllowGroupMessagesClickListener clickListener;

	AllowGroupMessagesCallback(AllowGroupMessagesClickListener clickListener) {

		this.clickListener = clickListener;
	}

	@Override
	public void onResult(ApiResponse apiResponse) {
		App.showSnackbar(clickListener.context.getString(R.string.messages_from_group_allowed), clickListener.context.getString(R.string.undo), new AllowGroupMessagesUndoListener(this));
	}
}
