/*
 * Binds a RecyclerView list of ads accounts, reusing the view holders and action-button binding of
 * GroupsManagementAdapter. Header rows show a text title. Account rows show the name, a type
 * label, a tinted circle avatar with an initial, and an action button.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.ads.model.AdsAccount;

import java.util.ArrayList;

public class AccountTypeAdapter extends GroupsManagementAdapter {
    String generalTypeLabel, agencyTypeLabel;

    public AccountTypeAdapter(Context context, ArrayList<Attachment> listItems, ArrayList<Attachment> cabinetItems) {
        super(context, listItems, cabinetItems);
        // Both labels are read once here, so binding a row does not look up string resources
        // again.
        generalTypeLabel = context.getString(R.string.ads_account_type_general);
        agencyTypeLabel = context.getString(R.string.ads_account_type_agency);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        Attachment item = getItem(position);
        if (holder_ instanceof HeaderViewHolder) {
            TextAttachment i = (TextAttachment) item;
            HeaderViewHolder holder = (HeaderViewHolder) holder_;
            holder.titleView.setText(i.getText());
        } else
        if (holder_ instanceof ItemViewHolder) {
            ItemViewHolder holder = (ItemViewHolder) holder_;
            AdsAccount item5 = (AdsAccount) item;
            holder.titleView.setText(item5.getName());
            // Accounts with the "admin" role hide the subtitle. Every other account shows a type
            // label: "general" gets the general label and any other type gets the agency label.
            if (item5.getAccessRole().equals("admin")) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                if (item5.getType().equals("general"))
                    holder.subtitleView.setText(generalTypeLabel);
                else
                    holder.subtitleView.setText(agencyTypeLabel);
            }
            holder.avatarView.setImageResource(R.drawable.circle);
            // MULTIPLY tints the plain circle drawable with the account's own colour, which gives
            // each avatar a distinct background.
            holder.avatarView.setColorFilter(item5.getColor(), PorterDuff.Mode.MULTIPLY);
            holder.avatarCaption.setText(item5.getInitial());
            holder.avatarCaption.setVisibility(View.VISIBLE);
            // The action button for this position is bound by the parent adapter.
            bindActionButton(holder, position);
        }
    }
}
