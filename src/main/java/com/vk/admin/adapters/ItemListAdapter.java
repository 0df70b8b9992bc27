/*
 * Base class for lists of Attachment rows, holding two lists: items, which the RecyclerView shows,
 * and originalItems, a snapshot that subclasses filter from. insertItem, removeItem and
 * replaceItems change both lists and then fire the matching notify call. moveItem reorders only
 * items. On its own this class builds just a header row (view type 0) that shows TextAttachment
 * text. Subclasses override creation and binding for their own row types.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.TextAttachment;

import java.util.ArrayList;

public abstract class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected View headerView;
    protected View footerView;
    protected OnItemClickListener listener;
    protected Context context;

    // items that are currently shown
    ArrayList<Attachment> items;
    // full copy of the items, used to restore the list after filtering
    ArrayList<Attachment> originalItems;

    public ItemListAdapter(Context context, ArrayList<Attachment> items) {
        this.context = context;
        // items is the caller's list itself, not a copy, so changes made to it outside the adapter
        // become rows once a notify call runs. originalItems is a copy taken at this moment.
        this.items = items;
        originalItems = new ArrayList<>(items);
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void removeItemAt(int position) {
        // An out-of-range position yields a null item, which removeItem then finds in neither
        // list, so no notify call fires.
        removeItem(getItem(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            Attachment item = getItem(position);
            if (item instanceof TextAttachment) {
                ((HeaderViewHolder) holder).textView.setText(((TextAttachment) item).getText());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 0 is known here. RecyclerView's default getItemViewType returns 0, so a
        // subclass that adds types must override this method as well.
        if (viewType != 0) {
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " make sure your using types correctly");
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
        return new HeaderViewHolder(v);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    // makes the current items the new unfiltered state
    public void syncOriginalItems() {
        notifyDataSetChanged();
        originalItems.clear();
        originalItems.addAll(items);
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public void insertItem(Attachment item, int position) {
        if (this.items == null)
            return;
        // Positions past the end are clamped. For example, inserting at 10 into 3 items appends at
        // index 3. A negative position is not clamped, and the add throws.
        if (position > this.items.size()) {
            position = this.items.size();
        }
        this.items.add(position, item);
        // The snapshot always gets the item appended at its end, whatever position it took in
        // items.
        originalItems.add(item);
        notifyItemInserted(position);
    }

    public Attachment getItem(int position) {
        if (this.items == null)
            return null;

        // Out-of-range positions, including RecyclerView.NO_POSITION (-1), return null instead of
        // throwing.
        try {
            if (position >= 0 && position < this.items.size())
                return this.items.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void removeItem(Attachment item) {
        if (this.items == null)
            return;

        // The index is taken before removal so the correct row is animated out. remove(Object)
        // drops only the first equal element from each list.
        int index = this.items.indexOf(item);
        this.items.remove(item);
        originalItems.remove(item);
        if (index >= 0) {
            notifyItemRemoved(index);
        }
    }

    public void moveItem(int from, int to) {
        Attachment item = getItem(from);
        // There is no bounds check. A bad from makes getItem return null, but remove(from) then
        // throws. The snapshot keeps its old order.
        items.remove(from);
        items.add(to, item);
        notifyItemMoved(from, to);
    }

    public void replaceItems(ArrayList<Attachment> items) {
        if (this.items == null)
            return;

        // The new contents are copied into the existing lists, so a list reference obtained
        // earlier from getItems still points at what is shown.
        this.items.clear();
        this.items.addAll(items);
        originalItems.clear();
        originalItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public HeaderViewHolder(View v) {
            super(v);
            // Header rows get a white background no matter what the inflated layout sets.
            v.setBackgroundColor(Color.WHITE);
            textView = (TextView) v.findViewById(R.id.text_view);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(Attachment item, int position);
    }
}
