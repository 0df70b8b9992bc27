/*
 * Extends the ads clients list to show advertising campaigns and a budget card, reusing the
 * parent's filter state, view type numbers and status labels. filter narrows campaigns by name.
 * onBindViewHolder fills campaign rows with limits, the first statistics entry and a coloured
 * status. It lays out the budget card in one of three modes, chosen by whether the card has a
 * label and whether showBudgetLimits is set. Clicks on campaign rows and budget controls are cast
 * to CampaignActionListener, so the listener held by the base adapter must implement that
 * interface before those clicks happen.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.ads.model.AdsBudget;
import com.vk.admin.ads.model.AdsCampaign;
import com.vk.admin.ads.model.AdsStatistics;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.Attachment;

import java.util.ArrayList;

public class CampaignsAdapter extends AdsClientsAdapter{
	
	
	/**
	 * Decides whether the budget card shows total and day limit rows; it is read only while
	 * binding.
	 */
	boolean showBudgetLimits = false;
	boolean replenishHidden = false;
	
	public CampaignsAdapter(Context context, ArrayList<Attachment> items){
		super(context, items);
	}
	

	/**
	 * Neither setter notifies the adapter, so a new value shows only when rows are next bound;
	 * callers refresh the list after changing it.
	 */
	public void setShowBudgetLimits(boolean showBudgetLimits){
		this.showBudgetLimits = showBudgetLimits;
	}
	
	public void setReplenishHidden(boolean replenishHidden){
		this.replenishHidden = replenishHidden;
	}
	
	/**
	 * Same matching rule as the parent's filter, but on AdsCampaign names. Non-campaign rows such
	 * as the budget card are always kept.
	 */
	@Override
	protected void filter(String query){
		filteredItems.clear();
		for(Attachment at : items){
			if(at instanceof AdsCampaign){
				AdsCampaign campaign = (AdsCampaign) at;
				if(campaign.getName().toLowerCase().trim().contains(query.toLowerCase().trim()))
					filteredItems.add(at);
			}else{
				filteredItems.add(at);
			}
		}
    }
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
		Attachment item = getItem(position);
		if(item instanceof AdsCampaign){
			AdsCampaign at = (AdsCampaign) item;
			CampaignViewHolder cHolder = (CampaignViewHolder) holder;
			cHolder.nameView.setText(at.getName());
			// A limit of zero or less counts as unset and shows the not-set label in the secondary
			// colour. Both branches set text and colour because holders are recycled between rows.
			if(at.getDayLimit() > 0){
				cHolder.dayLimitView.setText(at.getDayLimitText());
				cHolder.dayLimitView.setTextColor(ThemeColors.getColorTextPrimary());	
			} else {
				cHolder.dayLimitView.setText(notSetText);
				cHolder.dayLimitView.setTextColor(ThemeColors.getColorTextSecondary());
			}
			
			if(at.getAllLimit() > 0){
				cHolder.totalLimitView.setText(at.getAllLimitText());
				cHolder.totalLimitView.setTextColor(ThemeColors.getColorTextPrimary());
			} else {
				cHolder.totalLimitView.setText(notSetText);
				cHolder.totalLimitView.setTextColor(ThemeColors.getColorTextSecondary());
			}
			// Only the first statistics entry is shown. With no statistics the four
			// stat views are cleared.
			if(at.getStats() != null && at.getStats().getItems().size() > 0){
				AdsStatistics stats = (AdsStatistics) at.getStats().getItems().get(0);
				cHolder.spentView.setText(stats.getSpentText());
				cHolder.ctrView.setText(stats.getCtrText());
				cHolder.impressionsView.setText(stats.getImpressionsText());
				cHolder.clicksView.setText(stats.getClicksText());
			} else {
				cHolder.spentView.setText("");
				cHolder.ctrView.setText("");
				cHolder.impressionsView.setText("");
				cHolder.clicksView.setText("");
			}
			
			// Codes 0, 2 and 6 share the colour 0xffe64646, codes 4 and 5 share 0xffffa000, and
			// code 1 uses 0xff4bb34b. Any other code matches no case, so the status view keeps the
			// text and colour from its previous bind.
			switch(at.getStatus()){
			case 0: 
				cHolder.statusView.setText(stoppedStatusText);
				cHolder.statusView.setTextColor(0xffe64646);	
				break;
			case 1:
				cHolder.statusView.setText(runningStatusText);
				cHolder.statusView.setTextColor(0xff4bb34b);
				break;
			case 2:
				cHolder.statusView.setText(deletedStatusText);
				cHolder.statusView.setTextColor(0xffe64646);		
				break;
			case 4:
				cHolder.statusView.setText(verifyingStatusText);
				cHolder.statusView.setTextColor(0xffffa000);		
				break;
			case 6:
				cHolder.statusView.setText(suspendedStatusText);
				cHolder.statusView.setTextColor(0xffe64646);		
				break;
			case 5:
				cHolder.statusView.setText(enablingStatusText);
				cHolder.statusView.setTextColor(0xffffa000);		
				break;
			}
			// adsCountText is used as a format string and filled with the campaign's ads count.
			cHolder.adsCountView.setText(String.format(adsCountText, at.getAdsCount()));
		}else if(item instanceof AdsBudget){
			AdsBudget at = (AdsBudget) item;
			BudgetViewHolder cHolder = (BudgetViewHolder)holder;
			
			// Applied in every budget mode, before the mode-specific layout below.
			cHolder.replenishButton.setVisibility(replenishHidden ? View.GONE : View.VISIBLE);
			if(at.getLabel() != null){
				//Инфо о бюджете и остке компаний
				cHolder.remainingBudgetView.setText(at.getLabel());
				cHolder.remainingBudgetLayout.setVisibility(View.VISIBLE);
				cHolder.showHideMoreLayout.setVisibility(View.VISIBLE);
				//Развернуто
				if(item.flags < 0){
					// Limit rows change visibility only when showBudgetLimits is on; otherwise
					// this branch leaves them as the layout or an earlier bind set them.
					if(showBudgetLimits) {
						cHolder.totalLimitLayout.setVisibility(View.VISIBLE);
						cHolder.dayLimitLayout.setVisibility(View.VISIBLE);
					}
					cHolder.spentYesterdayLayout.setVisibility(View.VISIBLE);
					cHolder.spentTodayLayout.setVisibility(View.VISIBLE);
					cHolder.moreLessView.setText(showLessText);
					cHolder.moreLessView.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_less_tiny_11_7, 0);
				}else{
					if(showBudgetLimits) {
						cHolder.totalLimitLayout.setVisibility(View.GONE);
						cHolder.dayLimitLayout.setVisibility(View.GONE);
					}
					cHolder.spentYesterdayLayout.setVisibility(View.GONE);
					cHolder.spentTodayLayout.setVisibility(View.GONE);
					// Collapsing also hides both replenishment rows, which the expanded branch
					// does not touch.
					cHolder.budgetReplenishmentLayout.setVisibility(View.GONE);
					cHolder.replenishLayout.setVisibility(View.GONE);
					cHolder.moreLessView.setText(showMoreText);
					cHolder.moreLessView.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_more_tiny_11_7, 0);
				}
			}else if(showBudgetLimits){
				//Без остатка бюджета, но с лимитами
				cHolder.showHideMoreLayout.setVisibility(View.VISIBLE);
				// Without a label the remaining budget row is hidden and spent today stays visible
				// in both states. The toggle only adds or removes the limit rows and spent
				// yesterday.
				cHolder.remainingBudgetLayout.setVisibility(View.GONE);
				cHolder.spentTodayLayout.setVisibility(View.VISIBLE);
				if(item.flags < 0){
					cHolder.totalLimitLayout.setVisibility(View.VISIBLE);
					cHolder.dayLimitLayout.setVisibility(View.VISIBLE);
					cHolder.spentYesterdayLayout.setVisibility(View.VISIBLE);
					cHolder.moreLessView.setText(showLessText);
					cHolder.moreLessView.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_less_tiny_11_7, 0);
				}else{
					cHolder.totalLimitLayout.setVisibility(View.GONE);
					cHolder.dayLimitLayout.setVisibility(View.GONE);
					cHolder.spentYesterdayLayout.setVisibility(View.GONE);
					cHolder.moreLessView.setText(showMoreText);
					cHolder.moreLessView.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_more_tiny_11_7, 0);
				}
			}else{
				//Вывод только информации о потраченном
					cHolder.spentYesterdayLayout.setVisibility(View.VISIBLE);
					// With neither a label nor limits the toggle is hidden, so flags cannot change
					// here and the card always shows both spent rows.
					cHolder.spentTodayLayout.setVisibility(View.VISIBLE);
					cHolder.remainingBudgetLayout.setVisibility(View.GONE);
					cHolder.budgetReplenishmentLayout.setVisibility(View.GONE);
					cHolder.replenishLayout.setVisibility(View.GONE);
					cHolder.showHideMoreLayout.setVisibility(View.GONE);
			}
			
			// These texts are set in every mode, even for rows hidden above. The day limit row
			// shows getSpentText, and the total limit row shows getLimitText.
			cHolder.spentTodayView.setText(at.getSubtitle());
			cHolder.spentYesterdayView.setText(at.getDetails());
			cHolder.totalLimitView.setText(at.getLimitText());
			cHolder.dayLimitView.setText(at.getSpentText());
		}else{
			super.onBindViewHolder(holder, position);
		}
	}
	
	/**
	 * Type 0 falls through to the parent's header row, so all three view types from
	 * getItemViewType are covered.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		if(viewType == 1){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.campaign_item, parent, false);
			return new CampaignViewHolder(v);
		}else if(viewType == 332){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.campaigns_budget_item, parent, false);
			return new BudgetViewHolder(v);
		}else{
			return super.onCreateViewHolder(parent, viewType);
		}
	}
	
	/**
	 * The four click targets share one handler and are told apart by view id.
	 */
	class CampaignViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView nameView;
		TextView statusView;
		TextView dayLimitView;
		TextView totalLimitView;
		TextView spentView;
		TextView ctrView;
		TextView impressionsView;
		TextView clicksView;
		TextView adsCountView;
		
		public CampaignViewHolder(View v){
			super(v);
			nameView = (TextView) v.findViewById(R.id.name);
			statusView = (TextView) v.findViewById(R.id.status);
			dayLimitView = (TextView) v.findViewById(R.id.day_limit);
			totalLimitView = (TextView) v.findViewById(R.id.total_limit);
			spentView = (TextView) v.findViewById(R.id.spent);
			ctrView = (TextView) v.findViewById(R.id.ctr);
			impressionsView = (TextView) v.findViewById(R.id.impressions);
			clicksView = (TextView) v.findViewById(R.id.clicks);
			adsCountView = (TextView) v.findViewById(R.id.ads_counter);
			v.findViewById(R.id.status_layout).setOnClickListener(this);
			v.findViewById(R.id.day_limit_layout).setOnClickListener(this);
			v.findViewById(R.id.total_limit_layout).setOnClickListener(this);
			// The whole-row click reaches onItemClick only when the root view's id is main_layout,
			// because the switch compares v.getId() against it.
			v.setOnClickListener(this);
		}
		

		@Override
        public void onClick(View v){
            int position = getLayoutPosition();
            Attachment at = getItem(position);
            // For the status and limit targets the listener is cast to CampaignActionListener and
            // the item to AdsCampaign. A listener that is only an OnItemClickListener would throw
            // ClassCastException here.
            if(listener != null){
            	switch(v.getId()){
            	case R.id.status_layout:
            		((CampaignActionListener)listener).onStatusClick((AdsCampaign)at, v, position);
            		break;
            	case R.id.day_limit_layout:
            		((CampaignActionListener)listener).onDayLimitClick((AdsCampaign)at, position);
            		break;
            	case R.id.total_limit_layout:
            		((CampaignActionListener)listener).onTotalLimitClick((AdsCampaign)at, position);
            		break;
            	case R.id.main_layout:
	                listener.onItemClick(at, position);
            		break;
            	}
            }
    	}
	}
	
	/**
	 * Adds limit and replenish controls to the budget card. The parent constructor has already
	 * wired the show/hide row to this holder.
	 */
	class BudgetViewHolder extends ClientBudgetViewHolder implements View.OnClickListener{
		
		ViewGroup budgetReplenishmentLayout;
		ViewGroup replenishLayout;
		AppCompatButton replenishButton;
		ViewGroup totalLimitLayout;
		ViewGroup dayLimitLayout;
		TextView totalLimitView;
		TextView dayLimitView;
		
		
		
		public BudgetViewHolder(View v){
			super(v);

			budgetReplenishmentLayout = (ViewGroup) v.findViewById(R.id.ads_budget_replenishment);
			replenishLayout = (ViewGroup) v.findViewById(R.id.ads_budget_replenish);
			totalLimitLayout = (ViewGroup) v.findViewById(R.id.total_limit_layout);
			dayLimitLayout = (ViewGroup) v.findViewById(R.id.day_limit_layout);
			totalLimitView = (TextView)v.findViewById(R.id.total_limit);
			dayLimitView = (TextView)v.findViewById(R.id.day_limit);
			replenishButton = (AppCompatButton)v.findViewById(R.id.replenish);
			// This is the same this the parent registered for the show/hide row, so this onClick
			// handles all four targets.
			replenishButton.setOnClickListener(this);

			totalLimitLayout.setOnClickListener(this);
			dayLimitLayout.setOnClickListener(this);
		}
		

		@Override
        public void onClick(View v){
            int position = getLayoutPosition();
            Attachment at = getItem(position);
            if(at instanceof AdsBudget){
	            switch(v.getId()){
	            case R.id.total_limit_layout:
	            	if(listener != null)
	            		((CampaignActionListener)listener).onBudgetTotalLimitClick(position);
	            	break;
	            case R.id.day_limit_layout:
	            	if(listener != null)
	            		((CampaignActionListener)listener).onBudgetDayLimitClick(position);
	            	break;
	            case R.id.replenish:
	            	if(listener != null)
	            		((CampaignActionListener)listener).onReplenishClick(position);
	            	break;
	            case R.id.show_hide_more:
	            	// Unlike the parent, this does not call notifyItemChanged, so the card redraws
	            	// only when the listener refreshes it. With no listener the flipped state
	            	// appears on the next bind.
	            	at.flags *= -1;
	            	if(listener != null)
	            		((CampaignActionListener)listener).onBudgetToggleClick(position);
	            	break;
	            }
            }
    	}
	}
	
	/**
	 * Callbacks for campaign and budget controls. The budget callbacks receive only the adapter
	 * position, not an item.
	 */
	public interface CampaignActionListener extends OnItemClickListener{
		void onStatusClick(AdsCampaign at, View v, int position);
		void onDayLimitClick(AdsCampaign at, int position);
    	void onTotalLimitClick(AdsCampaign at, int position);
    	void onBudgetDayLimitClick(int position);
    	void onBudgetTotalLimitClick(int position);
    	void onReplenishClick(int position);
    	void onBudgetToggleClick(int position);
	}
}
