/*
 * Shows a list of user profiles, each row with an avatar, name, online and platform indicator,
 * status line and two action buttons, on top of a base list adapter that supplies the items and
 * context. The host calls setFirstButton and setSecondButton to give each button its text and
 * click listener. Each new holder copies that text and attaches click handlers only for listeners
 * already set, so these calls must come before rows are created. Tapping a row opens that user,
 * and tapping a button passes the row's profile and position to the matching listener.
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
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

/**
 * Displays a list of user requests with two configurable action buttons.
 */
public class UserRequestAdapter extends UserGroupListAdapter {

    private String firstButtonText;
    private String secondButtonText;
    private UserRequestAdapter.OnRequestButtonListener firstButtonListener;
    private UserRequestAdapter.OnRequestButtonListener secondButtonListener;

    public UserRequestAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout, so viewType is ignored.
        View convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_request_list_item, parent, false);
        return new UserRequestAdapter.UserRequestViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Attachment u = getItem(position);

        final UserRequestAdapter.UserRequestViewHolder vuh = (UserRequestAdapter.UserRequestViewHolder) holder;
        // Every item is assumed to be a UserProfile; any other Attachment subtype fails this cast.
        UserProfile profile = (UserProfile) u;
        vuh.name.setText(profile.getFullName());
        RequestCreator creator = Picasso.get().load(profile.getPhoto());
        // Avatars are first loaded only from Picasso's caches. The onError callback retries with
        // the default network policy when the image is not cached.
        creator.networkPolicy(NetworkPolicy.OFFLINE);
        creator.tag("userlist_tag");
        creator.transform(new CircleTransform());
        creator.into(vuh.avatar, new Callback() {

            @Override
            public void onError(Exception e) {
                //try again
                RequestCreator creator = Picasso.get().load(profile.getPhoto());
                creator.tag("userlist_tag");
                creator.transform(new CircleTransform());
                creator.into(vuh.avatar);
            }

            @Override
            public void onSuccess() {

            }
        });

        // The platform icon doubles as the online indicator. It is always set, but shown only
        // while the profile is online.
        vuh.onlineIndicator.setImageResource(CommonUtils.getPlatformIcon(profile.getPlatform()));

        vuh.onlineIndicator.setVisibility(profile.isOnline() ? View.VISIBLE : View.GONE);

        // A null status hides the subtitle line. An empty status string still shows an empty line.
        if (null != profile.getStatus()) {
            vuh.subtitle.setText(profile.getStatus());
            vuh.subtitle.setVisibility(View.VISIBLE);
        } else {
            vuh.subtitle.setVisibility(View.GONE);
        }
    }


    /**
     * Text and listener are read only when a holder is built. Calling this after rows exist
     * changes neither their labels nor whether a click handler is attached.
     */
    public void setFirstButton(String text, UserRequestAdapter.OnRequestButtonListener listener) {
        firstButtonListener = listener;
        firstButtonText = text;
    }

    public void setSecondButton(String text, UserRequestAdapter.OnRequestButtonListener listener) {
        secondButtonListener = listener;
        secondButtonText = text;
    }

    class UserRequestViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        MyTextView name;
        MyTextView subtitle;
        ImageView onlineIndicator;
        AppCompatButton firstButton;
        AppCompatButton secondButton;

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Uses the position at tap time, so recycled rows open the profile they currently
                // show.
                final int position = getLayoutPosition();
                UserProfile user = (UserProfile) getItem(position);
                CommonUtils.openPeer(context, user);
            }
        };

        public UserRequestViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            name = (MyTextView) itemView.findViewById(R.id.text_view);
            subtitle = (MyTextView) itemView.findViewById(R.id.text_view2);
            onlineIndicator = (ImageView) itemView.findViewById(R.id.online_image);
            // SRC_ATOP replaces the icon's colors with this fixed opaque color while keeping its
            // shape.
            onlineIndicator.setColorFilter(0xff69ad53, PorterDuff.Mode.SRC_ATOP);

            firstButton = (AppCompatButton) itemView.findViewById(R.id.button1);
            CommonUtils.styleButton(firstButton, 1);
            secondButton = (AppCompatButton) itemView.findViewById(R.id.button2);
            CommonUtils.styleButton(secondButton, 2);
            // Button labels are set once per holder, not per bind, because every row shares the
            // same two labels.
            firstButton.setText(firstButtonText);
            secondButton.setText(secondButtonText);

            // Buttons are only ever made visible here, never hidden, so with no listener set the
            // layout's own visibility applies. The handler reads the field again on each tap, so a
            // listener replaced later is the one that gets called.
            if (firstButtonListener != null) {
                firstButton.setVisibility(View.VISIBLE);
                firstButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (firstButtonListener != null) {
                            int position = getLayoutPosition();
                            UserProfile user = (UserProfile) getItem(position);
                            firstButtonListener.onButtonClick(user, position);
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
                            UserProfile user = (UserProfile) getItem(position);
                            secondButtonListener.onButtonClick(user, position);
                        }
                    }
                });
            }

            itemView.setOnClickListener(clickListener);
        }
    }

    public interface OnRequestButtonListener {
        void onButtonClick(UserProfile user, int position);
    }
}
