/*
 * Shows a list of link attachments as rows with a round thumbnail, a title and an optional
 * description, and turns taps into actions. Binding casts every item to LinkAttachment and loads
 * its large photo from Picasso's offline cache first, retrying over the network only if that
 * fails. A row tap opens the link with an ACTION_VIEW intent. A long press and the overflow button
 * report the item and its current position to the listener set through setListener. The items list
 * is held and returned by reference, so changes made through getItems() bypass the adapter's
 * notify calls.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class AttachmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Read only in the holder constructor, so a change affects the overflow button only in holders
	 * built after it.
	 */
	private boolean showOverflow = true;
	private OnAttachmentActionListener listener;
	private int layoutResId = R.layout.user_group_list_item;
	private int overflowIconResId = R.drawable.ic_more_vert_small;

	ArrayList<Attachment> items;
	Context context;

	public AttachmentsAdapter(Context context, ArrayList<Attachment> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		final AttachmentViewHolder viewHolder = (AttachmentViewHolder) vh;
		// Every item is expected to be a LinkAttachment; any other Attachment subtype throws
		// ClassCastException here.
		final LinkAttachment link = (LinkAttachment) getItem(position);

		RequestCreator rc = Picasso.get().load(link.getPhotoLarge());
		// OFFLINE limits this first attempt to cached copies; a cache miss reaches onError below.
		rc.networkPolicy(NetworkPolicy.OFFLINE);
		// Requests carrying this tag can be paused, resumed or cancelled as a group through
		// Picasso.
		rc.tag("userlist_tag");
		rc.transform(new CircleTransform());

		// Falls back to a regular load when the image is not in the offline cache
		Callback vkCallback = new Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(Exception e) {
				// The retry drops the network policy and has no callback, so a second failure
				// leaves the avatar as it is.
				RequestCreator rc = Picasso.get().load(link.getPhotoLarge());
				rc.tag("userlist_tag");
				rc.transform(new CircleTransform());
				rc.into(viewHolder.avatar);
			}
		};

		rc.into(viewHolder.avatar, vkCallback);

		// getDescription and getLinkTitle must not return null, because length() is called on them
		// directly.
		if (link.getDescription().length() > 0) {
			viewHolder.subtitleView.setText(link.getDescription());
			viewHolder.subtitleView.setVisibility(View.VISIBLE);
		} else viewHolder.subtitleView.setVisibility(View.GONE);

		// An empty title falls back to the raw link text, so the row still shows what the link
		// points to.
		if (link.getLinkTitle().length() == 0)  viewHolder.titleView.setText(link.getLink());
		else viewHolder.titleView.setText(link.getLinkTitle());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
		return new AttachmentViewHolder(view);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal the adapter position, so they follow the row index rather than the item and
		// shift when an earlier item is removed.
		return position;
	}

	public void setOverflowVisible(boolean visible) {
		showOverflow = visible;
		// Rebinds every row; the flag itself only takes effect in holders created afterwards,
		// because only the constructor reads it.
		notifyDataSetChanged();
	}

	public Attachment getItem(int position) {
		return items.get(position);
	}

	public void removeItemAt(int position) {
		// Positions outside 0..size-1 are ignored instead of throwing; with 3 items, position 3
		// does nothing.
		if (position >= 0 && position <= items.size() - 1) {
			Attachment att = items.get(position);
			items.remove(att);
			notifyItemRemoved(position);
		}
	}

	public void setListener(OnAttachmentActionListener listener) {
		this.listener = listener;
	}

	public ArrayList<Attachment> getItems() {
		return items;
	}

	public interface OnAttachmentActionListener {
		void onItemAction(Attachment attachment, int position, View view);
		void onItemLongClick(Attachment attachment, int position);
	}

	class AttachmentViewHolder extends RecyclerView.ViewHolder {
		ImageView avatar;
		MyTextView titleView, subtitleView;
		ImageButton actionButton;
		ImageView onlineImage;

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The layout position is read at tap time so the item matches any removals
					// made since the row was bound.
					int position = getLayoutPosition();
					Attachment att = getItem(position);
					// The cast and Uri.parse assume a LinkAttachment with a non-null link; any
					// exception here, including no activity able to open the URI, is printed and
					// the tap is dropped.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((LinkAttachment) att).getLink()));
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		public AttachmentViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView) itemView.findViewById(R.id.avatar);
			titleView = (MyTextView) itemView.findViewById(R.id.text_view);
			subtitleView = (MyTextView) itemView.findViewById(R.id.text_view2);
			subtitleView.setMaxLines(3);
			titleView.setMaxLines(1);
			View divider = itemView.findViewById(R.id.divider);
			actionButton = (ImageButton) itemView.findViewById(R.id.button);
			onlineImage = (ImageView) itemView.findViewById(R.id.online_image);
			onlineImage.setColorFilter(0xFF69AD53, PorterDuff.Mode.SRC_ATOP);
			subtitleView.setVisibility(View.VISIBLE);
			// The action button starts hidden and is shown below only when showOverflow is set at
			// construction.
			actionButton.setVisibility(View.GONE);
			itemView.setOnClickListener(clickListener);
			
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// Without a listener the long press is still consumed by returning true,
						// so it never also fires the row click.
						if (listener != null) {
							int position = getLayoutPosition();
							Attachment att = getItem(position);
							listener.onItemLongClick(att, position);
						}
						
						return true;
					}
				});

			if (actionButton != null) {
				if (showOverflow) actionButton.setVisibility(View.VISIBLE);
				actionButton.setImageResource(overflowIconResId);

				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							int position = getLayoutPosition();
							Attachment att = getItem(position);
							listener.onItemAction(att, position, view);
						}
					}
				});
			}
		}
	}
}
