/*
 * Shows communities as rows with a round avatar, the name, an optional note and two styled
 * buttons. Each avatar comes from Picasso's offline cache first, with a network fallback. Button
 * labels and listeners come from setFirstButton, setSecondButton and setItemClickListener, and
 * each holder reads them in its constructor, so they need to be set before the list creates its
 * rows. Taps on either button or on the row hand the Group and its layout position to the matching
 * listener; with no row listener, a tap opens the community through CommonUtils.openPeer.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class GroupsAdapter extends UserGroupListAdapter {
	private OnGroupActionListener firstButtonListener, secondButtonListener, itemClickListener;
	private String firstButtonText, secondButtonText, joinText, chooseActionText;

	public GroupsAdapter(Context context, ArrayList<Attachment> items) {
		super(context, items);
		joinText = context.getString(R.string.join_community);
		chooseActionText = context.getString(R.string.choose_action);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		Attachment object = getItem(position);
		final GroupViewHolder viewHolder = (GroupViewHolder) vh;
		// Items are cast to Group, so any other Attachment in the list throws ClassCastException
		// here.
		final Group group = (Group) object;
		viewHolder.titleView.setText(group.getName());

		RequestCreator rc = Picasso.get().load(group.getPhoto200());
		rc.networkPolicy(NetworkPolicy.OFFLINE);
		rc.tag("userlist_tag");
		rc.transform(new CircleTransform());

		// Falls back to a regular load when the image is not in the offline cache
		Callback vkCallback = new Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(Exception e) {
				RequestCreator rc = Picasso.get().load(group.getPhoto200());
				rc.tag("userlist_tag");
				rc.transform(new CircleTransform());
				rc.into(viewHolder.avatar);
			}
		};

		rc.into(viewHolder.avatar, vkCallback);
		
		// A null note hides the subtitle, while an empty one still leaves it visible with no text.
		if (group.getNote() != null) {
			viewHolder.subtitleView.setText(group.getNote());
			viewHolder.subtitleView.setVisibility(View.VISIBLE);
		} else viewHolder.subtitleView.setVisibility(View.GONE);
		
		// Binding picks a label per item only when no custom first label is set: events get the
		// choose-action text and every other type the join text. getType() must not return null.
		if (firstButtonText == null) {
			if (group.getType().equals("event")) viewHolder.firstButton.setText(chooseActionText);
			else viewHolder.firstButton.setText(joinText);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_request_list_item, parent, false);
		return new GroupViewHolder(view);
	}

	/**
	 * The listener and custom label are read in the holder constructor, so holders built earlier
	 * keep the values they were created with.
	 */
	public void setFirstButton(String label, OnGroupActionListener listener) {
		firstButtonListener = listener;
		firstButtonText = label;
	}

	public void setSecondButton(String label, OnGroupActionListener listener) {
		secondButtonListener = listener;
		secondButtonText = label;
	}
	
	/**
	 * notifyDataSetChanged rebinds rows, but the row click listener is only attached in the holder
	 * constructor.
	 */
	public void setItemClickListener(OnGroupActionListener listener) {
		itemClickListener = listener;
		notifyDataSetChanged();
	}

	public interface OnGroupActionListener {
		void onGroupAction(Group group, int position);
	}

	class GroupViewHolder extends RecyclerView.ViewHolder {
		ImageView avatar;
		MyTextView titleView, subtitleView;
		ImageView onlineImage;
		AppCompatButton firstButton, secondButton;
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = getLayoutPosition();
				Attachment uo = getItem(position);
				CommonUtils.openPeer(context, uo);
			}
		};

		public GroupViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView) itemView.findViewById(R.id.avatar);
			titleView = (MyTextView) itemView.findViewById(R.id.text_view);
			subtitleView = (MyTextView) itemView.findViewById(R.id.text_view2);
			onlineImage = (ImageView) itemView.findViewById(R.id.online_image);
			onlineImage.setColorFilter(0xFF69AD53, PorterDuff.Mode.SRC_ATOP);
			firstButton = (AppCompatButton) itemView.findViewById(R.id.button1);
			CommonUtils.styleButton(firstButton, 1);
			secondButton = (AppCompatButton) itemView.findViewById(R.id.button2);
			CommonUtils.styleButton(secondButton, 2);
			// A null label leaves the button text empty until binding fills it. With no listener,
			// the button's visibility is left as the layout sets it.
			firstButton.setText(firstButtonText);
			secondButton.setText(secondButtonText);
			
			if (firstButtonListener != null) {
				firstButton.setVisibility(View.VISIBLE);
				
				firstButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Rechecked at tap time because the adapter field is read at tap time
							// and can be replaced, including with null, after this holder was
							// built.
							if (firstButtonListener != null) {
								int position = getLayoutPosition();
								firstButtonListener.onGroupAction((Group) getItem(position), position);
							}
						}
					});
			}
			
			if (secondButtonListener != null) {
				secondButton.setVisibility(View.VISIBLE);
				secondButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (secondButtonListener != null) {
								int position = getLayoutPosition();
								secondButtonListener.onGroupAction((Group) getItem(position), position);
							}
						}
					});
			}
			
			// A custom row listener replaces the default openPeer behaviour rather than adding to
			// it.
			if (itemClickListener != null) itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = getLayoutPosition();
						Group group = (Group) getItem(pos);
						itemClickListener.onGroupAction(group, pos);
					}
				});
			else itemView.setOnClickListener(clickListener);
		}
	}
}
