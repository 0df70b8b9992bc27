/*
 * A composer bar for writing comments or chat messages, with reply and edit banners, an attachment
 * strip, an emoji and sticker keyboard and a send button. Pending reply and edit state sits in
 * static maps keyed by uniqueId, so it outlives any one view instance, and setUniqueID reinstates
 * it on a new bar. A send click either hands a built Comment to a CommentListener (directly or
 * through a send-as popup menu) or hands a built Message2 to a MessageSendListener. When there is
 * nothing to send and a templates builder is set, the click opens TemplatesActivity instead. Most
 * state changes end in updateSendButton, which keeps the button icon in step with the content.
 */
package com.vk.admin.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vanniktech.emoji.EmojiEditText;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.TemplatesActivity;
import com.vk.admin.adapters.ItemListAdapter;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.AttachmentItem;
import com.vk.admin.model.Comment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.Sticker;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.NoUnderlineSpan;
import com.vk.admin.views.emoji.EmojiStickersKeyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CommentBar extends FrameLayout {

	private ImageButton sendButton;
	private ImageButton attachButton;
	/**
	 * Text being composed; every send path reads from it, and clearComposer empties it.
	 */
	EmojiEditText editText;
	private MyTextView replicantName;
	private ImageButton closeButton;
	private ViewGroup replyLayout;
	private HorizontalScrollView attachmentsScroll;
	private ViewGroup attachmentsLayout;
	private ImageView replyIcon;
	Context context;

	/**
	 * Messages being replied to or forwarded, keyed by the bar's uniqueId and sorted by date.
	 * Because the map is static, every bar in the process shares it.
	 */
	private static Map<String, ArrayList<Attachment>> replyMessages = new HashMap<>();

	/**
	 * Pending reply target (replyComments), edited message (editMessages) and edited comment
	 * (editComments), each keyed by uniqueId. At most one entry per key per map.
	 */
	private static Map<String, Comment> replyComments = new HashMap<>();
	private static Map<String, Message2> editMessages = new HashMap<>();
	private static Map<String, Comment> editComments = new HashMap<>();

	ImageButton smileysButton;
	CommentListener listener;
	/**
	 * Cast to Group wherever it is read, so only Group values can be used as the send-as-admin
	 * identity.
	 */
	Attachment group;
	private String uniqueId;

	private ArrayList<AttachmentItemView> attachments;
	/**
	 * Extra attachment view, shown ahead of the attachment list. hasAnyContent counts it as
	 * content, but hasTextOrAttachments does not, so it alone does not allow a comment to be sent.
	 */
	private AttachmentItemView place;
	private long groupId;
	/**
	 * True only after setGroup receives a group whose admin level is above 1. It shows the "as
	 * admin" menu item and also forces the menu on a text send.
	 */
	private boolean hasMultipleSenders = false;
	private boolean isChannel;
	/**
	 * Whether the "choose sender" item is shown in the send menu.
	 */
	private boolean canChooseSender = true;
	private boolean showReplicantName = true;
	EmojiStickersKeyboard stickersKeyboard;
	private TemplatesActivity.ParametersBuilder templatesBuilder;
	boolean stickersEnabled = true;

	public CommentBar(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public CommentBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public CommentBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	/**
	 * Rebuilds the text from its plain string, so any spans already present (such as a coloured
	 * reply prefix) are dropped and the cursor returns to the start.
	 */
	public void appendText(String text) {
		editText.setText(editText.getText().toString() + text);
	}

	public void setAttachButtonListener(OnClickListener l) {
		attachButton.setOnClickListener(l);
	}


	public void setAttachments(ArrayList<AttachmentItemView> attachments) {
		this.attachments = attachments;
		updateAttachments();
	}

	public void setCanChooseSender(boolean canChooseSender) {
		this.canChooseSender = canChooseSender;
	}

	/**
	 * Passing false stores the flag but does not refresh the button; the icon changes on the next
	 * update.
	 */
	public void setChannel(boolean isChannel) {
		this.isChannel = isChannel;
		if (isChannel) {
			updateSendButton();
		}
	}

	/**
	 * clearComposer has to run before the put. It removes every map entry for this uniqueId, so
	 * running it afterwards would erase the edit being started. Stickers are turned off while
	 * editing.
	 */
	public void setEdit(Comment comment) {
		clearComposer();
		replyIcon.setImageResource(R.drawable.ic_settings_black_24dp);
		editComments.put(uniqueId, comment);
		editText.setText(comment.getText());
		replicantName.setText(context.getString(R.string.edit));
		replyLayout.setVisibility(VISIBLE);
		editText.setSelection(editText.getText().length());
		setStickersEnabled(false);
		updateSendButton();
	}

	public void setGroup(Attachment group) {
		this.group = group;
		if (group != null) {
			// Only Group is supported here. An admin level above 1 enables the "as admin" item in
			// the send menu.
			hasMultipleSenders = ((Group) group).getAdminLevel() > 1;
		}
	}

	public void setGroupID(long groupId) {
		this.groupId = groupId;
	}

	public void setListener(CommentListener listener) {
		this.listener = listener;
	}

	/**
	 * Values other than the two mode constants are stored but leave the hint unchanged. The send
	 * click treats any value other than MODE_COMMENT as message mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		switch (mode) {
			case MODE_COMMENT:
				editText.setHint(R.string.comment);
				break;
			case MODE_MESSAGE:
				editText.setHint(R.string.message);
				break;
		}
	}

	public void setPlace(AttachmentItemView place) {
		this.place = place;
		updateAttachments();
	}

	/**
	 * Drops a pending comment edit but leaves any reply-message entry in place. When
	 * showReplicantName is on, the name plus ", " is prefixed to the current text and coloured.
	 * For example, name "Ann" with text "hi" gives "Ann, hi", with the span over indices 0 to 5.
	 * If the author is neither a UserProfile nor a Group, the name stays empty and only ", " is
	 * coloured.
	 */
	public void setReplyToComment(Comment comment) {
		if (comment == null) return;
		editComments.remove(uniqueId);
		replyIcon.setImageResource(R.drawable.ic_reply_black_24dp);
		replyComments.put(uniqueId, comment);
		String name = "";
		String short_name = "";
		long id = 0;
		if (comment.getAttachment() instanceof UserProfile) {
			UserProfile user = (UserProfile) comment.getAttachment();
			name = user.getFirstName();
			short_name = user.getDisplayName();
			id = user.getId();

		} else if (comment.getAttachment() instanceof Group) {
			Group group = (Group) comment.getAttachment();
			name = group.getName();
			short_name = name;
			id = group.getId();
		}
		if (showReplicantName) {
			String commentText = name + ", " + editText.getText().toString();
			Spannable spanText = new SpannableString(commentText);
			spanText.setSpan(new ForegroundColorSpan(ThemeColors.getCachedInstance().getPrimaryColor()), 0, name.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			editText.setText(spanText, TextView.BufferType.SPANNABLE);
		}
		replicantName.setText(context.getString(R.string.answer_to) + " " + short_name);
		replyLayout.setVisibility(VISIBLE);
		editText.setSelection(editText.getText().length());
		updateSendButton();
	}

	/**
	 * Stores a date-ascending copy, so the caller's list order is left alone. Every element must
	 * be a Message2 or the comparator cast fails. The banner shows the sender's name for a single
	 * message, the generic one-message text when that name is null or empty, and otherwise the
	 * count formatted into x_messages (3 messages gives "3").
	 */
	public void setReplyToMessages(final ArrayList<Attachment> messages) {
		replyMessages.remove(uniqueId);
		replyIcon.setImageResource(R.drawable.ic_reply_black_24dp);
		ArrayList<Attachment> sortedMessages = new ArrayList<>(messages);
		Collections.sort(sortedMessages, new Comparator<Attachment>() {
			@Override
			public int compare(Attachment m1, Attachment m2) {
				return Long.valueOf(((Message2) m1).getDate()).compareTo(((Message2) m2).getDate());
			}
		});
		replyMessages.put(uniqueId, sortedMessages);
		if (messages.size() == 1) {
			Message2 message = (Message2) messages.get(0);
			if (CommonUtils.getSenderName(message.getSender()) == null || CommonUtils.getSenderName(message.getSender()).length() == 0) {
				replicantName.setText(context.getString(R.string.one_message));
			} else {
				replicantName.setText(CommonUtils.getSenderName(message.getSender()));
			}
		} else {
			replicantName.setText(String.format(context.getString(R.string.x_messages), String.valueOf(messages.size())));
		}
		replyLayout.setVisibility(VISIBLE);
		updateSendButton();
	}

	public void setShowReplicantNameInEditText(boolean showReplicantName) {
		this.showReplicantName = showReplicantName;
	}

	public void setStickersEnabled(boolean areStickersEnabled) {
		stickersEnabled = areStickersEnabled;
		if (stickersKeyboard != null) {
			stickersKeyboard.setAreStickersEnabled(areStickersEnabled);
		}
	}


	/**
	 * Each call adds one more text watcher, and each watcher refreshes the send button on every
	 * keystroke so it can switch between the templates icon and the send icon.
	 */
	public void setTemplatesParametersBuilder(TemplatesActivity.ParametersBuilder builder) {
		templatesBuilder = builder;
		addTextWatcher(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSendButton();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		updateSendButton();
	}

	/**
	 * Restores state saved under this id in a fixed order, and each restore can delete what later
	 * checks look for. setReplyToComment removes the edit comment, and both setEdit overloads call
	 * clearComposer, which removes every entry for the id. So after a reply-comment restore, a
	 * saved message edit still wins and the reply is cleared again. clearComposer also empties the
	 * text and calls onCleared.
	 */
	public void setUniqueID(String uniqueID) {
		this.uniqueId = uniqueID;
		if (replyComments.containsKey(uniqueId)) {
			setReplyToComment(replyComments.get(uniqueId));
		}
		if (editComments.containsKey(uniqueId)) {
			setEdit(editComments.get(uniqueId));
		}
		if (editMessages.containsKey(uniqueId)) {
			setEdit(editMessages.get(uniqueId));
		}
		if (replyMessages.containsKey(uniqueId)) {
			setReplyToMessages(replyMessages.get(uniqueId));
		}
	}

	private Message2 createStickerMessage(int stickerId) {
		Message2 message = getBaseMessage();
		message.setAttachments(createStickerAttachment(stickerId));
		message.setStickerId(stickerId);
		return message;
	}

	/**
	 * Builds a single-item attachment of type "sticker", already marked loaded and processed so it
	 * can be shown at once, with the sticker's photo URLs filled in from its id.
	 */
	private AttachmentInfo createStickerAttachment(int stickerId) {
		AttachmentInfo attachment = new AttachmentInfo();
		attachment.setLoaded(true);
		attachment.setProcessed(true);
		AttachmentItem attachmentItem = new AttachmentItem();
		attachmentItem.setType("sticker");
		Sticker sticker = new Sticker();
		sticker.setId(stickerId);
		sticker.loadPhotoUrls();
		attachmentItem.setAttachment(sticker);
		ItemList itemListWithAttachments = new ItemList(AttachmentItem.class);
		itemListWithAttachments.getItems().add(attachmentItem);
		attachment.setItems(itemListWithAttachments);
		return attachment;
	}

	/**
	 * Used only for comment sends. It checks text and the attachment list but ignores place and
	 * any pending reply or edit.
	 */
	private boolean hasTextOrAttachments() {
		if (editText.getText().length() > 0 || (attachments != null && attachments.size() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gates the templates shortcut. Here a pending edit, a pending forwarded-message reply or a
	 * place view counts as content even when the text is empty; a pending comment reply does not.
	 */
	private boolean hasAnyContent() {
		if (editText.length() > 0) return true;
		if (attachments != null && attachments.size() > 0) return true;
		// A pending reply or edit counts as content only under this bar's uniqueId.
		if (replyMessages.containsKey(uniqueId) || editComments.containsKey(uniqueId) || editMessages.containsKey(uniqueId)) return true;
		if (place != null) return true;
		return false;
	}

	/**
	 * Template for a locally created outgoing message. The random id comes from randomInRange(0,
	 * Integer.MAX_VALUE - 1), and the date is in whole seconds, so 1,999 ms becomes 1. It is
	 * marked as sending and unread, and is sent by the current account.
	 */
	private Message2 getBaseMessage() {
		Message2 baseMessage = new Message2();
		baseMessage.setRandomId(CommonUtils.randomInRange(0, Integer.MAX_VALUE - 1));
		baseMessage.setOut(true);
		baseMessage.setDate(System.currentTimeMillis() / 1000);
		baseMessage.setSending(true);
		baseMessage.setRead(false);
		baseMessage.setFromId(AccountManager.getCurrentUser().getId());
		baseMessage.setSender(AccountManager.getCurrentUser());
		return baseMessage;
	}

	/**
	 * Does nothing without a templates builder. With one, content gives a blue send icon; no
	 * content in a channel gives a gray send icon; no content elsewhere gives the templates icon
	 * with a matching accessibility label.
	 */
	private void updateSendButton() {
		if (templatesBuilder != null) {
			boolean hasContent = hasAnyContent();
			if (hasContent || isChannel) {
				sendButton.setImageResource(hasContent ? R.drawable.ic_send_blue_28dp : R.drawable.ic_send_gray_28dp);
				sendButton.setContentDescription(getContext().getString(R.string.send));
			} else {
				sendButton.setImageResource(R.drawable.ic_templates_black_28dp);
				sendButton.setContentDescription(getContext().getString(R.string.templates));
			}
		}
	}

	/**
	 * Called from every constructor after context is stored. It inflates the layout into this
	 * FrameLayout and looks up the child views, so any other method that touches a view depends on
	 * it having run.
	 */
	private void initViews() {
		LayoutInflater.from(context).inflate(R.layout.comment_bar, this);
		sendButton = (ImageButton) findViewById(R.id.send_button);
		attachButton = (ImageButton) findViewById(R.id.attachments_button);
		editText = (EmojiEditText) findViewById(R.id.edit_text);
		replicantName = (MyTextView) findViewById(R.id.replicant_name);
		MyTextView replicantText = (MyTextView) findViewById(R.id.replicant_text);
		closeButton = (ImageButton) findViewById(R.id.close);
		replyLayout = (ViewGroup) findViewById(R.id.reply_layout);
		attachmentsScroll = (HorizontalScrollView) findViewById(R.id.attachments_scroll);
		attachmentsLayout = (ViewGroup) findViewById(R.id.attachments_layout);
		replyIcon = (ImageView) findViewById(R.id.reply);
		smileysButton = (ImageButton) findViewById(R.id.smileys_button);
		editText.setEmojiSize(CommonUtils.dpToPx(20));

		smileysButton.setOnClickListener(new SmileysButtonListener());


		// Closing the banner cancels a reply or edit. The text is cleared only when a comment edit
		// was pending.
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				CommentBar.this.cancelReplyOrEdit();
			}
		});

		ThemeColors.getCachedInstance();
		replicantName.setTextColor(ThemeColors.getCachedInstance().getAccentColor());


		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Comment mode sends nothing when there is no listener or no text or attachments.
				// An edit, or a bar with neither the admin option nor the choose-sender option,
				// sends at once as the current user. Otherwise the user picks the sender from a
				// popup. In every branch the composer is cleared only when sendComment returns
				// true.
				if (mode == MODE_COMMENT) {
					if (listener != null && hasTextOrAttachments()) {
						if (editComments.containsKey(uniqueId) ||
								(!hasMultipleSenders && !canChooseSender)) {
							if (listener.sendComment(null, createCommentWithText(null))) {
								clearComposer();
							}
						} else {
							PopupMenu popupMenu = createSendMenu(v);
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(final MenuItem item) {
									switch (item.getItemId()) {
										// Sends as the group given to setGroup, using its id both
										// as the target and as the comment's author.
										case R.id.as_admin:
											if (listener.sendComment(((Group) group).getId(), createCommentWithText((Group) group))) {
												clearComposer();
											}
											break;
										case R.id.as_me:
											if (listener.sendComment(null, createCommentWithText(null))) {
												clearComposer();
											}
											break;
										// Opens the group list. The comment is built and sent only
										// when a group is tapped; if no group qualifies, a toast
										// appears and nothing is sent.
										case R.id.choose_sender:
											showGroupChooser(new UserGroupListAdapter.OnSelectionChangedListener() {
												@Override
												public void onItemClick(final Attachment item, final int pos) {
													Group group = (Group) item;
													if (listener.sendComment(group.getId(), createCommentWithText(group))) {
														clearComposer();
													}
												}

												@Override
												public void onSelectionChanged() {

												}
											});
											break;
										default:
											break;
									}
									return true;
								}
							});
						}
					}
				} else {
					// Message mode: with a templates builder and no content, a channel bar does
					// nothing and any other bar opens templates (context must be an Activity).
					// Otherwise the listener must be a MessageSendListener, and the message is
					// built and the composer cleared whatever sendMessage returns.
					if (templatesBuilder != null && !hasAnyContent()) {
						if (!isChannel) {
							TemplatesActivity.launch((Activity) context, groupId, templatesBuilder);
						}
						return;
					}
					((MessageSendListener) listener).sendMessage(buildSendMessage());
				}
			}
		});

		updateSendButton();
	}

	/**
	 * In an edit, the stored message object is reused and its attachments are reset to null. The
	 * body is the plain text, so spans are not kept. Each replied-to message adds its id to the
	 * forward list; a clone flagged as forwarded is also added, unless cloning throws, in which
	 * case the id stays but no copy is added.
	 */
	private Message2 buildSendMessage() {
		Message2 message;
		if (editMessages.containsKey(uniqueId)) {
			message = editMessages.get(uniqueId);
			message.setAttachments((AttachmentInfo) null);
		} else {
			message = getBaseMessage();
		}
		message.setBody(new SpannableString(editText.getText()).toString());
		if (replyMessages.containsKey(uniqueId)) {
			ArrayList<Attachment> replyMessages = CommentBar.replyMessages.get(uniqueId);
			ArrayList<Long> forwardMessageIds = new ArrayList<>();
			ArrayList<Attachment> forwardMessages = new ArrayList<>();
			for (Attachment item : replyMessages) {
				Message2 msg = (Message2) item;
				forwardMessageIds.add(msg.getId());
				try {
					Message2 msgCopy = (Message2) msg.clone();
					msgCopy.setForwarded(true);
					forwardMessages.add(msgCopy);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}

			message.setForwardMessageIds(CommonUtils.joinIds(forwardMessageIds));
			message.setForwardedMessages(forwardMessages);
		}

		// Runs after the reply data has been read, because it removes the reply entry that the
		// loop above depends on.
		clearComposer();

		return message;
	}

	/**
	 * Rebuilds the strip from scratch each time, with place first and then the attachment views in
	 * list order. The strip is hidden only when both are absent.
	 */
	private void updateAttachments() {
		attachmentsLayout.removeAllViews();
		int v = GONE;
		if (place != null) {
			attachmentsLayout.addView(place);
			v = VISIBLE;
		}
		if (attachments != null && attachments.size() > 0) {
			for (View view : attachments) {
				attachmentsLayout.addView(view);
			}
			v = VISIBLE;
		}
		attachmentsScroll.setVisibility(v);
		updateSendButton();
	}

	/**
	 * Always removes the reply and edit state and restores the sticker flag on the field. The
	 * keyboard itself picks the flag up again on its next toggle.
	 */
	private void cancelReplyOrEdit() {
		if (editComments.containsKey(uniqueId)) {
			clearComposer();
		}
		replyComments.remove(uniqueId);
		editComments.remove(uniqueId);
		replyMessages.remove(uniqueId);
		editMessages.remove(uniqueId);
		replyLayout.setVisibility(GONE);
		stickersEnabled = true;
		updateSendButton();
	}

	public void showKeyboard() {
		editText.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
	}

	/**
	 * Resets text, every pending reply and edit for this uniqueId, the banner and the sticker
	 * flag. The instanceof check holds for any non-null listener, so onCleared runs whenever a
	 * listener is set.
	 */
	public void clearComposer() {
		editText.getText().clear();
		replyComments.remove(uniqueId);
		editComments.remove(uniqueId);
		editMessages.remove(uniqueId);
		replyMessages.remove(uniqueId);
		replyLayout.setVisibility(View.GONE);
		stickersEnabled = true;
		updateSendButton();
		if (listener instanceof CommentListener) {
			listener.onCleared();
		}
	}

	/**
	 * Runs of three or more newlines collapse to two, so "a\n\n\n\nb" becomes "a\n\nb".
	 * NoUnderlineSpan then covers the whole text. The result is marked editable.
	 */
	private Comment createCommentWithText(final Group g) {
		Comment comment = createComment(g);
		Spannable s = new SpannableString(editText.getText().toString().replaceAll("\n\n\n+", "\n\n"));
		s.setSpan(new NoUnderlineSpan(), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		comment.setText(s);
		comment.setCanEdit(true);
		return comment;
	}

	/**
	 * When an edit is pending, the stored comment object itself is changed and returned, with its
	 * meta cleared and the group argument ignored. A new comment gets a negative random id and a
	 * date in seconds. Its fromId is the negated group id for a group (group 123 gives -123), or
	 * the user id otherwise. A pending reply adds the target comment id, its author's name as raw
	 * text, and the author's fromId.
	 */
	private Comment createComment(final Group g) {
		Comment comment = new Comment();
		Comment editComment = editComments.get(uniqueId);
		if (editComment != null) {
			comment = editComment;
			comment.setMeta(null);
		} else {
			comment.setId(CommonUtils.randomInRange(-Integer.MAX_VALUE, -1));
			comment.setDate(System.currentTimeMillis() / 1000);
			comment.setAttachment(g != null ? g : AccountManager.getCurrentUser());
			comment.setFromId(g != null ? -g.getId() : AccountManager.getCurrentUser().getId());
			Comment replyComment = replyComments.get(uniqueId);
			if (replyComment != null) {
				comment.setReplyToCommentId(replyComment.getId());
				String name = null;
				if (replyComment.getAttachment() instanceof UserProfile) {
					UserProfile u = (UserProfile) replyComment.getAttachment();
					name = u.getDisplayName();
				} else if (replyComment.getAttachment() instanceof Group) {
					Group group2 = (Group) replyComment.getAttachment();
					name = group2.getName();
				}
				comment.setRawText(name);

				comment.setReplyToUserId(replyComment.getFromId());
			}
		}
		// Set on every path, the edited comment included.
		comment.setSticky(true);
		return comment;
	}

	/**
	 * Lists only groups with admin level of at least 2, closed level 0 and more than 50 members.
	 * With none, a toast appears and the callback is never called. The list runs in reverse so its
	 * first item sits at the bottom, next to the send button.
	 */
	private void showGroupChooser(final UserGroupListAdapter.OnSelectionChangedListener listener) {
		final RecyclerView groupList = new RecyclerView(context);
		groupList.setPadding(0, CommonUtils.dpToPx(8), 0, CommonUtils.dpToPx(8));
		groupList.setClipToPadding(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setReverseLayout(true);
		groupList.setLayoutManager(layoutManager);
		ArrayList<Attachment> _groups = AccountManager.loadGroups();
		ArrayList<Attachment> groups = new ArrayList<>();
		for (Attachment a : _groups) {
			Group group = (Group) a;
			if (group.getAdminLevel() >= 2 && group.getClosedLevel() == 0 && group.getMembersCount() > 50) {
				groups.add(a);
			}
		}

		if (groups.size() == 0) {
			Toast.makeText(context, R.string.no_groups_to_show, Toast.LENGTH_SHORT).show();
			return;
		}

		UserGroupListAdapter adapter = new UserGroupListAdapter(context, groups);
		adapter.setOverflowVisible(false);
		adapter.setLayoutResId(R.layout.user_group_list_item_small);
		groupList.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(groupList);
		final AlertDialog dialog = builder.create();

		// Bottom-gravity y offset equals screen height minus the send button's top edge, so the
		// dialog's bottom lines up with the button. For example, height 1920 and button top 1800
		// give y = 120. The context must be an Activity.
		dialog.getWindow().setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		int[] pos = new int[2];
		sendButton.getLocationOnScreen(pos);
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		dialog.getWindow().getAttributes().y = height - pos[1];

		dialog.show();
		// Width and dim are set after show(), once the dialog window has been set up for display.
		dialog.getWindow().setLayout(CommonUtils.dpToPx(260), WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setDimAmount(0f);
		// A tap forwards the chosen group to the caller's callback and then always dismisses the
		// dialog.
		adapter.setListener(new UserGroupListAdapter.OnSelectionChangedListener() {
			@Override
			public void onItemClick(final Attachment item, final int pos) {
				ItemListAdapter.OnItemClickListener l = listener;
				if (l != null) {
					l.onItemClick(item, pos);
				}
				dialog.dismiss();
			}

			@Override
			public void onSelectionChanged() {

			}
		});
	}

	public void addTextWatcher(TextWatcher textWatcher) {
		editText.addTextChangedListener(textWatcher);
	}

	public void hideStickers() {
		if (stickersKeyboard != null) {
			stickersKeyboard.hide();
		}
	}

	/**
	 * Same sequence as the comment overload: clear first, then record the edit under this
	 * uniqueId, load the body into the editor and turn stickers off.
	 */
	public void setEdit(Message2 message) {
		clearComposer();
		replyIcon.setImageResource(R.drawable.ic_settings_black_24dp);
		editMessages.put(uniqueId, message);
		editText.setText(message.getBody());
		replicantName.setText(context.getString(R.string.edit));
		replyLayout.setVisibility(VISIBLE);
		editText.setSelection(editText.getText().length());
		setStickersEnabled(false);
		updateSendButton();
	}

	/**
	 * An open sticker keyboard handles the press itself. A pending comment or message edit is
	 * cancelled, and false is returned. In every other case, pending replies included, true is
	 * returned and nothing changes.
	 */
	public boolean onBackPressed() {
		if (stickersKeyboard != null && stickersKeyboard.isShowing()) {
			return stickersKeyboard.handleBackPress();
		} else if (editComments.containsKey(uniqueId)) {
			cancelReplyOrEdit();
			return false;
		} else if (editMessages.containsKey(uniqueId)) {
			cancelReplyOrEdit();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Shows the menu at once; callers attach the click listener afterwards, which still takes
	 * effect because clicks arrive later. The admin item follows hasMultipleSenders and the
	 * choose-sender item follows canChooseSender.
	 */
	private PopupMenu createSendMenu(final View v) {
		PopupMenu popupMenu = new PopupMenu(context, v);
		popupMenu.getMenuInflater().inflate(R.menu.comment_bar_send_menu, popupMenu.getMenu());
		// The user's display name is passed as a format argument to getString.
		popupMenu.getMenu().findItem(R.id.as_me).setTitle(context.getString(R.string.send_as_me, AccountManager.getCurrentUser().getDisplayName()));
		popupMenu.getMenu().findItem(R.id.as_admin).setVisible(hasMultipleSenders);
		popupMenu.getMenu().findItem(R.id.choose_sender).setVisible(canChooseSender);
		popupMenu.show();
		return popupMenu;
	}

	public void onTemplateResult(final int requestCode, final int resultCode, final Intent data) {
		// A templates result carries its text in the "text" extra.
		if (requestCode == TemplatesActivity.REQUEST_TEMPLATE && resultCode == Activity.RESULT_OK && data != null) {
			// Replaces the whole text, not appending to it, then moves the cursor to the end.
			editText.setText(data.getStringExtra("text"));
			editText.requestFocus();
			CommonUtils.showKeyboard(editText, context);
			editText.setSelection(editText.getText().length());

		}
	}

	private static final int MODE_COMMENT = 1;
	private static final int MODE_MESSAGE = 2;
	/**
	 * Defaults to comment mode, so the send click builds comments until setMode is called.
	 */
	private int mode = MODE_COMMENT;

	/**
	 * sendComment gets a null groupId to send as the current user, or a group id to send as that
	 * group. Returning true makes the bar clear itself. The return value of sendCommentWithSticker
	 * is not read by this class.
	 */
	public static abstract class CommentListener {

		public abstract boolean sendComment(Long groupId, Comment comment);

		public abstract boolean sendCommentWithSticker(final Long groupId, Comment comment, int stickerId);

		public abstract void onCleared();

	}

	/**
	 * Required in message mode because the send click casts the listener to this type; the boolean
	 * results of its methods are not used here.
	 */
	public static abstract class MessageSendListener extends CommentListener {

		public abstract boolean sendMessage(Message2 message);

		public abstract boolean sendMessageWithSticker(Message2 message, int stickerId);
	}

	/**
	 * Creates the emoji and sticker keyboard on first use and reuses it afterwards. The sticker
	 * flag is re-applied before every toggle because setEdit, clearComposer and cancelReplyOrEdit
	 * change stickersEnabled without always updating the keyboard.
	 */
	private class SmileysButtonListener implements OnClickListener {
		@Override
		public void onClick(final View v) {
			if (stickersKeyboard == null) {
				stickersKeyboard = new EmojiStickersKeyboard(context, editText, stickersEnabled, new EmojiStickersKeyboard.KeyboardListener() {
					@Override
					public void onStickerSelected(final int stickerId) {
						if (listener != null) {
							// A message listener gets a ready-made sticker message straight away.
							// Any other listener always sees the send-as menu, even where a text
							// send would skip it, and the composer is not cleared after a sticker
							// is sent.
							if (listener instanceof MessageSendListener) {
								((MessageSendListener) listener).sendMessageWithSticker(createStickerMessage(stickerId), stickerId);
							} else if (listener instanceof CommentListener) {
								PopupMenu sendMenu = createSendMenu(smileysButton);
								sendMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(final MenuItem item) {
										switch (item.getItemId()) {
											case R.id.as_admin:
												listener.sendCommentWithSticker(((Group) group).getId(), createCommentWithSticker((Group) group, stickerId), stickerId);
												break;
											case R.id.as_me:
												listener.sendCommentWithSticker(null, createCommentWithSticker(null, stickerId), stickerId);
												break;
											case R.id.choose_sender:
												showGroupChooser(new UserGroupListAdapter.OnSelectionChangedListener() {
													@Override
													public void onItemClick(final Attachment item, final int pos) {
														Group group = (Group) item;
														listener.sendCommentWithSticker(group.getId(), createCommentWithSticker(group, stickerId), stickerId);
													}

													@Override
													public void onSelectionChanged() {

													}
												});
												break;
										}
										return true;
									}
								});
							}
						}
					}

					@Override
					public void onShown() {
						// The button icon tracks which input is on screen: the keyboard icon while
						// the emoji panel is shown, and the smileys icon once it hides.
						smileysButton.setImageResource(R.drawable.ic_keyboard_black_28dp);
					}

					@Override
					public void onHidden() {
						smileysButton.setImageResource(R.drawable.ic_smileys_black_28dp);
					}
				});
			}
			stickersKeyboard.setAreStickersEnabled(stickersEnabled);
			stickersKeyboard.toggle();
		}
	}

	/**
	 * Builds on createComment, so reply data is included. If an edit is pending, the stored
	 * comment object receives the sticker meta. Sticker comments are marked as not editable.
	 */
	final Comment createCommentWithSticker(final Group group, final int stickerId) {
		Comment comment = createComment(group);
		comment.setMeta(createStickerAttachment(stickerId));
		comment.setCanEdit(false);
		return comment;
	}
}
