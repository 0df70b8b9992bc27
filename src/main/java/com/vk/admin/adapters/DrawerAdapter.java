/*
 * Renders navigation drawer rows from a list of ListRow objects, each carrying its own view type,
 * title, icon, and checked and expanded flags. onCreateViewHolder picks a layout by that type, and
 * onBindViewHolder fills only plain items and text headers. selectItem marks one row checked and
 * rebinds every row, while addItem and removeItem change the list and notify a single position.
 * Row and trailing-button clicks go to the DrawerItemListener given to setListener, using the
 * position at click time.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vk.admin.R;
import com.vk.admin.cache.ListRow;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	
	private boolean buttonsVisible = false;
	private View footerView;
	
	ArrayList<ListRow> items;
	Context context;
	
	private DrawerItemListener listener;
	
	public DrawerAdapter(Context context, ArrayList<ListRow> items){
		this.items = items;
		this.context = context;
	}
	
	
	
	private ListRow getItemAt(int pos){
		return items.get(pos);
	}
	
	/**
	 * Checks only the row at position and unchecks all others; a position outside the list leaves
	 * none checked. Every row is rebound so the old highlight clears.
	 */
	public void selectItem(int position){
		for(int i = 0; i < items.size(); i++){
			items.get(i).checked = position == i;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * The id equals the position, so it shifts whenever rows are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int pos){
		// onCreateViewHolder throws for any value other than 1, 2, 0, -1 and -2.
		return getItemAt(pos).viewType;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder vHolder, int pos){
		ListRow d = getItemAt(pos);
		int type = getItemViewType(pos);
		switch(type){
		case 1:
			DrawerItemHolder holder = (DrawerItemHolder) vHolder;
			holder.textView.setText(d.title);
			holder.imageView.setImageResource(d.iconRes);
			
			// Both branches set colours because holders are recycled between checked and unchecked
			// rows.
			if(d.checked){
				holder.textView.setTextColor(ThemeColors.getColorPrimary());
				holder.imageView.setColorFilter(ThemeColors.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);	
			} else {
				holder.imageView.setColorFilter(0xffaaaeb3, PorterDuff.Mode.SRC_ATOP);	
				holder.textView.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
			}
			
			// The trailing button appears only on expanded rows and uses that row's
			// trailingIconRes.
			if(d.expanded){
				holder.button.setImageResource(d.trailingIconRes);
				holder.button.setVisibility(View.VISIBLE);
			}else{
				holder.button.setVisibility(View.GONE);
			}
	
			break;
			
		// Text headers set only their title. Types 0, 2 and -2 get no binding, so they show their
		// layouts as inflated.
		case -1:
			DrawerTextHolder thol = (DrawerTextHolder) vHolder;
			thol.textView.setText(d.title);
			break;
		}
	} 
	
	class DrawerItemHolder extends RecyclerView.ViewHolder {
		public ImageButton button;
		public MyTextView textView;
		public ImageView imageView;

		public DrawerItemHolder(View itemView) {
			super(itemView);
			
			textView = (MyTextView) itemView.findViewById(R.id.text);
			button = (ImageButton) itemView.findViewById(R.id.button);
			imageView = (ImageView) itemView.findViewById(R.id.image);
			
			itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					int pos = getLayoutPosition();
					if (listener != null) 
						listener.onItemClick(getItemAt(pos), pos);
				}
			});
			
			// The button view itself is passed along with the row and its position.
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					int pos = getLayoutPosition();
					if (listener != null) 
						listener.onItemButtonClick(getItemAt(pos), pos, button);
				}
			});
			
			if(buttonsVisible)
				button.setVisibility(View.VISIBLE);
		}
	}

	class DividerHolder extends RecyclerView.ViewHolder{
		public DividerHolder(View itemView) {
			super(itemView);
		}
	}
	
	class CollectionsHolder extends RecyclerView.ViewHolder{
		
		public CollectionsHolder(View itemView) {
			super(itemView);
			LinearLayout layout = (LinearLayout)itemView.findViewById(R.id.collections_container);
		}
	}
	
	class DrawerTextHolder extends RecyclerView.ViewHolder{
		MyTextView textView;
		
		public DrawerTextHolder(View v) {
			super(v);
			textView = (MyTextView)v.findViewById(R.id.text_view);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = getLayoutPosition();
					if (listener != null) 
						listener.onItemClick(getItemAt(pos), pos);
				}
			});
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		if(viewType == 1){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.secondary_drawer_item, parent, false);
			return new DrawerItemHolder(v);
		}else if(viewType == 2){
			return new CollectionsHolder(footerView);
		}else if(viewType == 0){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.divider, parent, false);
			return new DividerHolder(v);
		}
		else if(viewType == -1){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divider_text, parent, false);
			return new DrawerTextHolder(v);
		}else if(viewType == -2){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.secondary_drawer_footer, parent, false);
			return new DrawerTextHolder(v);
		}else{
			throw new RuntimeException("there is no type that matches the type " + viewType + " make sure your using types correctly");
		}
	}
	
	/**
	 * Notifying only the removed position lets the list animate the change; pos must be a valid
	 * index.
	 */
	public void removeItem(int pos){
		items.remove(pos);
		notifyItemRemoved(pos);
	}
	
	public void setListener(DrawerItemListener listener){
		this.listener = listener;
	}
	
	/**
	 * Creates the list on first use. pos may range from 0 to the current size, and the current
	 * size appends.
	 */
	public void addItem(ListRow dItem, int pos){
		if(items == null)
			items = new ArrayList<>();
		items.add(pos, dItem);
		notifyItemInserted(pos);
	}
	
	/**
	 * onItemButtonClick comes only from the trailing button on type 1 rows. onItemClick comes from
	 * type 1 rows and from the text rows of types -1 and -2.
	 */
	public interface DrawerItemListener {
		void onItemClick(ListRow d, int pos);
		void onItemButtonClick(ListRow d, int pos, View button);
	}
}
