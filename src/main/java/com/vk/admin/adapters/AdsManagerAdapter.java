/*
 * Renders the ads cabinet management screen: section headers, a cabinet info card, a flat action
 * button, user rows with their role, and a shadow footer. getItemViewType turns each item's class,
 * plus the flags of an ArgHolder, into a numeric type. onCreateViewHolder inflates the layout for
 * that type, and onBindViewHolder dispatches on the holder's class. Clicks call back through the
 * inherited listener cast to AdsManagerListener, so the listener set on this adapter must
 * implement that interface.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class AdsManagerAdapter extends ItemListAdapter {
    private int headerLayout = R.layout.list_header;
    private int footerLayout = R.layout.shadow_footer;
    /**
     * The labels are resolved through the application instance when the adapter is built. Their
     * order matches the indexes used by getRoleTitle.
     */
    String[] roleNames = new String [] {
            App.getInstance().getString(R.string.ads_user_role_main_admin),
            App.getInstance().getString(R.string.ads_user_role_admin),
            App.getInstance().getString(R.string.ads_user_role_observer)
    };

    public AdsManagerAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items);
    }

    /**
     * Maps an API role to a label: "admin" gives index 0, "manager" gives 1, "reports" gives 2,
     * and any other value gives an empty string. The role must not be null, because a switch on a
     * null String throws NullPointerException.
     */
    private String getRoleTitle(String role){
        switch (role) {
            case "admin": return roleNames[0];
            case "manager": return roleNames[1];
            case "reports": return roleNames[2];
            default: return "";
        }
    }

    @Override
    public Attachment getItem(int position) {
        if (items == null)
            return null;
        else
            return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Type ids used here: TextAttachment gives 0, EmptyAttachment gives 2 and UserProfile gives
     * 12. An ArgHolder with flags 1 gives 14 (cabinet card) and one with flags 2 gives 16 (flat
     * button). Anything else falls through to 1, which onCreateViewHolder has no branch for and
     * answers by throwing.
     */
    @Override
    public int getItemViewType(int position) {
        Attachment item = getItem(position);
        if (item instanceof TextAttachment) {
            return 0;
        }
        if (item instanceof EmptyAttachment) {
            return 2;
        }
        if (item instanceof UserProfile) {
            return 12;
        }
        if (item instanceof ArgHolder) {
            if (item.flags == 1)
                return 14;
            else
            if (item.flags == 2)
                return 16;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        Attachment item = getItem(position);
        if (holder_ instanceof ListHeaderHolder) {
            TextAttachment i = (TextAttachment) item;
            ListHeaderHolder holder = (ListHeaderHolder) holder_;
            holder.title.setText(i.getText());
        } else if (holder_ instanceof CabinetHolder) {
            // For a cabinet card, args[0] holds the cabinet number and args[1] holds its type, and
            // both are cast to String.
            ArgHolder argHolder = (ArgHolder) item;
            CabinetHolder holder = (CabinetHolder) holder_;
            holder.cabinetType.setText((String)argHolder.args[1]);
            holder.cabinetNumber.setText((String)argHolder.args[0]);
        } else if (holder_ instanceof FlatButtonHolder) {
            ArgHolder argHolder = (ArgHolder) item;
            FlatButtonHolder holder = (FlatButtonHolder) holder_;
            holder.buttonView.setText((String)argHolder.args[0]);
        } else if (holder_ instanceof UserGroupHolder) {
            final UserGroupHolder holder = (UserGroupHolder) holder_;
            if (item instanceof UserProfile) {
                final UserProfile c = (UserProfile) item;
                holder.title.setText(c.getName());
                String role = ((UserProfile) item).getRole();
                // The main admin's row has no edit button; every other role can be edited.
                if (role.equals("admin")) {
                    holder.editButton.setVisibility(View.GONE);
                } else {
                    holder.editButton.setVisibility(View.VISIBLE);
                }
                holder.subtitle.setText(getRoleTitle(role));
                // The first attempt reads only from Picasso's cache (OFFLINE), so rows that are
                // already cached appear without a network request.
                RequestCreator requestCreator = Picasso.get().load(c.getPhoto());
                requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
                requestCreator.transform(new CircleTransform());
                // Only the error path needs work. The success callback is left empty because
                // Picasso has already set the image.
                requestCreator.into(holder.avatar, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception ex) {
                        // Cached image missing: load it from the network
                        RequestCreator requestCreator = Picasso.get().load(c.getPhoto());
                        requestCreator.transform(new CircleTransform());
                        requestCreator.into(holder.avatar);
                    }
                });
            }
            // Asks for a new layout pass of the title after its text has been bound.
            holder.title.requestLayout();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(headerLayout, parent, false);
            return new ListHeaderHolder(view);
        }
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(footerLayout, parent, false);
            return new FooterHolder(view);
        }
        if (viewType == 12) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_group_list_item, parent, false);
            return new UserGroupHolder(view);
        }
        if (viewType == 14) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_cabinet_info, parent, false);
            return new CabinetHolder(view);
        }
        if (viewType == 16) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_flat_button_item, parent, false);
            return new FlatButtonHolder(view);
        }
        // Reached for any type id without a branch above, including the fallback type 1.
        throw new RuntimeException("there is no type that matches the type "
                + viewType + " make sure your using types correctly");
    }

    class ListHeaderHolder extends RecyclerView.ViewHolder {
        TextView title;

        public ListHeaderHolder(View itemView) {
            super(itemView);
            // Header rows get an opaque white background.
            itemView.setBackgroundColor(0xFFFFFFFF);
            title = (TextView) itemView.findViewById(R.id.text_view);
        }
    }

    class CabinetHolder extends RecyclerView.ViewHolder {
        TextView cabinetNumber;
        TextView cabinetType;

        public CabinetHolder(View itemView) {
            super(itemView);
            // Tapping the number area copies args[0], the cabinet number, to the clipboard. The
            // item is fetched at click time from the current layout position.
            itemView.findViewById(R.id.cabinet_number_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArgHolder item = (ArgHolder) getItem(getLayoutPosition());
                    CommonUtils.copyToClipboard((String)item.args[0]);
                }
            });
            cabinetNumber = (TextView) itemView.findViewById(R.id.cabinet_number);
            cabinetType = (TextView) itemView.findViewById(R.id.cabinet_type);
        }
    }

    class FlatButtonHolder extends RecyclerView.ViewHolder {
        TextView buttonView;

        public FlatButtonHolder(View itemView) {
            super(itemView);
            // The inflated root view is itself the TextView used as the button.
            buttonView = (TextView) itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a listener the tap does nothing. When one is set, it must implement
                    // AdsManagerListener or the cast throws.
                    if (listener != null) {
                        ((AdsManagerListener) listener).onFlatButtonClick();
                    }
                }
            });
        }
    }

    class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One holder serves as the click handler for both the whole row and the edit button, and
     * onClick tells them apart by view id.
     */
    public class UserGroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyTextView title;
        MyTextView subtitle;
        ImageView avatar;
        ImageButton editButton;

        public UserGroupHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundColor(0xFFFFFFFF);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            title = (MyTextView) itemView.findViewById(R.id.text_view);
            subtitle = (MyTextView) itemView.findViewById(R.id.text_view2);
            // The divider inside the shared list-item layout is hidden in this list.
            itemView.findViewById(R.id.divider).setVisibility(View.GONE);
            editButton = (ImageButton) itemView.findViewById(R.id.button);
            subtitle.setVisibility(View.VISIBLE);

            itemView.setOnClickListener(this);

            // The edit button is set up only if the inflated layout contains one.
            if (editButton != null) {
                editButton.setImageResource(R.drawable.ic_create_black_24dp);
                editButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getLayoutPosition();
            Attachment item = getItem(position);
            // v is either the item view or the edit button. A row tap reaches the first case only
            // if the layout's root view carries the main_layout id.
            switch (v.getId()) {
                case R.id.main_layout:
                    CommonUtils.openPeer(context, item);
                    break;

                case R.id.button:
                    if (listener != null)
                        ((AdsManagerListener) listener).onProfileClick((UserProfile) item, position);
                    break;
            }
        }
    }

    /**
     * Callbacks beyond plain item clicks: editing a user's role and pressing the flat button.
     */
    public interface AdsManagerListener extends OnItemClickListener {
        void onProfileClick(UserProfile c, int position);
        void onFlatButtonClick();
    }
}
