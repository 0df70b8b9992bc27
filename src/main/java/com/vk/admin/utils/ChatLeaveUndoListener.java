/*
 * Handles undo for a chat removal by asking DialogActions to add the same user back to the same
 * chat, passing the stored group id unchanged.
 */
package com.vk.admin.utils;

import android.view.View;

class ChatLeaveUndoListener implements View.OnClickListener {
	final ChatLeaveCallback chatLeaveCallback;

	ChatLeaveUndoListener(ChatLeaveCallback chatLeaveCallback) {

		this.chatLeaveCallback = chatLeaveCallback;
	}

	@Override
	public void onClick(View view) {
		chatLeaveCallback.dialogActions.addChatMember(chatLeaveCallback.chatId, chatLeaveCallback.userId, chatLeaveCallback.groupId);
	}
}
