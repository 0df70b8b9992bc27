/*
 * Shows ads clients in a RecyclerView, along with an optional budget card and header rows, and
 * filters clients by name. applyFilter switches the adapter between the full items list and
 * filteredItems. getItemCount and getItem both read the same filtering flag, so every position
 * used for binding and clicks refers to the active list. A budget card expands or collapses when
 * the sign of its flags field flips and the row is rebound. CampaignsAdapter reuses this filter
 * state, these view type numbers and the labels loaded in the constructor.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.ads.model.AdsBudget;
import com.vk.admin.ads.model.AdsClient;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.TextAttachment;

import java.util.ArrayList;

public class AdsClientsAdapter extends ItemListAdapter{

	/**
	 * True while a query is applied; getItemCount and getItem then read filteredItems instead of
	 * items.
	 */
	protected boolean filtering = false;
	/**
	 * Created by the first non-null query and reused afterwards. It holds the same Attachment
	 * objects as items, so a flags change shows in both lists.
	 */
	protected ArrayList<Attachment> filteredItems;
	
	public AdsClientsAdapter(Context context, ArrayList<Attachment> items){
		super(context, items);
		
		// Labels are resolved once from the context. The status and count strings are not used in
		// this class; CampaignsAdapter binds them.
		notSetText = context.getString(R.string.not_set);
		showMoreText = context.getString(R.string.show_more);
		showLessText = context.getString(R.string.show_less);	
		runningStatusText = context.getString(R.string.ads_campaign_status_running);
		stoppedStatusText = context.getString(R.string.ads_campaign_status_stopped);
		context.getString(R.string.ads_campaign_status_declined);
		deletedStatusText = context.getString(R.string.ads_ad_status_deleted);
		verifyingStatusText = context.getString(R.string.ads_campaign_status_verifying);
		suspendedStatusText = context.getString(R.string.ads_ad_status_suspended);
		enablingStatusText = context.getString(R.string.ads_ad_status_enabling);
		adsCountText = context.getString(R.string.ads_ads_count_in_campaign);
	}
	
	String notSetText;
	String showMoreText;
	String showLessText;	
	String runningStatusText;
	String stoppedStatusText;
	String deletedStatusText;
	String verifyingStatusText;
	String suspendedStatusText;
	String enablingStatusText;
	String adsCountText;
	
	/**
	 * A null query turns filtering off and shows the full list again. Any other query rebuilds
	 * filteredItems. Either way every row is redrawn.
	 */
	public void applyFilter(String query){
		if(query == null){
			filtering = false;
			notifyDataSetChanged();
		}else{
			filtering = true;
			if(filteredItems == null)
				filteredItems = new ArrayList<>();
			filter(query);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps every row that is not an AdsClient, such as headers and the budget card, and drops
	 * only clients whose name lacks the query. Both sides are lowercased and trimmed, so the query
	 * " Shop " matches a client named "My shop". The list is cleared first so repeated calls don't
	 * pile up matches; each client name must be non-null.
	 */
	protected void filter(String query){
		filteredItems.clear();
		for(Attachment at : items){
			if(at instanceof AdsClient){
				AdsClient client = (AdsClient) at;
				if(client.getName().toLowerCase().trim().contains(query.toLowerCase().trim()))
					filteredItems.add(at);
			}else{
				filteredItems.add(at);
			}
		}
    }
	
	@Override
	public int getItemCount() {
		if(filtering)
			return filteredItems.size();
		else
			return items.size();
	}
	
	/**
	 * AdsBudget is tested first, so it gets 332 even if it is also a TextAttachment.
	 * onCreateViewHolder must handle every value returned here.
	 */
	@Override
	public int getItemViewType(int position){
		Attachment item = getItem(position);
		if(item instanceof AdsBudget){
			return 332;
		} else if(item instanceof TextAttachment){
			return 0;
		} else {
			return 1;
		}
	}
	
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
		Attachment item = getItem(position);
		if(item instanceof AdsBudget){
			AdsBudget at = (AdsBudget) item; 
			ClientBudgetViewHolder cHolder = (ClientBudgetViewHolder)holder;
					cHolder.remainingBudgetView.setText(at.getFooter());
					cHolder.spentTodayView.setText(at.getSubtitle());
					cHolder.spentYesterdayView.setText(at.getDetails());
					cHolder.remainingBudgetLayout.setVisibility(View.VISIBLE);
					cHolder.showHideMoreLayout.setVisibility(View.VISIBLE);
					// A negative flags value means expanded. The click handler multiplies flags by
					// -1, so toggling needs a non-zero value: 0 stays 0 and the card stays
					// collapsed.
					if(item.flags < 0){
						cHolder.spentYesterdayLayout.setVisibility(View.VISIBLE);
						cHolder.spentTodayLayout.setVisibility(View.VISIBLE);
						cHolder.moreLessView.setText(showLessText);
						cHolder.moreLessView.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_less_tiny_11_7, 0);
					}else{
						cHolder.spentYesterdayLayout.setVisibility(View.GONE);
						cHolder.spentTodayLayout.setVisibility(View.GONE);
						cHolder.moreLessView.setText(showMoreText);
						cHolder.moreLessView.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_more_tiny_11_7, 0);
					}
		}else if(item instanceof AdsClient){
			AdsClient at = (AdsClient) item;
			ClientViewHolder cHolder = (ClientViewHolder)holder;
			
			cHolder.nameView.setText(at.getName());
			cHolder.adsCountView.setText(at.getSummaryText());
		}else{
			super.onBindViewHolder(holder, position);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		if(viewType == 1){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_client_item, parent, false);
			return new ClientViewHolder(v);
		}else if(viewType == 332){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_clients_budget, parent, false);
			return new ClientBudgetViewHolder(v);
		}else if(viewType == 0){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_bottom_divider, parent, false);
			return new HeaderViewHolder(v);
		}else{
			return super.onCreateViewHolder(parent, viewType);
		}
	}
	
	/**
	 * With filtering off and no items list this returns null, which getItemViewType maps to type
	 * 1.
	 */
	@Override
	public Attachment getItem(int position){
		if(filtering){
			return filteredItems.get(position);
		}else{
			if(items == null)
				return null;
			else
				return items.get(position);
		}
	}
	
	class ClientViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		TextView adsCountView;
		
		public ClientViewHolder(View v){
			super(v);
			nameView = (TextView) v.findViewById(R.id.name);
			adsCountView = (TextView) v.findViewById(R.id.ads_counter);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time and resolved through getItem, so a
					// filtered list reports the filtered item and its filtered position.
					int position = getLayoutPosition();
					Attachment at = getItem(position);
					if (listener != null) {
						listener.onItemClick(at, position);
					}
				}
			});
		}
	}
	
	class ClientBudgetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		
		TextView remainingBudgetView;
		TextView spentTodayView;
		TextView spentYesterdayView;
		TextView moreLessView;
		ViewGroup spentTodayLayout;
		ViewGroup spentYesterdayLayout;
		ViewGroup showHideMoreLayout;
		ViewGroup remainingBudgetLayout;
		
		
		
		public ClientBudgetViewHolder(View v){
			super(v);
			remainingBudgetView = (TextView)v.findViewById(R.id.remaining_budget);
			spentTodayView = (TextView)v.findViewById(R.id.spent_today);
			spentYesterdayView = (TextView)v.findViewById(R.id.spent_yesterday);
			moreLessView = (TextView)v.findViewById(R.id.more_less);
			spentTodayLayout = (ViewGroup) v.findViewById(R.id.spent_today_layout);
			spentYesterdayLayout = (ViewGroup) v.findViewById(R.id.spent_yesterday_layout);
			showHideMoreLayout = (ViewGroup) v.findViewById(R.id.show_hide_more);
			remainingBudgetLayout = (ViewGroup) v.findViewById(R.id.remaining_budget_layout);
			// The argument is this, so a subclass that overrides onClick receives the show/hide
			// click instead of this class's handler.
			showHideMoreLayout.setOnClickListener(this);
		}
		

		@Override
        public void onClick(View v){
            int position = getLayoutPosition();
            Attachment at = getItem(position);
            if(at instanceof AdsBudget){
	            switch(v.getId()){
	            case R.id.show_hide_more:
	            	// Example: flags 1 becomes -1, and the rebind shows the spent today and spent
	            	// yesterday rows.
	            	at.flags *= -1;
	            	notifyItemChanged(position);
	            	break;
	            }
            }
    	}
	}
}
