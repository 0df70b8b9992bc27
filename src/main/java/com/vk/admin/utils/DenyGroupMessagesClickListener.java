/*
 * Handles OK in the deny-messages dialog. It sends the deny request for the group and passes
 * itself to the callback, which later reads its context, group id and DialogActions to build the
 * undo snackbar.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;

class DenyGroupMessagesClickListener implements DialogInterface.OnClickListener {
	final DialogActions dialogActions;
	final long groupId;
	final Context context;

	DenyGroupMessagesClickListener(DialogActions dialogActions, long groupId, Context context) {

		this.dialogActions = dialogActions;
		this.groupId = groupId;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		RequestParams params = new RequestParams();
		params.put("count", 10000);
		// The id is sent negated, so a groupId of -5 goes out as 5.
		params.put("group_id", -groupId);
		VkApi.messagesApi().denyMessagesFromGroup(params).execute(
			new DenyGroupMessagesCallback(this));
	}
}
