/*
 * Shows UserProfile and Group rows with round avatars. It has two modes, fixed for each holder
 * when that holder is created. In normal mode a row tap goes to the listener, or opens the peer
 * when there is none. In selectable mode taps flip each item's selected flag. Avatars load from
 * Picasso's cache first and fall back to a normal load on error. filterItems narrows items from
 * originalItems by name, while getItems returns all of originalItems so selections can be read
 * across the whole list. The extra callbacks reach the listener only if it also implements
 * OnOverflowClickListener or OnSelectionChangedListener.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows UserProfile and Group rows; any other item type fails the cast in
 * onBindViewHolder.
 */
public class UserGroupListAdapter extends ItemListAdapter {

    /**
     * Read in onCreateViewHolder, so it decides the layout only for holders created after it is
     * set.
     */
    private int layoutResId = R.layout.user_group_list_item;
    /**
     * Applied only in the UserViewHolder constructor; onBindViewHolder never sets the overflow
     * icon.
     */
    private int overflowIconResId = R.drawable.ic_more_vert_small;
    /**
     * selectable is read only in the holder constructor, showSubtitles in both the constructor and
     * bind, and showOverflowButton only at bind.
     */
    private boolean showSubtitles = false, selectable = false, showOverflowButton = true;

    public void setOverflowIconResId(int overflowIconResId) {
        this.overflowIconResId = overflowIconResId;
        notifyDataSetChanged();
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
        notifyDataSetChanged();
    }


    public UserGroupListAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Attachment item = getItem(position);

        // The cast holds because onCreateViewHolder only creates UserViewHolder. Any item that is
        // not a UserProfile goes to the Group branch below.
        final UserViewHolder viewHolder = (UserViewHolder) holder;

