/*
 * Carries out conversation actions for an account or group: clearing history, removing and
 * re-adding chat members, toggling whether a group may message the user, marking a dialog
 * important, and placing a launcher shortcut. Most actions build RequestParams, with the owner id
 * negated into group_id, and send a messages API request. The allow and deny dialogs, together
 * with their click listeners, callbacks and undo listeners, chain into each other, so undoing one
 * opens the opposite dialog. Shortcut icons come from a circular photo loaded by Picasso or from a
 * drawn letter circle.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.utils.db.UnsentMessagesDbHelper;

import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

public class DialogActions {
	// Picasso keeps targets weakly, so pending ones are held here until they finish.
	private static final Set<Target> pendingTargets = new HashSet<>();

	public interface DoneCallback {
		void onDone();
	}

	/**
	 * Builds the deny confirmation dialog. OK hands this instance, the group id and the context to
	 * DenyGroupMessagesClickListener; Cancel has no listener and only closes the dialog.
	 */
	final void showDenyMessagesDialog(final Context context, final long group_id){
		final AlertDialog.Builder denyGroupMessaesDialogBuilder = new AlertDialog.Builder(context);
		denyGroupMessaesDialogBuilder.setMessage(R.string.deny_messages_from_group_message);
		denyGroupMessaesDialogBuilder.setTitle(R.string.deny_messages_from_group);
		denyGroupMessaesDialogBuilder.setNegativeButton(R.string.cancel, null);
		denyGroupMessaesDialogBuilder.setPositiveButton("OK", new DenyGroupMessagesClickListener(this, group_id, context));
		denyGroupMessaesDialogBuilder.show();
	}

	/**
	 * The removal is reported by ChatLeaveCallback, which receives the original ids so its undo
	 * can pass them back to addChatMember.
	 */
	public void removeFromChat(final long chat_id, final long user_id, final long group_id){
		final RequestParams params = new RequestParams();
		params.put("user_id", user_id);
		params.put("chat_id", chat_id);
		// Only a negative id means acting as a group, and its negation is sent (-7 becomes 7).
		// Zero or a positive id adds no group_id.
		if(group_id < 0){
			params.put("group_id", -group_id);
		}
		VkApi.messagesApi().removeChatUser(params).execute(
			new ChatLeaveCallback(this, user_id, chat_id, group_id));
	}

	/**
	 * Draws a 256-pixel circle in the given color with the name's upper-cased first letter centred
	 * in white. An empty name gives a plain circle.
	 */
	public static Bitmap createLetterBitmap(String fullName, int background) {
		String firstLetter;
		if(fullName.length() >= 1) {
			firstLetter = fullName.substring(0, 1).toUpperCase();
		} else {
			firstLetter = "";
		}
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(background);
		canvas.drawCircle(128, 128, 128, paint);
		Paint textPaint = new Paint();
		// -1 is the int with every ARGB bit set, which is opaque white.
		textPaint.setColor(-1);
		textPaint.setTextSize(128);
		textPaint.setFakeBoldText(true);
		textPaint.setTextScaleX(1f);
		// Centres the letter horizontally by shifting it left of 128 by half its measured width.
		int x = 128 - (int)(textPaint.measureText(firstLetter) / 2);
		// Ascent is negative, so (descent + ascent) / 2 is the offset from the baseline to the
		// middle of the text. Subtracting it from 128 puts that middle at the circle's centre; for
		// example, ascent -119 and descent 31 give y = 128 + 44 = 172.
		int y = (int)(128 - ((textPaint.descent() + textPaint.ascent()) / 2));
		canvas.drawText(firstLetter, x, y, textPaint);
		return bitmap;
	}

	/**
	 * Builds the allow confirmation dialog. OK hands this instance, the group id and the context
	 * to AllowGroupMessagesClickListener; Cancel only closes the dialog.
	 */
	final void showAllowMessagesDialog(final Context context, final long group_id){
		final AlertDialog.Builder allowGroupMessagesDialogBuilder = new AlertDialog.Builder(context);
		allowGroupMessagesDialogBuilder.setMessage(R.string.allow_messages_from_group_message);
		allowGroupMessagesDialogBuilder.setTitle(R.string.allow_messages_from_group);
		allowGroupMessagesDialogBuilder.setNegativeButton(R.string.cancel, null);
		allowGroupMessagesDialogBuilder.setPositiveButton("OK", new AllowGroupMessagesClickListener(this, group_id, context));
		allowGroupMessagesDialogBuilder.show();
	}

	/**
	 * On OK it removes the cached dialog and the unsent messages for this peer, and runs the
	 * callback, all before sending the delete request. The UI therefore updates without waiting,
	 * and the server result is ignored.
	 */
	public void showClearHistoryDialog(Context context, final long peer_id, final long admin_id, final DoneCallback callback){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setMessage(R.string.action_remove_dialog);
		dialogBuilder.setTitle(R.string.clear_history);
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final RequestParams params = new RequestParams();
				// peer ids from 0 to 30 are sent as user_id
				if(peer_id <= 30 && peer_id >= 0) {
					params.put("user_id", peer_id);
				} else {
					params.put("peer_id", peer_id);
				}
				params.put("count", 10000);
				if(admin_id < 0) {
					params.put("group_id", -admin_id);
				}
				// The key has the form dialog_<peer>_<admin>; for example, peer 5 under admin -10
				// gives dialog_5_-10.
				String cacheKey = "dialog_" + String.valueOf(peer_id) + "_" + String.valueOf(admin_id);
				ItemCache.getInstance().getItemCache().remove(cacheKey);
				new UnsentMessagesDbHelper(App.getInstance(), admin_id).deleteByPeerId(peer_id);
				if(callback != null){
					callback.onDone();
				}
				VkApi.messagesApi().deleteDialog(params).execute(new ApiCallback() {
					@Override
					public void onResult(final ApiResponse apiResponse) {
					}
				});

			}
		});
		dialogBuilder.show();
	}

	/**
	 * Re-adds a user to a chat and serves as the undo for removeFromChat. group_id is handled the
	 * same way as in removeFromChat, and the result is ignored.
	 */
	public void addChatMember(final long chat_id, final long user_id, final long group_id){
		final RequestParams params = new RequestParams();
		params.put("user_id", user_id);
		params.put("chat_id", chat_id);
		if(group_id < 0){
			params.put("group_id", -group_id);
		}
		VkApi.messagesApi().addChatUser(params).execute(new ApiCallback() {
			@Override
			public void onResult(ApiResponse apiResponse) {

			}
		});
	}

	/**
	 * Asks whether the group may message the signed-in user, then shows the dialog that flips the
	 * current state: deny if messages are allowed, allow otherwise.
	 */
	public void toggleGroupMessages(final Context context, final long localId){
		final RequestParams params = new RequestParams();
		params.put("group_id", -localId);
		params.put("user_id", AccountManager.getCurrentUser().getId());
		VkApi.messagesApi().isMessagesFromGroupAllowed(params).execute(new ApiCallback() {
			@Override
			public void onResult(ApiResponse apiResponse) {
				try {
					// A missing is_allowed counts as 0 and leads to the allow dialog. A response
					// with no response object throws JSONException, which is only logged, and no
					// dialog is shown.
					if (((apiResponse.json.getJSONObject("response")).optInt("is_allowed", 0) == 1)) {
						showDenyMessagesDialog(context, localId);
					} else {
						showAllowMessagesDialog(context, localId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds a launcher shortcut whose intent opens WrapperActivity on fragment 64 for this owner
	 * and conversation, then shows a done snackbar.
	 */
	private void createDialogShortcut(Bitmap bitmap, Dialog dialog, String name, long owner_id){
		Intent intent = new Intent(App.getInstance(), WrapperActivity.class);
		intent.putExtra("fragment_id", 64);
		intent.putExtra("owner_id", owner_id);
		if(dialog.getMessage().isChat()){
			// chat peer ids are offset by 2000000000
			intent.putExtra("peer_id", dialog.getMessage().getChatId() + 2000000000L);
		} else {
			intent.putExtra("peer_id", dialog.getMessage().getPeerId());
		}
		intent.setAction("android.intent.action.MAIN");
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// The icon is rescaled to 256x256 whatever size the bitmap arrives at.
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createScaledBitmap(bitmap, 256, 256, true));
		// The broadcast is sent system-wide so the launcher can receive it.
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		addIntent.putExtra("duplicate", true);
		App.getInstance().sendBroadcast(addIntent);
		App.showSnackbar(App.getInstance().getString(R.string.done), null, null);
	}

	/**
	 * Takes the shortcut name and photo from the message owner, whether user or group. For a chat,
	 * the chat title and photo override both.
	 */
	public void addDialogShortcut(final Context context, final Dialog dialog, final long owner_id){
		String image_url = null;
		String name = "";

		if(dialog.getMessage().getOwner() instanceof UserProfile){
			UserProfile userProfile = (UserProfile) dialog.getMessage().getOwner();
			name = userProfile.getFullName();
			image_url = userProfile.getPhotoUrl();
		} else if(dialog.getMessage().getOwner() instanceof Group){
			Group group = (Group) dialog.getMessage().getOwner();
			name = group.getName();
			image_url = group.getPhoto100();
		}

		if(dialog.getMessage().isChat()){
			name = dialog.getMessage().getTitle();
			image_url = dialog.getMessage().getPhoto();
		}

		final String shortcutName = name;

		// With a photo URL the icon loads asynchronously and is cropped by CircleTransform.
		// Without one, a letter bitmap in a fixed color is drawn and the shortcut is created at
		// once.
		if(image_url != null && image_url.length() != 0){
			RequestCreator requestCreator = Picasso.get().load(image_url);
			requestCreator.transform(new CircleTransform());
			Target target = new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					// The target is removed from the set on success and on failure, so it is held
					// no longer than needed. A failed load creates no shortcut.
					pendingTargets.remove(this);
					createDialogShortcut(bitmap, dialog, shortcutName, owner_id);
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable drawable) {
					pendingTargets.remove(this);
				}

				@Override
				public void onPrepareLoad(Drawable drawable) {

				}
			};
			// The target is added before into is called, so it stays referenced until Picasso
			// calls back.
			pendingTargets.add(target);
			requestCreator.into(target);
		} else {
			createDialogShortcut(createLetterBitmap(shortcutName, -11435592), dialog, shortcutName, owner_id);
		}
	}

	public void markDialogImportant(final Dialog dialog, final int position, final long owner_id, final int dialogs_mode){
		markDialogImportantWithCallback(dialog, position, owner_id, dialogs_mode, null);
	}

	/**
	 * Sends the opposite of the dialog's current important flag. The UI is updated in onStart,
	 * before any reply, and only when NetworkStateReceiver reports a connection. The callback runs
	 * after a result, and failures are ignored.
	 */
	public void markDialogImportantWithCallback(final Dialog dialog, final int position, final long owner_id, final int dialogs_mode, final DoneCallback callback){
		final RequestParams params = new RequestParams();
		params.put("peer_id", dialog.getMessage().getPeerId());
		params.put("group_id", -owner_id);
		// Sends 0 when the dialog is already important and 1 when it is not.
		params.put("important", dialog.isImportant() ? 0 : 1);
		VkApi.messagesApi().markAsImportantDialog(params).execute(new ApiCallback2() {
			@Override
			public void onStart() {
				if(NetworkStateReceiver.connected){
					if(dialogs_mode == 2){ // Remove important dialog from important dialogs list
						Intent intent = new Intent("com.vk.admin.broadcast.service");
						intent.putExtra("owner_id", owner_id);
						intent.putExtra("peer_id", dialog.getMessage().getPeerId());
						intent.putExtra("action", "dialog_removed");
						intent.putExtra("dialogs_mode", dialogs_mode);
						LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
					} else { // Toggle the flag and refresh the dialogs list
						// The flag is flipped locally first, so the toast below reflects the new
						// state.
						dialog.setImportant(!dialog.isImportant());
						if(dialog.isImportant()){
							Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.dialog_marked_as_important_toast), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.dialog_marked_as_not_important_toast), Toast.LENGTH_SHORT).show();
						}
						Intent intent = new Intent("com.vk.admin.broadcast.messages.updatedialogslist");
						intent.putExtra("owner_id", owner_id);
						intent.putExtra("moved_from", position);
						// moved_from and moved_to both equal position, so the row is refreshed in
						// place.
						intent.putExtra("moved_to", position);
						LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
					}
				}
			}
			@Override
			public void onResult(ApiResponse apiResponse) {
				OperationResult operationResult = OperationResult.fromHolder(apiResponse);
				operationResult.isSuccess();
				if (callback != null) {
					callback.onDone();
				}
			}

			@Override
			public void onApiFailure(ApiError error) {

			}

			@Override
			public void onNetworkFailure(CaptchaDialog captchaDialog) {

			}
		});
	}
}
