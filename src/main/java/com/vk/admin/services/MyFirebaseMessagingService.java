/*
 * Receives Firebase data pushes, turns them into grouped system notifications and supplies the
 * stored push token to API requests. onMessageReceived first queues an account switch on the
 * Handler, then handleVkPush parses the payload: message pushes become Message2 objects handed to
 * LongPollMessagesHelper, and other pushes are queued for showEventNotification. The static
 * showMessageNotification is the entry point for message notifications. Both notification paths
 * keep a per-notification history list in the shared static notificationsByPeer map, rebuild a
 * MessagingStyle from the whole list, optionally load a round image with Picasso, and finish in
 * postNotification. cancelNotification removes a history list together with its notification.
 */
package com.vk.admin.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.AccountManager;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.TextFormatter;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.Message2;
import com.vk.admin.api.model.feed.LinkAction;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.ConversationFragment;
import com.vk.admin.utils.LongPollMessagesHelper;
import com.vk.admin.utils.PluralFormatter;
import com.vk.admin.utils.notifications.NotificationsBroadcastReceiver;
import com.vk.admin.utils.notifications.NotificationSettings;
import com.vk.admin.utils.notifications.PushSettingsChecker;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CircleTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Keys are notification ids. Message ids (6000 plus a peer offset) hold ArrayList<Message2>,
	 * and event ids (9000 plus the group id) hold ArrayList<Object[]>, so callers cast according
	 * to the id they use. It is static, so the histories outlive a single service instance for the
	 * life of the process.
	 */
	public static Map<Integer,Object> notificationsByPeer = new HashMap<>();

	/**
	 * Created in onCreate with the looper of the thread that runs it, so posted actions run on
	 * that thread in the order they were posted.
	 */
	Handler handler;
	/**
	 * Builds the event conversation title from the plural key prefix and the event count.
	 */
	PluralFormatter summaryFormatter;

	// keeps strong references to Picasso targets until the image is loaded
	static final ArrayList<Target> picassoTargets = new ArrayList<>();

	/**
	 * Final step for both notification paths. It ensures the channel exists and, on Android O and
	 * later, posts only if "vk_admin_notifications" is actually present. The Notification comes
	 * from NotificationSettings for channelId and may be null, in which case nothing is shown.
	 * Reusing an id replaces the earlier notification, which is how grouped histories update. Any
	 * exception is printed and swallowed.
	 */
	private static void postNotification(Context context, String channelId, int notificationId, NotificationCompat.Builder builder, int notifierMode, long peerId){
		try {
			AdminLog.logInfo("MyFirebaseMessagingService: Show notification");

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			createNotificationChannel(context);

			if (notificationManager != null) {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || notificationManager.getNotificationChannel("vk_admin_notifications") != null) {
					Notification notification = NotificationSettings.getInstance(channelId).buildNotification(builder, notifierMode, peerId);
					if (notification == null) {
						AdminLog.logInfo("MyFirebaseMessagingService: Show notification: notification = null");
					} else {
						notificationManager.notify(notificationId, notification);
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		summaryFormatter = new PluralFormatter("events_in_community_");

		handler = new Handler();

		super.onCreate();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Queued before any work that handleVkPush posts, so on the handler thread the account
		// switch runs first.
		postOnHandler(()-> AccountManager.switchAccountInternal(false, false, null));

		AdminLog.logInfo("Push: " + remoteMessage.getData());

		// Only data payloads are processed; a push with an empty data map is just logged.
		if (remoteMessage.getData().size() > 0) {
			handleVkPush(remoteMessage.getData());
		}
	}

	@Override
	public void onNewToken(String token) {
		// The passed token is replaced by the one read from FirebaseInstanceId. It is stored under
		// "gcm_token", which putPushParams reads.
		token = FirebaseInstanceId.getInstance().getToken();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("gcm_token", token);

		// remove old tokens

		//noinspection ConstantConditions
		for(String key : preferences.getAll().keySet())
			if(key.startsWith("fcm_"))
				editor.remove(key);

		editor.apply();
	}

	public static void cancelNotification(int notificationId){
		// Also drops the stored history, so the next notification with this id starts from an
		// empty list.
		notificationsByPeer.remove(notificationId);
		((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
		AdminLog.logInfo("clear notification");
	}

	public static void putPushParams(RequestParams params) {
		// Without a stored token the params are left untouched and the request does not register
		// for pushes.
		@SuppressWarnings("ConstantConditions") String token=PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("gcm_token", null);
		if(token==null)
			return;

		params.put("register_push", true);
		params.put("token", token);
		params.put("device_id", Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("device_model", Build.MODEL);
		params.put("system_version", android.os.Build.VERSION.SDK_INT);
		params.put("package", App.getInstance().getPackageName());
		params.put("push_provider", "fcm");
		params.put("group_id", AccountManager.getCurrentGroupId());
	}

	/**
	 * The notificationId is the request code, so each notification gets its own PendingIntent.
	 * FLAG_CANCEL_CURRENT discards an earlier one with the same id, so the receiver gets the
	 * current extras.
	 */
	protected static PendingIntent createDeleteIntent(int notificationId, Context context) {
		Intent deleteIntent = new Intent(context, NotificationsBroadcastReceiver.class);
		deleteIntent.setAction("notification_cancelled");
		deleteIntent.putExtra("id", notificationId);
		return PendingIntent.getBroadcast(context, notificationId, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * group_id is the negation of the id used by getCurrentGroupId and Group.getId, because the
	 * checks below compare against -group_id.
	 */
	public static void showMessageNotification(Message2 msg, long group_id) {
		if(!PushSettingsChecker.isMessagePushEnabled(group_id)){
			AdminLog.logInfo("MyFirebaseMessagingService: messages notifications display disabled for " + group_id);
			return;
		}

		// Nothing is shown while ConversationFragment reports this peer as open and visible.
		if(ConversationFragment.currentPeerId==msg.getPeerId() && ConversationFragment.visibleCount>0){
			AdminLog.logInfo("MyFirebaseMessagingService: new message notification cancelled.");
			return;
		}

		AdminLog.logInfo("MyFirebaseMessagingService: new message notification for " + group_id);

		Context context = App.getInstance();

		// Gives one notification per peer and community. For example, peer 123 with group_id -45
		// gives 123 - (-45) + 6000 = 6168.
		int notificationId = (int) (msg.getPeerId() - group_id) + 6000;

		//noinspection unchecked
		ArrayList<Message2> messages=(ArrayList<Message2>) notificationsByPeer.get(notificationId);

		if(messages==null){
			messages=new ArrayList<>();
			notificationsByPeer.put(notificationId, messages);
		}

		boolean process=true;

		// an edited message only replaces an already shown one
		if(msg.isEdited()){
			process=true;
			// Replaces the stored copy with the same id in place, keeping its position. If nothing
			// matches, process stays true and the method returns, so an edit of a message that was
			// never shown produces no notification.
			for(int i=0; i<messages.size(); i++){
				Message2 cmsg=messages.get(i);
				if(cmsg.getId()==msg.getId()){
					messages.remove(i);
					messages.add(i, msg);
					process=false;
				}
			}

			if(process)
				return;
		}

		// Only new messages are appended; a replaced edit is already in the list.
		if(process)
			messages.add(msg);

		// Caps the history at 200 by dropping the oldest entry. One message is added per call, so
		// one removal is enough.
		if(messages.size()>200)
			messages.remove(0);

		String name = "";
		String photo = null;

		// Any other sender type leaves an empty name and no photo, so no large icon is loaded.
		if (msg.getSender() instanceof UserProfile) {
			name = ((UserProfile) msg.getSender()).getFullName();
			photo = ((UserProfile) msg.getSender()).getPhoto();
		} else if (msg.getSender() instanceof Group) {
			name = ((Group) msg.getSender()).getName();
			photo = ((Group) msg.getSender()).getPhoto();
		}

		Intent notificationIntent = new Intent(context, WrapperActivity.class);
		notificationIntent.putExtra("fragment_id", 64);
		notificationIntent.putExtra("from_notification", true);
		notificationIntent.putExtra("owner_id", group_id);
		notificationIntent.putExtra("peer_id", msg.getPeerId());

		if(AccountManager.getCurrentGroupId()==-group_id)
			App.startLongPoll(group_id, false);

		String groupName = "";
		// Resolves the community name for the ticker and sub text. It stays empty when the group
		// list is null or has no match.
		ArrayList<Attachment> groups = AccountManager.getGroups(true);

		if(groups != null) {
			for (Attachment item : groups) {
				Group entry = (Group) item;
				if (entry.getId() == -group_id) {
					groupName = entry.getName();
					break;
				}
			}
		}

		// A unique action makes each Intent distinct under Intent.filterEquals. The PendingIntent
		// below uses request code 0 and no flags, so an equal Intent would otherwise reuse an
		// earlier PendingIntent with its old extras.
		notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

		Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pi=PendingIntent.getActivity(context, 0, notificationIntent, 0);

		final NotificationCompat.Builder builder;

		// On Android O and later the builder is bound to the channel that
		// createNotificationChannel creates.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(context, "vk_admin_notifications");
		}
		else {
			//noinspection deprecation
			builder = new NotificationCompat.Builder(context);
		}

		// Element 1 of buildDisplayParts is used as the display text, both here and for each line
		// of the style.
		String tickerText=groupName+": "+(String)msg.buildDisplayParts()[1];

		builder.setSmallIcon(R.drawable.ic_stat_email)
				.setTicker(tickerText)
				.setAutoCancel(true)
				.setSubText(groupName)
				.setDeleteIntent(createDeleteIntent(notificationId, context))
				.setContentIntent(pi);

		NotificationCompat.MessagingStyle style=new NotificationCompat.MessagingStyle(context.getString(R.string.you));
		// For example, 3 stored messages give the sender name followed by x_new_messages formatted
		// with 3.
		style.setConversationTitle(name+" "+String.format(context.getString(R.string.x_new_messages), messages.size()));

		// Every stored message is re-added on each update, with its date converted from seconds to
		// milliseconds.
		for(Message2 m : messages)
			style.addMessage((String)m.buildDisplayParts()[1], m.getDate()*1000L, CommonUtils.getSenderName(m.getSender()));

		builder.setStyle(style);

		String replyLabel = context.getString(R.string.reply);
		RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply").setLabel(replyLabel).build();

		// Quick Reply
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Intent replyIntent = new Intent(context, NotificationsBroadcastReceiver.class);
			replyIntent.putExtra("action", "key_text_reply");
			replyIntent.putExtra("peer_id", msg.getPeerId());
			replyIntent.putExtra("owner_id", -group_id);
			replyIntent.putExtra("notification_id", notificationId);

			replyIntent.setAction(Long.toString(System.currentTimeMillis()));
			// Request code 100 is shared by all conversations. The timestamp action keeps each
			// reply Intent distinct, so FLAG_UPDATE_CURRENT does not rewrite another
			// conversation's extras.
			final PendingIntent pendingIntentYes = PendingIntent.getBroadcast(context.getApplicationContext(), 100, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Action action =
					new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp, replyLabel, pendingIntentYes)
							.addRemoteInput(remoteInput)
							.setAllowGeneratedReplies(true)
							.build();

			builder.addAction(action);
		}

		// The mode is passed to NotificationSettings.buildNotification, and delta is measured from
		// the newest stored message. For example, 6 messages with the newest 30 s old give 2, 3
		// messages 45 s old give 1, and 3 messages 90 s old give 0. Edits always use 2.
		int notifierMode = 0;

		if(!msg.isEdited()){
			if(messages.size()>0){
				long delta = System.currentTimeMillis() - messages.get(messages.size() - 1).getDate() * 1000L;

				if (messages.size() > 5 && delta < 120000)
					notifierMode = 2;
				else if (messages.size() > 1 && delta < 60000)
					notifierMode = 1;
				else
					notifierMode = 0;
			}
		}
		else
			notifierMode = 2;

		// With a photo, posting waits for Picasso. Both callbacks post the notification, with or
		// without the circular large icon, and then release the target.
		if(photo!=null && photo.length()>0){
			AdminLog.logInfo("Picasso loading "+photo);

			// Copied into final locals so the anonymous Target can capture them.
			final int nm = notifierMode;
			final int nid = notificationId;

			Target target=new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					AdminLog.logInfo("Picasso loaded");
					builder.setLargeIcon(bitmap);
					postNotification(context, "default", nid, builder, nm, group_id);
					picassoTargets.remove(this);
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable drawable) {
					AdminLog.logInfo("Picasso failed");
					postNotification(context, "default", nid, builder, nm, group_id);
					picassoTargets.remove(this);
				}

				@Override
				public void onPrepareLoad(Drawable drawable) { }
			};
			picassoTargets.add(target);

			RequestCreator requestCreator= Picasso.get().load(photo);
			requestCreator.transform(new CircleTransform());
			requestCreator.into(target);
		}
		else{
			postNotification(context, "default", notificationId, builder, notifierMode, group_id);
		}
	}

	/**
	 * Does nothing below Android O or when the channel already exists, so it can be called before
	 * every post.
	 */
	public static void createNotificationChannel(Context context){
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager.getNotificationChannel("vk_admin_notifications") == null) {
				String name = context.getString(R.string.notifications);
				NotificationChannel android = new NotificationChannel("vk_admin_notifications", name, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(android);
			}
		}
	}

	private void postOnHandler(Runnable action){
		handler.post(action);
	}

	/**
	 * Stores the count under "unread_dialogs" for the given id and asks App to send a counters
	 * update; handleVkPush passes -gid.
	 */
	private void updateUnreadCount(long gid, int value) {
		AccountManager.getGroupsManager().setUnreadCount(gid, "unread_dialogs", value);
		App.sendCountersUpdate();
	}

	/**
	 * Parses one data push. gid starts as the negated current group id and is replaced by "to_id"
	 * when present, so the payload decides which community the push belongs to.
	 */
	private void handleVkPush(final Map<String, String> data) {
		AdminLog.logInfo("Push has come from vk");

		if (!AppSettings.isAllowPushFromVk()) {
			AdminLog.logInfo("VK pushes disabled");
			return;
		}

		try {
			long gid = -AccountManager.getCurrentGroupId();
			String type = data.get("type");
			// A push without "type" is ignored.
			if(type==null)
				return;

			if(data.containsKey("to_id")) {
				String to_id = data.get("to_id");
				if (to_id != null) {
					gid = Long.parseLong(to_id);
				}
			}

			// body is null when absent and otherwise the formatted text; title and url may be
			// null.
			String body=data.containsKey("body")?TextFormatter.formatText(data.get("body")).toString():null;
			String title=data.get("title");
			String url=data.get("url");

			String imageUrl = null;

			// "image" is parsed as a JSON array, and only an entry whose width is exactly 200 is
			// used; otherwise imageUrl stays null. Any exception thrown while parsing is caught
			// below and ends the push.
			if(data.containsKey("image")){
				JSONArray json = new JSONArray(data.get("image"));

				for(int i = 0; i < json.length(); i++){
					JSONObject img = json.optJSONObject(i);
					int w = img.optInt("width");
					if(w == 200){
						imageUrl = img.optString("url");
						break;
					}
				}
			}

			if (type.equals("msg")) {
				// Message pushes are dropped while long poll is active for this community, unless
				// isAllowPushFromVkLongpoll permits both.
				if (LongPollService.isLongPollActive(gid) && !AppSettings.isAllowPushFromVkLongpoll()) {
					AdminLog.logInfo("Long poll for " + gid + " is active. Push rejected.");
					return;
				}

				// "badge" is parsed as the unread dialogs count. A non-numeric value throws and
				// abandons the whole push.
				String counter = data.get("badge");
				if (counter != null) {
					int cnt = Integer.parseInt(counter);
					AdminLog.logInfo("counter: " + counter);
					updateUnreadCount(-gid, cnt);
				}

				Message2 msg = new Message2();

				String from_id=data.get("from_id");
				if(from_id!=null)
					msg.setFromId(Long.parseLong(from_id));

				// The peer is set to the sender id, so the conversation is keyed by the sender.
				msg.setPeerId(msg.getFromId());

				msg.setBody(body);

				final String id = data.get("id");
				if (id != null) {
					// Only the part after the last underscore is parsed, so "12_345" gives 345. An
					// id without an underscore is parsed whole.
					msg.setId(Long.parseLong(id.substring(id.lastIndexOf("_") + 1)));
				}

				// The arrival time in seconds stands in for the message date and feeds the
				// notifier mode delta.
				msg.setDate(System.currentTimeMillis() / 1000);
				msg.setRead(false);

				final long cgid = gid;
				// Deferred to the handler thread, after the account switch queued in
				// onMessageReceived.
				postOnHandler(() -> new LongPollMessagesHelper(null, null).addMessage(msg, msg.getFromId(), cgid));
			} else if (!type.contains("erase") && ((body!=null && body.length()>0) || (imageUrl!=null && imageUrl.length()>0))) {
				final String cimg = imageUrl;
				final String cbody = body;
				final String ctype = type;
				final String curl = url;
				final long cgid = gid;
				final String ctitle = title;
				postOnHandler(() -> showEventNotification(cimg, cbody, ctype, curl, cgid, System.currentTimeMillis() / 1000, ctitle));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Keeps one notification per community for non-message events. Each event is stored as {image,
	 * body, type, url, gid, timestamp, title}, and the whole list is rebuilt into the style on
	 * every call.
	 */
	private void showEventNotification(String image, String body, String type, String url, long gid, long timestamp, String title){
		Context context=App.getInstance();

		// For example, gid 45 gives 9045.
		int notificationId = (int)gid + 9000;

		@SuppressWarnings("unchecked") ArrayList<Object[]> events = (ArrayList<Object[]>) notificationsByPeer.get(notificationId);

		if(events == null){
			events = new ArrayList<>();
			notificationsByPeer.put(notificationId, events);
		}

		// Positions are relied on below: 1 is the body, 5 the timestamp as a long in seconds, and
		// 6 the title.
		events.add(new Object[]{image, body, type, url, gid, timestamp, title});

		if(events.size()>200)
			events.remove(0);

		// receive group name
		String groupName = "";
		ArrayList<Attachment> groups = AccountManager.getGroups(true);

		if(groups != null) {
			for (Attachment item : groups) {
				Group entry = (Group) item;
				if (entry.getId() == -gid) {
					groupName = entry.getName();
					break;
				}
			}
		}

		// send broadcast about new notifications

		Intent intent = new Intent("com.vk.admin.broadcast.notifications");
		intent.putExtra("group_id", -gid);
		// The local broadcast carries -gid and is sent for every stored event.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// increase counter

		int cnt = AccountManager.getGroupsManager().getUnreadCount(-gid, "events");

		Intent notificationIntent;

		// A single event opens its url through LinkAction or the wrapper, flagged
		// from_event_notification only when no events were unread before. Several events open
		// screen 115: in MainActivity for the current community after removing its cached
		// notifications list, otherwise in WrapperActivity with the group name.
		if(events.size() == 1) {
			if(url != null)
				notificationIntent = LinkAction.getIntent(context, url);
			else
				notificationIntent = new Intent(context, WrapperActivity.class);
			if(cnt == 0)
				notificationIntent.putExtra("from_event_notification", true);
		}
		else if(AccountManager.getCurrentGroupId() == (-gid)){
			ItemCache.getInstance().getItemCache().remove("notifications_" + (-gid));

			notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("fragment_id", 115);
		}
		else{
			notificationIntent = new Intent(context, WrapperActivity.class);
			notificationIntent.putExtra("fragment_id", 115);
			notificationIntent.putExtra("group_name", groupName);
		}
		notificationIntent.putExtra("group_id", -gid);

		// update counters

		AccountManager.getGroupsManager().setUnreadCount(-gid, "events", cnt+1);
		App.sendCountersUpdate();

		notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

		PendingIntent pi=PendingIntent.getActivity(context, 0, notificationIntent, 0);

		final NotificationCompat.Builder builder;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(context, "vk_admin_notifications");
		}
		else {
			//noinspection deprecation
			builder = new NotificationCompat.Builder(context);
		}

		builder.setSmallIcon(R.drawable.ic_stat_notifications)
				.setTicker(body)
				.setAutoCancel(true)
				.setSubText(groupName)
				.setDeleteIntent(createDeleteIntent(notificationId, context))
				.setContentIntent(pi);

		// title is the style's user name and also the sender of each event line.
		NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(title);
		style.setConversationTitle(summaryFormatter.format(events.size()));

		for(Object[] m : events)
			style.addMessage((String)m[1], 1000L * (long) m[5], (String)m[6]);

		builder.setStyle(style);

		int notifierMode = 0;

		if(events.size() > 0) {
			// Timestamps are the arrival time, so delta is near zero for the event just added. One
			// event gives 0, two to five give 1, and more than five give 2.
			long delta = System.currentTimeMillis() - ((long) events.get(events.size() - 1)[5]) * 1000;

			if (events.size() > 5 && delta < 120000)
				notifierMode = 2;
			else if (events.size() > 1 && delta < 60000)
				notifierMode = 1;
		}

		// The image is loaded only for a lone event; grouped events get no large icon.
		if(events.size() == 1 && image != null && image.length() > 0) {
			AdminLog.logInfo("Picasso loading " + image);

			final int nm = notifierMode;

			Target target=new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					AdminLog.logInfo("Picasso loaded");
					builder.setLargeIcon(bitmap);
					postNotification(context, "default", notificationId, builder, nm, gid);
					picassoTargets.remove(this);
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable drawable) {
					AdminLog.logInfo("Picasso failed");
					postNotification(context, "default", notificationId, builder, nm, gid);
					picassoTargets.remove(this);
				}

				@Override
				public void onPrepareLoad(Drawable drawable) { }
			};
			picassoTargets.add(target);

			RequestCreator requestCreator= Picasso.get().load(image);
			requestCreator.transform(new CircleTransform());
			requestCreator.into(target);
		}
		else {
			builder.setLargeIcon(null);
			postNotification(context, "default", notificationId, builder, notifierMode, gid);
		}
	}
}