        if (item instanceof UserProfile) {
            final UserProfile profile = (UserProfile) item;
            viewHolder.title.setText(profile.getName());
            RequestCreator requestCreator = Picasso.get().load(profile.getPhotoUrl());
            // With the OFFLINE policy Picasso serves only what it already has cached. A cache miss
            // lands in onError, which retries.
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE); // load from cache by default
            // The shared tag lets callers pause, resume or cancel all avatar requests of these
            // lists together through Picasso.
            requestCreator.tag("userlist_tag");
            requestCreator.transform(new CircleTransform());
            requestCreator.into(viewHolder.avatar, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    // The retry drops the offline policy so the image can come from the network.
                    // It has no callback, so a second failure is not retried.
                    RequestCreator requestCreator = Picasso.get().load(profile.getPhotoUrl());
                    requestCreator.tag("userlist_tag");
                    requestCreator.transform(new CircleTransform());
                    requestCreator.into(viewHolder.avatar);
                }
            });

            // onlineIcon and the checkbox are null-checked because some row layouts do not contain
            // them.
            if (viewHolder.onlineIcon != null) {
                // The icon comes from CommonUtils, based on the profile's platform, and is shown
                // only while the profile is online.
                viewHolder.onlineIcon.setImageResource(CommonUtils.getPlatformIcon(profile.getPlatform()));
                viewHolder.onlineIcon.setVisibility(profile.isOnline() ? View.VISIBLE : View.GONE);
            }

            if (viewHolder.checkbox != null) {
                // The checked state is set from the model on every bind, so a recycled row does
                // not keep the previous item's check.
                viewHolder.checkbox.setChecked(profile.isSelected());
            }
        } else {
            final Group group = (Group) item;
            viewHolder.title.setText(group.getName());
            viewHolder.onlineIcon.setVisibility(View.GONE);

            RequestCreator requestCreator = Picasso.get().load(group.getPhotoUrl());
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE); // load from cache by default
            requestCreator.tag("userlist_tag");
            requestCreator.transform(new CircleTransform());
            requestCreator.into(viewHolder.avatar, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    RequestCreator requestCreator = Picasso.get().load(group.getPhotoUrl());
                    requestCreator.tag("userlist_tag");
                    requestCreator.transform(new CircleTransform());
                    requestCreator.into(viewHolder.avatar);
                }
            });


            // Only group rows use the subtitle. They show the last message text when it is
            // non-empty and hide the subtitle otherwise.
            if (showSubtitles) {
                if (group.getLastMessage() != null && group.getLastMessage().getText().length() > 0) {
                    viewHolder.subtitle.setText(group.getLastMessage().getText());
                    viewHolder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.subtitle.setVisibility(View.GONE);
                }
            }

            if (viewHolder.checkbox != null) {
                viewHolder.checkbox.setChecked(group.isSelected());
            }
        }
        viewHolder.title.requestLayout();


        if (viewHolder.overflowButton != null) {
            // The overflow button shows only when it is enabled and selection is off. After
            // enableSelection it stays hidden whatever setOverflowVisible was given.
            if (showOverflowButton && !selectable) {
                viewHolder.overflowButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.overflowButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new UserViewHolder(v);
    }


    public class UserViewHolder extends RecyclerView.ViewHolder {

        MyTextView title, subtitle;
        ImageView avatar;
        AppCompatCheckBox checkbox;
        ImageView onlineIcon;
        View divider;
        ImageButton overflowButton;

        public UserViewHolder(View v) {
            super(v);

            avatar = v.findViewById(R.id.avatar);
            title = v.findViewById(R.id.text_view);
            subtitle = v.findViewById(R.id.text_view2);
            divider = v.findViewById(R.id.divider);
            overflowButton = v.findViewById(R.id.button);

            onlineIcon = v.findViewById(R.id.online_image);
            if (onlineIcon != null)
                onlineIcon.setColorFilter(0xFF69AD53, PorterDuff.Mode.SRC_ATOP);

            checkbox = v.findViewById(R.id.checkbox);
            if (checkbox != null)
                CommonUtils.tintCheckBox(checkbox);

            // The mode is fixed per holder here, so holders created before enableSelection keep
            // the normal row listener.
            if (selectable) {
                if (checkbox != null) {
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A checkbox tap toggles either a profile or a group, rebinds that row
                            // so the checkbox matches the model, then calls onSelectionChanged if
                            // the listener implements it.
                            int position = getLayoutPosition();
                            Attachment item = getItem(position);
                            if (item instanceof UserProfile) {
                                UserProfile profile = (UserProfile) item;
                                profile.setSelected(!profile.isSelected());
                                notifyItemChanged(position);
                            } else if (item instanceof Group) {
                                ((Group) item).setSelected(!((Group) item).isSelected());
                                notifyItemChanged(position);
                            }

                            if (listener != null && listener instanceof OnSelectionChangedListener) {
                                OnSelectionChangedListener listener2 = (OnSelectionChangedListener) listener;
                                listener2.onSelectionChanged();

                            }
                        }
                    });
                }
                // In selection mode a row tap toggles only UserProfile items and does not call
                // onSelectionChanged; Group rows ignore row taps.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getLayoutPosition();
                        Attachment item = getItem(position);
                        if (item instanceof UserProfile) {
                            UserProfile profile = (UserProfile) item;
                            profile.setSelected(!profile.isSelected());
                            notifyItemChanged(position);
                        }
                    }
                });
            } else {
                // rowClickListener is already non-null here because field initializers run right
                // after super(v).
                v.setOnClickListener(rowClickListener);
            }

            if (overflowButton != null) {
                overflowButton.setImageResource(overflowIconResId);
                overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The check is on the outer listener, and the cast is on the same field.
                        // If the listener lacks the interface, the tap does nothing.
                        if (outerAdapter().listener instanceof OnOverflowClickListener) {
                            int position = getLayoutPosition();
                            Attachment item = getItem(position);
                            ((OnOverflowClickListener) listener).onOverflowClick(item, position, view);
                        }
                    }
                });
            }

            // With subtitles, the title is clipped to one line with a trailing ellipsis and the
            // divider is hidden, so the layout must contain a divider view.
            if (showSubtitles) {
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                divider.setVisibility(View.GONE);
            }

        }

        final UserGroupListAdapter outerAdapter() {
            return UserGroupListAdapter.this;
        }


        View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = getLayoutPosition();
                // The position is read at tap time. Without a listener, the row opens the peer
                // through CommonUtils using the adapter's context.
                final Attachment item = getItem(position);
                if (listener != null)
                    listener.onItemClick(item, position);
                else
                    CommonUtils.openPeer(context, item);
            }
        };

    }


    public void setOverflowVisible(boolean visible) {
        this.showOverflowButton = visible;
        notifyDataSetChanged();
    }

    public void enableSelection() {
        selectable = true;
        // This only sets the flag and swaps the layout, with no notify call. It must run before
        // the list creates its rows, since both values are read when holders are created.
        layoutResId = R.layout.user_group_list_item_checkbox;
    }

    @Override
    public ArrayList<Attachment> getItems() {
        // Unlike the base class, this returns the full unfiltered snapshot, so callers that
        // collect selected items also see rows hidden by the current filter.
        return originalItems;
    }


    /**
     * Both sides are trimmed and lowercased before the substring test. Profiles are matched by
     * getName and groups by getTitle; for example, the query " ann " matches "Anna Smith". Items
     * of other types are dropped while a query is active.
     */
    public void filterItems(String query) {
        if (query == null || query.length() == 0) {
            this.items.clear();
            this.items.addAll(originalItems);
        } else {
            this.items.clear();
            for (Iterator<Attachment> it = originalItems.iterator(); it.hasNext(); ) {
                Attachment item = it.next();
                if (item instanceof UserProfile) {
                    UserProfile user = (UserProfile) item;
                    if (user.getName().toLowerCase().trim().contains(query.toLowerCase().trim()))
                        this.items.add(user);

                } else if (item instanceof Group) {
                    Group group = (Group) item;
                    if (group.getTitle().toLowerCase().trim().contains(query.toLowerCase().trim()))
                        this.items.add(group);
                }
            }
        }
        notifyDataSetChanged();
    }


    /**
     * An optional extension of the base listener. A listener that implements it receives overflow
     * taps with the item, its position and the tapped view.
     */
    public interface OnOverflowClickListener extends ItemListAdapter.OnItemClickListener {
        public void onOverflowClick(Attachment item, int position, View view);
    }

    /**
     * An optional extension of the base listener. It is called after each checkbox toggle in
     * selection mode.
     */
    public interface OnSelectionChangedListener extends ItemListAdapter.OnItemClickListener {
        public void onSelectionChanged();
    }

}
