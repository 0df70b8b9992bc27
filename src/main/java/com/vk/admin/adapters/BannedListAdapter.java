/*
 * Lists banned users and communities, one row per pair of banned entity and the profile that
 * issued the ban. Binding chooses the avatar, name and ban record by whether the entity is a
 * UserProfile or a Group. It then builds a multi-line details text from the ban's date, reason
 * code, end date and optional comment. filter rebuilds the shown list in place from a snapshot
 * taken at construction, and removeItem updates both lists. Row and button taps go to the
 * BannedActionListener with the entity and its current position.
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

import android.support.v4.util.Pair;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Ban;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class BannedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row layout inflated for every item; it must contain the avatar, text_view, text_view2,
     * online_image, button1 and button2 ids that the view holder looks up.
     */
    private int layoutId = R.layout.group_banned;
    private BannedActionListener listener;
    /**
     * Each pair holds the banned entity in first and the profile that set the ban in second, which may be
     * null.
     */
    ArrayList<Pair<Attachment, UserProfile>> items;
    Context context;
    /**
     * Copy of the list given to the constructor, which filter uses as the source of all entries.
     * It stays null when the constructor gets null, and then filter does nothing.
     */
    private ArrayList<Pair<Attachment, UserProfile>> originalItems;

    public BannedListAdapter(Context context, ArrayList<Pair<Attachment, UserProfile>> items) {
        this.items = items;
        this.context = context;
        if (items != null)
            originalItems = new ArrayList(items);
    }

    protected Pair<Attachment, UserProfile> getItem(int position) {
        return items.get(position);
    }

    /**
     * The removed entry is also taken out of the snapshot, so entries hidden by an active filter
     * are kept for later unfiltered views.
     */
    public void removeItem(int position) {
        Pair<Attachment, UserProfile> removed = items.remove(position);
        // Removes by equality, so the first pair in the snapshot that equals the removed one is
        // taken out.
        originalItems.remove(removed);

        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an entry's id changes whenever rows above it are removed or
        // the list is filtered.
        return position;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Pair<Attachment, UserProfile> item = getItem(position);
        BannedViewHolder vh = (BannedViewHolder) holder;
        Attachment attachment = item.first;
        Ban info = null;
        if (attachment instanceof UserProfile) {

            final UserProfile profile = (UserProfile) attachment;
            info = profile.getBan();
            vh.nameText.setText(profile.getName());
            RequestCreator creator = Picasso.get().load(profile.getPhoto());
            // The first request reads Picasso's cache only; onError below repeats it without the
            // offline policy, so a cache miss falls back to the network.
            creator.networkPolicy(NetworkPolicy.OFFLINE);
            // The shared tag lets all of this list's image requests be paused or cancelled
            // together through Picasso's tag methods.
            creator.tag("userlist_tag");
            creator.transform(new CircleTransform());
            creator.into(vh.avatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    RequestCreator creator = Picasso.get().load(profile.getPhoto());
                    creator.tag("userlist_tag");
                    creator.transform(new CircleTransform());
                    creator.into(vh.avatar);
                }
            });
            // The badge shows the profile's platform icon and is hidden for offline profiles.
            vh.onlineImage.setImageResource(CommonUtils.getPlatformIcon(profile.getPlatform()));
            vh.onlineImage.setVisibility(profile.isOnline() ? View.VISIBLE : View.GONE);

        } else if (attachment instanceof Group) {
            final Group group = (Group) attachment;
            info = group.getBanInfo();
            vh.nameText.setText(group.getName());
            RequestCreator creator = Picasso.get().load(group.getPhoto100());
            creator.networkPolicy(NetworkPolicy.OFFLINE);
            creator.tag("userlist_tag");
            creator.transform(new CircleTransform());
            creator.into(vh.avatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    RequestCreator creator = Picasso.get().load(group.getPhoto100());
                    creator.tag("userlist_tag");
                    creator.transform(new CircleTransform());
                    creator.into(vh.avatar);
                }
            });
            // Groups never show the online badge, which also hides a badge left over from a
            // recycled user row.
            vh.onlineImage.setVisibility(View.GONE);

        }
        // Stops here when no ban record was found, which includes entities that are neither
        // UserProfile nor Group.
        if (info == null) {
            return;
        }


        String type = "";
        // Maps the numeric reason code to a label: for example, 1 gives the spam string and 3 the
        // strong language string. Any code outside 0 to 4 leaves the label empty.
        switch (info.getReason()) {
            case 0:
                type = context.getString(R.string.other);
                break;
            case 1:
                type = context.getString(R.string.spam);
                break;
            case 2:
                type = context.getString(R.string.verbal_abuse);
                break;
            case 3:
                type = context.getString(R.string.strong_language);
                break;
            case 4:
                type = context.getString(R.string.irrelevant_messages);
                break;

        }
        String end;

        // An end date of 0 means the ban has no end, and it is shown as the forever string; any
        // other value is formatted as a timestamp.
        if (info.getEndDate() == 0) {
            end = context.getString(R.string.forever) ;
        } else {
            end = CommonUtils.formatTimestamp(info.getEndDate(), true).toString();
        }

        String s;
        // With a known issuer the text reads like "banned_by Name date", then "reason: spam", then
        // "block_for: forever", one per line. Without an issuer the first line holds only the
        // date.
        if (item.second != null) {
            s =
                    context.getString(R.string.banned_by) + " " + item.second.getName() + " " +
                            CommonUtils.formatTimestamp(info.getDate(), true) + "\n" +
                            context.getString(R.string.reason) + ": " + type + "\n" +
                            context.getString(R.string.block_for) + ": " + end;

        } else {
            s = CommonUtils.formatTimestamp(info.getDate(), true) + "\n" +
                    context.getString(R.string.reason) + ": " + type + "\n" +
                    context.getString(R.string.block_for) + ": " + end;
        }
        // A non-empty admin comment is added after a blank line, placed straight after the
        // admin_comment label with no separator.
        if (info.getComment() != null && info.getComment().length() > 0) {
            s += "\n\n" + context.getString(R.string.admin_comment) + info.getComment();
        }
        vh.detailsText.setText(s);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new BannedViewHolder(view);
    }

    /**
     * Sets the value of listener
     *
     * @param listener Value to assign to this.listener
     */
    public void setListener(BannedActionListener listener) {
        this.listener = listener;
    }


    /**
     * Holds one row's views and wires its clicks once, at creation. Each handler looks up the item
     * from the holder's layout position at tap time and does nothing when no listener is set.
     */
    class BannedViewHolder extends RecyclerView.ViewHolder {

        MyTextView detailsText;
        MyTextView nameText;

        ImageView avatar;
        ImageView onlineImage;
        AppCompatButton button1;
        AppCompatButton button2;

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getLayoutPosition();
                Pair<Attachment, UserProfile> item = getItem(position);

                if (listener != null) {
                    listener.onItemClick(item.first, position);
                }
            }
        };

        public BannedViewHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            nameText = (MyTextView) v.findViewById(R.id.text_view);
            detailsText = (MyTextView) v.findViewById(R.id.text_view2);
            onlineImage = (ImageView) v.findViewById(R.id.online_image);
            // The badge is tinted once here with a fixed colour in SRC_ATOP mode, so the tint
            // applies to every platform icon set on it later.
            onlineImage.setColorFilter(0xFF69AD53, PorterDuff.Mode.SRC_ATOP);
            button1 = (AppCompatButton) v.findViewById(R.id.button1);
            button2 = (AppCompatButton) v.findViewById(R.id.button2);
            // The buttons are styled through CommonUtils.styleButton with arguments 1 and 2;
            // button1 reports to onButtonOneClick and button2 to onButtonTwoClick.
            CommonUtils.styleButton(button1, 1);
            CommonUtils.styleButton(button2, 2);

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getLayoutPosition();
                        Pair<Attachment, UserProfile> item = getItem(position);
                        listener.onButtonTwoClick(item.first, position);
                    }
                }
            });
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getLayoutPosition();
                        Pair<Attachment, UserProfile> item = getItem(position);
                        listener.onButtonOneClick(item.first, position);
                    }
                }
            });


            v.setOnClickListener(itemClickListener);
        }


    }

    /**
     * Row action callbacks; each gets the banned entity (the pair's first) and the adapter
     * position read at tap time.
     */
    public interface BannedActionListener {
        void onItemClick(Attachment item, int position);

        void onButtonTwoClick(Attachment item, int position);

        void onButtonOneClick(Attachment item, int position);
    }

    /**
     * Matches as a substring, ignoring case: the query "CLUB" keeps a group named "Book club".
     * Users match on first or last name and groups on name; entries of other types are dropped
     * while a query is active. A null or empty query restores every snapshot entry. Does nothing
     * if either list is null.
     */
    public void filter(String charText) {
        if (items == null || originalItems == null) return;

        if ((charText != null) && (charText.length() != 0)) {
            items.clear();
            for (Pair<Attachment, UserProfile> item : originalItems) {
                Attachment attachment = item.first;
                if (attachment instanceof UserProfile) {
                    UserProfile profile = (UserProfile) attachment;
                    if (profile.getFirstName().toLowerCase().contains(charText.toLowerCase()) || profile.getLastName().toLowerCase().contains(charText.toLowerCase())) {
                        items.add(item);
                    }
                } else if (attachment instanceof Group) {
                    Group group = (Group) attachment;
                    if (group.getName().toLowerCase().contains(charText.toLowerCase())) {
                        items.add(item);
                    }
                }
            }
        } else {
            items.clear();
            items.addAll(originalItems);
        }

        notifyDataSetChanged();

    }

}
