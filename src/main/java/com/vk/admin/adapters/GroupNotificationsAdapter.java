/*
 * Renders a feed of community notifications made of header rows, footer rows and notification
 * cards, choosing the row kind per item in getItemViewType and inflating the matching layout in
 * onCreateViewHolder. Cards are bound from the FeedBlock behind a UnifiedObjectRef: title, footer
 * text with its {date} placeholder filled, an icon picked by icon type, the actor's round avatar,
 * an optional side image, a strip of thumbnails and up to two action buttons. Every image goes
 * through loadImage, which tries Picasso's offline cache before the network. Thumbnail ImageViews
 * move between cards through a shared pool. Button taps reach a listener implementing
 * NotificationActionListener as GroupInviteRequest objects.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pools;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.vk.admin.R;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.feed.FeedBlock;
import com.vk.admin.api.model.feed.FeedItem;
import com.vk.admin.api.model.feed.ActionButton;
import com.vk.admin.api.model.feed.LinkAction;
import com.vk.admin.api.model.feed.UnifiedObjectRef;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Photo;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.Video;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.RoundedBitmapTransformation;
import com.vk.admin.utils.notifications.GroupInviteRequest;

import java.util.ArrayList;

public class GroupNotificationsAdapter extends ItemListAdapter {
	/**
	 * Holds detached thumbnail views released during binding for reuse by obtainImageView; up to
	 * 15 are kept, and SimplePool does not keep any released beyond that.
	 */
	private final Pools.SimplePool<ImageView> viewPool = new Pools.SimplePool<>(15);
	/**
	 * Pixel sizes are converted from dp once per adapter: thumbnail spacing, the side image size
	 * and the thumbnail size.
	 */
	int spacing = CommonUtils.dpToPx(2.0f);
	int mainImageSize = CommonUtils.dpToPx(48.0f);
	int attachmentSize = CommonUtils.dpToPx(36.0f);
	RoundedBitmapTransformation roundTransform;
	CircleTransform circleTransform;
	Drawable playIcon;
	
	public GroupNotificationsAdapter(Context context, ArrayList<Attachment> items) {
		super(context, items);
		roundTransform = new RoundedBitmapTransformation(spacing, 0);
		circleTransform = new CircleTransform();
		playIcon = ContextCompat.getDrawable(context, R.drawable.attachment_video_play_24);
	}
	
	/**
	 * Does nothing for a null or empty url, leaving the target's current image in place. A size of
	 * 0 loads at natural size; any other size resizes to a size-by-size square and center-crops.
	 * The retry repeats the same tag, transform and size, so both attempts give the same result.
	 */
	private void loadImage(final String url, final ImageView target, final int size, final Transformation transformation) {
		if (url != null && url.length() != 0) {
			RequestCreator rc = Picasso.get().load(url);
			rc.networkPolicy(NetworkPolicy.OFFLINE);
			rc.tag("tatag");
			if (transformation != null) rc.transform(transformation);
			if (size != 0) {
				rc.resize(size, size);
				rc.centerCrop();
			}

			// Falls back to a regular load when the image is not in the offline cache
			Callback vkCallback = new Callback() {
				@Override
				public void onSuccess() {

				}

				@Override
				public void onError(Exception e) {
					RequestCreator rc = Picasso.get().load(url);
					rc.tag("tatag");
					if (transformation != null) rc.transform(transformation);
					if (size != 0) {
						rc.resize(size, size);
						rc.centerCrop();
					}
					rc.into(target);
				}
			};

			rc.into(target, vkCallback);
		}
	}
	
	// Returns { image url, transformation, overlay drawable } for the given item
	private Object[] getImageArgs(Attachment item) {
		// Slots stay null for item types not listed below, and only videos fill the overlay in
		// slot 2, so callers must null-check each entry.
		Object[] args = new Object[3];
		
		// Photos and videos get the rounded-corner transform, while people and communities get the
		// circle transform.
		if (item instanceof Photo) {
			args[0] = ((Photo) item).getPhotoUrl();
			args[1] = roundTransform;
		}
		else if (item instanceof Video) {
			args[0] = ((Video) item).getPreviewUrl();
			args[1] = roundTransform;
			args[2] = playIcon;
		}
		else if (item instanceof UserProfile) {
			args[0] = ((UserProfile) item).getPhotoUrl();
			args[1] = circleTransform;
		}
		else if (item instanceof Group) {
			args[0] = ((Group) item).getPhoto200();
			args[1] = circleTransform;
		}
		
		return args;
	}
	
	private ImageView obtainImageView() {
		// acquire returns null when the pool is empty, and only then is a fresh view built.
		ImageView iv = viewPool.acquire();
		
		if (iv == null) {
			iv = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(attachmentSize, attachmentSize);
			// Only new views get layout params, and pooled views keep them, so every thumbnail is
			// attachmentSize square with a right margin of twice spacing, for example 36dp wide
			// plus a 4dp gap.
			lp.setMargins(0, 0, spacing * 2, 0);
			iv.setLayoutParams(lp);
		}
		
		return iv;
	}

	@Override
	public int getItemViewType(int position) {
		Attachment attachment = items.get(position);

		if (attachment instanceof ArgHolder)  {
			if (attachment.flags == 1) return 2;
			return 0;
		}
		return 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		Attachment a = getItem(position);

		// Footers get no binding, and neither do cards whose UnifiedObjectRef has no FeedBlock.
		if (a instanceof UnifiedObjectRef) {
			final UnifiedObjectRef ref = (UnifiedObjectRef) a;
			final ItemViewHolder holder = (ItemViewHolder) vh;
			FeedBlock ub = ref.getUnifiedObject();
			
			if (ub != null) {
				holder.title.setText(ub.getTitle12());
				
				String dateString = CommonUtils.formatTimestamp(ub.getDate(), true).toString();
				// Each {date} in the footer template is replaced with the block's formatted
				// timestamp.
				CharSequence footer = TextUtils.replace(ub.getFooter(), new String[] { "{date}" }, new CharSequence[] {dateString} );
				holder.subtitle.setText(footer);
				
				String iconType = ub.getIconType();
				// A null iconType skips the switch. Unknown values fall to the default post icon,
				// and custom loads the icon from a URL at natural size with no transform.
				if (iconType != null) {
					switch (iconType) {
						case "board_post":
							holder.smallIcon.setImageResource(R.drawable.discussions_20);
							break;
						case "photo_comment":
						case "comment":
							holder.smallIcon.setImageResource(R.drawable.comment_20);
							break;
						case "mention":
						case "story_mention":
						case "wall_mention":
						case "comment_mention":
						case "wall_post_copyright_mention":
							holder.smallIcon.setImageResource(R.drawable.mention_20);
							break;
						case "story_question":
						case "story_question_asked":
							holder.smallIcon.setImageResource(R.drawable.story_question_20);
							break;
						case "wall_post":
						case "wall":
							holder.smallIcon.setImageResource(R.drawable.new_post_20);
							break;
						case "suggested_post":
							holder.smallIcon.setImageResource(R.drawable.private_post_20);
							break;
						case "custom":
							loadImage(ub.getIconUrl(), holder.smallIcon, 0, null);
							break;
						default:
							holder.smallIcon.setImageResource(R.drawable.new_post_20);
							break;
					}
				}
				
				FeedItem mainItem = ub.getMainItem();
				if (mainItem != null) {
					// A profile that is neither a user nor a community shows a fixed default
					// camera image.
					Attachment profile = mainItem.getProfile();
					if (profile instanceof UserProfile) {
						loadImage(((UserProfile) profile).getPhotoUrl(), holder.avatar, 0, circleTransform);
					} else if (profile instanceof Group) {
						loadImage(((Group) profile).getPhoto200(), holder.avatar, 0, circleTransform);
					} else {
						loadImage("https://vk.com/images/camera_200.png", holder.avatar, 0, circleTransform);
					}
				}
				
				FeedItem additionalItem = ub.getAdditionalItem();
				if (additionalItem != null) {
					// Only the URL and transform are used here, so a video's play overlay is not
					// applied to the side image.
					Object[] args = getImageArgs(additionalItem.getProfile());
					String imageUrl = (String) args[0];
					Transformation transformation = (Transformation) args[1];
					
					if (imageUrl != null) {
						holder.additionalItem.setVisibility(View.VISIBLE);
						loadImage(imageUrl, holder.additionalItem, mainImageSize, transformation);
					}
					else holder.additionalItem.setVisibility(View.GONE);
				} else holder.additionalItem.setVisibility(View.GONE);
				
				ItemList attachments = ub.getAttachments();
				int j = 0;
				
				if (attachments != null) {
					// The raw casts let the list be iterated as FeedItem; an element of another
					// type throws ClassCastException in this loop.
					for(FeedItem attachment : (ArrayList<FeedItem>) (ArrayList) attachments.getItems()) {
						Object[] args = getImageArgs(attachment.getProfile());
						String imageUrl = (String) args[0];
						Drawable overlay = (Drawable) args[2];
						Transformation transformation = (Transformation) args[1];
						
						if (imageUrl != null) {
							// New thumbnails are appended after the views left from the holder's
							// previous binding, which the cleanup below removes from the front.
							ImageView iv = obtainImageView();
							holder.attachmentsLayout.addView(iv);
							loadImage(imageUrl, iv, attachmentSize, transformation);
							
							// View.setForeground exists only from API 23, so older devices show
							// video thumbnails without the play icon.
							if (overlay != null && Build.VERSION.SDK_INT >= 23) {
								iv.setForeground(overlay);
							}
							
							j++;
						}
					}
				}
				
				if (j > 0) holder.attachmentsLayout.setVisibility(View.VISIBLE);
				else holder.attachmentsLayout.setVisibility(View.GONE);
				
				// Worked example: a recycled card had 3 thumbnails and the new item has 2, so
				// after appending there are 5 children. The loop removes child 0 three times and
				// stops when the count reaches j, leaving the 2 new views. i never changes; the
				// loop ends because each pass shrinks the child count.
				if (holder.attachmentsLayout.getChildCount() > j) {
					// Removes the oldest children until only the ones just added remain
					for (int i = j; i < holder.attachmentsLayout.getChildCount(); ) {
						ImageView iv = (ImageView) holder.attachmentsLayout.getChildAt(0);
						// The image and foreground are cleared before release so a pooled view
						// does not briefly show old content when another card takes it.
						iv.setImageDrawable(null);
						
						if (Build.VERSION.SDK_INT >= 23) iv.setForeground(null);
						viewPool.release(iv);
						
						holder.attachmentsLayout.removeView(iv);
					}
				}
				
				boolean hasSecondary = false, hasPrimary = false;
				
				if (ub.getButtons() != null) {
					// A primary style fills the positive button and a secondary style the negative
					// one. Other styles are ignored, and a later button of the same style
					// overwrites the earlier label and action.
					for(ActionButton ab : (ArrayList<ActionButton>) (ArrayList) ub.getButtons().getItems()) {
						TextView v = null;
						
						if (ab.getStyle().equals("primary")) {
							v = holder.positiveAction;
							hasPrimary = true;
						}
						else if (ab.getStyle().equals("secondary")) {
							v = holder.negativeAction;
							hasSecondary = true;
						}
						
						if (v != null) {
							v.setText(ab.getLabel());
							// The tag holds the LinkAction that onClick reads back and passes into
							// the GroupInviteRequest.
							v.setTag(ab.getAction());
						}
					}
				}
				
				// Visibility is set on every bind so a recycled card does not keep buttons from
				// its previous item.
				holder.negativeAction.setVisibility(hasSecondary ? View.VISIBLE : View.GONE);
				holder.positiveAction.setVisibility(hasPrimary ? View.VISIBLE : View.GONE);
			}
		} else if (a instanceof ArgHolder && a.flags == 0) {
			HeaderViewHolder holder = (HeaderViewHolder) vh;
			ArgHolder aH = (ArgHolder) a;
			holder.title.setText((String) aH.args[0]);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_notification_item, parent, false);
			return new ItemViewHolder(view);
		} else if (viewType == 0) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
			return new HeaderViewHolder(view);
		} else if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shadow_footer_without_padding, parent, false);
			// Any view type other than 0, 1 or 2 means getItemViewType and this method disagree.
			return new FooterViewHolder(view);
		} else throw new RuntimeException("there is no type that matches the type " + viewType + " make sure your using types correctly");
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
	}

	@Override
	public void removeItemAt(int position) {
		// When the removed row was one of the first two, the row now at index 0 is checked. A
		// footer (flags 1), or a header whose args[1] is the Integer 1, is removed too. The
		// recursive call passes position 0, so the same check repeats on whatever becomes first
		// next.
		if (position < items.size()) {
			removeItem(getItem(position));

			if (position <= 1) {
				Attachment headerOrFooter = getItem(0);
				if (headerOrFooter instanceof ArgHolder) {
					if (headerOrFooter.flags == 1)  removeItemAt(0);
					else {
						Object[] args = ((ArgHolder) headerOrFooter).args;
						// args[1] is unboxed from Integer here, so headers built with args need an
						// Integer in that slot.
						if (args != null && ((Integer) args[1]) == 1) removeItemAt(0);
					}
				}
			}
		}
	}
	
	class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		
		public HeaderViewHolder(View itemView) {
			super(itemView);
			itemView.setBackgroundColor(Color.WHITE);
			title = (TextView) itemView.findViewById(R.id.text_view);
		}
	}

	class FooterViewHolder extends RecyclerView.ViewHolder {
		public FooterViewHolder(View itemView) {
			super(itemView);
		}
	}

	class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView avatar, smallIcon, additionalItem;
		ViewGroup attachmentsLayout;
		TextView title, subtitle, positiveAction, negativeAction;

		public ItemViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView) itemView.findViewById(R.id.avatar);
			smallIcon = (ImageView) itemView.findViewById(R.id.small_icon);
			additionalItem = (ImageView) itemView.findViewById(R.id.additional_item);
			attachmentsLayout = (ViewGroup) itemView.findViewById(R.id.attachments_layout);
			title = (TextView) itemView.findViewById(R.id.text_view);
			subtitle = (TextView) itemView.findViewById(R.id.text_view2);
			positiveAction = (TextView) itemView.findViewById(R.id.positive_action);
			negativeAction = (TextView) itemView.findViewById(R.id.negative_action);
			itemView.setOnClickListener(this);
			positiveAction.setOnClickListener(this);
			negativeAction.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The layout position is read at tap time, and the same index goes into the
			// GroupInviteRequest for the listener.
			int position = getLayoutPosition();
			Attachment att = getItem(position);
			if (att instanceof UnifiedObjectRef) {
				UnifiedObjectRef ref = (UnifiedObjectRef) att;
				if (ref.getUnifiedObject() != null) switch (view.getId()) {
					case R.id.main:
						// A tap on the view with id main follows the block's link only when the
						// block has no buttons; cards with buttons act only through those buttons.
						if (ref.getUnifiedObject().getButtons() == null) {
							LinkAction action = ref.getUnifiedObject().getAction();
							if (action != null) {
								// A null intent from getIntent is ignored and nothing opens.
								Intent intent = LinkAction.getIntent(context, action.getUrl());
								if (intent != null) context.startActivity(intent);
							}
						}
						break;
					case R.id.positive_action:
					case R.id.negative_action:
						// The shared listener hears about button taps only when it implements
						// NotificationActionListener; other listener types receive nothing here.
						if (listener instanceof NotificationActionListener) {
							GroupInviteRequest request = new GroupInviteRequest(position, ref, (LinkAction) view.getTag());
							((NotificationActionListener) listener).onNotificationAction(request);
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Extends the item click listener so the one object set on the adapter can also receive
	 * GroupInviteRequest callbacks from card buttons.
	 */
	public interface NotificationActionListener extends ItemListAdapter.OnItemClickListener {
		void onNotificationAction(GroupInviteRequest request);
	}
}
