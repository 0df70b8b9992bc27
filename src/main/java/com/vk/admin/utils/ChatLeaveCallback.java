/*
 * Shows a snackbar when a chat member has been removed. The text is "you left" when the removed
 * user is the signed-in account and "user removed" otherwise. The undo action,
 * ChatLeaveUndoListener, re-adds the same user with the ids stored here.
 */
package com.vk.admin.utils;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;

class ChatLeaveCallback implements ApiCallback {
	final DialogActions dialogActions;
	final long userId;
	final long chatId;
	final long groupId;

	ChatLeaveCallback(DialogActions dialogActions, long userId, long chatId, long groupId) {

		this.dialogActions = dialogActions;
		this.userId = userId;
		this.chatId = chatId;
		this.groupId = groupId;
	}

	@Override
	public void onResult(ApiResponse apiResponse) {
		App.showSnackbar(userId == AccountManager.getCurrentUser().getId() ? App.getInstance().getString(R.string.you_left_chat) : App.getInstance().getString(R.string.user_removed_from_chat), App.getInstance().getString(R.string.undo), new ChatLeaveUndoListener(this));
	}
}
