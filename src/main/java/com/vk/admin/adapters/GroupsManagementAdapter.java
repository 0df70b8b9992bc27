/*
 * Shows two lists of groups as one scrolling list: every entry of the primary list comes first,
 * then the secondary list, but only once the secondary list holds more than two entries. Each row
 * is picked by the type of its entry: text entries become headers, empty entries become footers
 * and groups become rows with an avatar, name and kind label. A search query hides non-matching
 * groups by setting their flags and collapsing their rows to zero height. The toggle button on a
 * group row moves that group between the two lists, and the button is refreshed on every bind.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.graphics.Color;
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
import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.utils.CircleTransform;

import java.util.ArrayList;

public class GroupsManagementAdapter extends ItemListAdapter {

   /**
    * Second list shown after items. Its indexes start right after the last primary entry.
    */
   ArrayList<Attachment> secondaryItems;
   /**
    * Labels read once from app resources. Index 0, 1 and 2 match the "group", "event" and "page"
    * cases in onBindViewHolder.
    */
   String [] typeLabels = { App.getInstance().getString(R.string.group),
         App.getInstance().getString(R.string.event), App.getInstance().getString(R.string.publicpage)};
   private int headerLayout = R.layout.list_header;
   private int footerLayout = R.layout.shadow_footer;
   private int managementHeaderLayout = R.layout.groups_list_management_header;

   public GroupsManagementAdapter(Context context, ArrayList<Attachment> objects, ArrayList<Attachment> secondaryObjects)
   {
         super(context,  objects);
         this.secondaryItems = secondaryObjects;
   }

    /**
     * Marks each Group in both lists visible (flags 0) or hidden (flags 1) by a case-insensitive
     * substring match against the trimmed query. Entries that are not groups keep their flags. A
     * null query throws on toLowerCase.
     */
    public void filter(String s)
    {
       for (Attachment attachment : items)
       {
          if (attachment instanceof Group)
          {
             Group user = (Group) attachment;
             if (user.getName().toLowerCase().contains(s.toLowerCase().trim())) user.flags = 0;
             else user.flags = 1;
          }
       }
       for (Attachment attachment : secondaryItems)
       {
          if (attachment instanceof Group)
          {
             Group user = (Group) attachment;
             if (user.getName().toLowerCase().contains(s.toLowerCase().trim())) user.flags = 0;
             else user.flags = 1;
          }
       }
       notifyDataSetChanged();
    }
   @Override
   public Attachment getItem(int position) {
      // When items is empty, the position indexes secondaryItems directly. Otherwise a position
      // past the primary list is shifted down; with 4 primary entries, position 6 maps to
      // secondaryItems index 2.
      if (items == null) return null;
      int size = items.size();

      if (size == 0)
         return secondaryItems.get(position);
      else
      {
         if (position < size)
            return items.get(position);
         else
            return secondaryItems.get(position-size);
      }
   }

   public ArrayList<Attachment> getSecondaryItems() {
      return secondaryItems;
   }

   public void setManagementHeaderLayout(int resource)
   {
      managementHeaderLayout = resource;
   }
   public void setFooterLayout(int resource)
   {
      footerLayout = resource;
   }

   @Override
   public int getItemCount() {

      // The secondary list counts only when it holds more than two entries. With 4 primary
      // entries, a secondary list of 2 gives 4 rows, and one of 3 gives 7.
      return secondaryItems.size() > 2 ? items.size() + secondaryItems.size() : items.size();
   }

   @Override
   public int getItemViewType(int position) {
      Attachment item = getItem(position);
      if (item instanceof TextAttachment)
      {
         // A text entry with flags above zero uses the management header layout (type 332); with
         // flags at zero it uses the plain header (type 0). filter sets flags only on groups, so
         // these flags come from elsewhere.
         if (item.flags > 0)
            return 332;
         else
         return 0;
      }
      else if (item instanceof EmptyAttachment)
         return 2;
      else return 1;
   }
   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      Attachment item = getItem(position);
      // Both header types (0 and 332) create a HeaderViewHolder, so both bind through this branch.
      if (holder instanceof HeaderViewHolder) {
         TextAttachment headerItem = (TextAttachment) item;
         ((HeaderViewHolder) holder).titleView.setText(headerItem.getText());

      } else if (holder instanceof ItemViewHolder) {
         final ItemViewHolder viewHolder = (ItemViewHolder) holder;
         final Group group = (Group) item;
         // Hidden groups collapse to zero height and skip the rest of the binding. Holders are
         // recycled, so the next line must restore WRAP_CONTENT for visible rows.
         if (group.flags > 0)
         {
            viewHolder.rootView.getLayoutParams().height = 0;
            return;
         }
         viewHolder.rootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
         viewHolder.titleView.setText(group.getName());

         // Tries the offline cache first. onError repeats the load without the offline policy, so
         // the network is used only on a cache miss.
         RequestCreator creator = Picasso.get().load(group.getPhoto200());
         creator.networkPolicy(NetworkPolicy.OFFLINE);
         creator.transform(new CircleTransform());
         creator.into(viewHolder.avatarView, new Callback() {
            @Override
            public void onError(Exception e) {

               RequestCreator creator = Picasso.get().load(group.getPhoto200());
               creator.transform(new CircleTransform());
               creator.into(viewHolder.avatarView);
            }

            @Override
            public void onSuccess() {
            }
         });

         // Any other type string leaves the subtitle text unchanged.
         switch(group.getType())
         {
            case "group":
               viewHolder.subtitleView.setText(typeLabels[0]);
               break;
            case "event":
               viewHolder.subtitleView.setText(typeLabels[1]);
               break;
            case "page":
               viewHolder.subtitleView.setText(typeLabels[2]);
               break;
         }
         bindActionButton(viewHolder, position);
      }
   }


   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder vh;
      View v;
      // Each view type here matches a value returned by getItemViewType; any other type throws.
      if (viewType == 0) {
         v = LayoutInflater.from(parent.getContext()).inflate(headerLayout,
               parent, false);
         vh = new HeaderViewHolder(v);
         return vh;

      } else if (viewType == 1) {
         v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_group_list_item, parent, false);
         vh = new ItemViewHolder(v);
         return vh;
      } else if (viewType == 2) {
         v = LayoutInflater.from(parent.getContext()).inflate(footerLayout,
               parent, false);
         vh = new FooterViewHolder(v);
         return vh;
      }
      else if (viewType == 332)
      {
         v = LayoutInflater.from(parent.getContext()).inflate(managementHeaderLayout,
               parent, false);
         vh = new HeaderViewHolder(v);
         return vh;
      }
      throw new RuntimeException("there is no type that matches the type "
            + viewType + " make sure your using types correctly");
   }


   protected class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
   {
      ImageView avatarView;
      TextView titleView, avatarCaption, subtitleView;
      ImageButton toggleButton;
      View rootView;

      public ItemViewHolder(View itemView) {

         super(itemView);

         rootView = itemView;
         itemView.setBackgroundColor(Color.WHITE);
         avatarView = (ImageView) itemView.findViewById(R.id.avatar);
         titleView = (TextView) itemView.findViewById(R.id.text_view);
         avatarCaption = (TextView) itemView.findViewById(R.id.text_over_avatar);
         subtitleView = (TextView) itemView.findViewById(R.id.text_view2);
         toggleButton = (ImageButton) itemView.findViewById(R.id.button);

         subtitleView.setVisibility(View.VISIBLE);
         toggleButton.setOnClickListener(this);
      }

      /**
       * Only the toggle button registers this listener. The entry is looked up by its current
       * layout position at click time.
       */
      @Override
      public void onClick(View v) {
         int pos = getLayoutPosition();
         Attachment item = getItem(pos);


         if (v.getId() == R.id.button)
         {
            // A primary entry is removed and inserted at index 1 of secondaryItems, so it lands
            // after that list's first entry.
            if (pos < items.size())
            {
               items.remove(pos);
               secondaryItems.size();
               secondaryItems.add(1, item);
            }
            else
            {
               // A secondary entry is inserted just before the current last primary entry. With 4
               // primary entries, it goes in at index 3 and the old last entry shifts to index 4.
               int idx = items.size() - 1;
               secondaryItems.remove(item);
               items.add(idx, item);
            }
         }
         notifyDataSetChanged();
      }
   }

   protected class HeaderViewHolder extends RecyclerView.ViewHolder {
      TextView titleView;

      public HeaderViewHolder(View itemView) {
         super(itemView);

         itemView.setBackgroundColor(Color.WHITE);
         titleView = (TextView) itemView.findViewById(R.id.text_view);
      }
   }

   class FooterViewHolder extends RecyclerView.ViewHolder{



      public FooterViewHolder( View itemView) {
         super(itemView);
      }

   }

   /**
    * Primary rows get a close icon and secondary rows get an add icon. On primary rows the button
    * is hidden while the primary list has 5 or fewer entries, so removals stop once it shrinks
    * from 6 to 5.
    */
   void bindActionButton(ItemViewHolder holder, int position)
   {
      int size = items.size();

      if (position < size) {
         if (size<=5) holder.toggleButton.setVisibility(View.GONE);
         else holder.toggleButton.setVisibility(View.VISIBLE);
         holder.toggleButton.setImageResource(R.drawable.ic_close_black_24dp);
      }
      else {
         holder.toggleButton.setVisibility(View.VISIBLE);
         holder.toggleButton.setImageResource(R.drawable.ic_add_black_24dp);
      }
   }

}
