/*
 * Binds a RecyclerView list that mixes ad rows and campaign header rows taken from the inherited
 * item list. getItemViewType maps each item's class to a view type: 332 for campaigns and 1
 * otherwise. onCreateViewHolder inflates the matching layout and onBindViewHolder fills it, so all
 * three must keep the same mapping. Every display string is resolved once in the constructor and
 * read at bind time. Taps inside a row are routed by view id to the registered listener, cast to
 * AdsListener. A campaign's expanded or collapsed state lives in the sign of its flags field,
 * which the header holder flips and the binder reads.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.Attachment;
import com.vk.admin.ads.model.AdDetails;
import com.vk.admin.ads.model.AdsCampaign;
import com.vk.admin.ads.model.AdsStatistics;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;

public class AdsListAdapter2 extends ItemListAdapter {

    /**
     * Callbacks fired from row taps. Each one receives the tapped item and its layout position,
     * and the two status callbacks also receive the tapped status area as the anchor view. A tap
     * on an ad row's body goes through the inherited onItemClick instead.
     */
    public interface AdsListener extends OnItemClickListener {

        void onAdStatusClicked(AdDetails ad, View anchor, int position);

        void onAdTotalLimitClicked(AdDetails ad, int position);

        void onCampaignTotalLimitClicked(AdsCampaign campaign, int position);

        void onDayLimitClicked(AdsCampaign campaign, int position);

        void onStartDateClicked(AdsCampaign campaign, int position);

        void onStopDateClicked(AdsCampaign campaign, int position);

        void onCampaignStatusClicked(AdsCampaign campaign, View anchor, int position);

        void onCpmCpcClicked(AdDetails ad, int position);

        /**
         * Called after the campaign's flags sign has already been negated. The click handler calls
         * nothing else on the adapter, so the listener gets only the position of the row to
         * refresh.
         */
        void onShowMoreClicked(int position);
    }

    /**
     * Two dp converted to pixels, used as the corner radius when ad preview images are rounded.
     */
    int strokeWidth = CommonUtils.dpToPx(2.0f);

    /**
     * Fifty-six dp in pixels; remote previews are cropped to a square of this side before their
     * corners are rounded.
     */
    int imageSize = CommonUtils.dpToPx(56.0f);

    /**
     * Placeholder shown in the secondary text color in place of any limit or date that is not set.
     */
    String notSetText;
    /**
     * Toggle captions for a campaign header: the more caption while it is collapsed, the less
     * caption while it is expanded.
     */
    String showMoreText;
    String showLessText;

    /**
     * Looks up every label and status string once from resources, so binding only reads fields.
     */
    public AdsListAdapter2(Context context, ArrayList<Attachment> list) {
        super(context, list);

        notSetText = context.getString(R.string.not_set);
        showMoreText = context.getString(R.string.show_more);
        showLessText = context.getString(R.string.show_less);

        runningStatusText = context.getString(R.string.ads_campaign_status_running);
        stoppedCampaignStatusText = context.getString(R.string.ads_campaign_status_stopped);

        stoppedAdStatusText = context.getString(R.string.ads_ad_status_stopped);

        declinedStatusText = context.getString(R.string.ads_campaign_status_declined);
        deletedStatusText = context.getString(R.string.ads_ad_status_deleted);
        verifyingStatusText = context.getString(R.string.ads_campaign_status_verifying);
        enablingStatusText = context.getString(R.string.ads_ad_status_enabling);
        suspendedStatusText = context.getString(R.string.ads_ad_status_suspended);

        cpmLabel = context.getString(R.string.ads_cpm);
        cpcLabel = context.getString(R.string.ads_cpc);
    }

    /**
     * Returns null only when the list itself is null; an out-of-range position still throws from
     * the list.
     */
    @Override
    public Attachment getItem(int position) {
        if (items == null)
            return null;

        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Campaigns get type 332 and ads type 1. Any other item, including null, also falls back to 1,
     * so it gets an ad row that onBindViewHolder leaves unfilled because neither class check
     * matches.
     */
    @Override
    public int getItemViewType(int position) {
        Attachment a = getItem(position);
        if (a instanceof AdDetails)
            return 1;
        else if (a instanceof AdsCampaign)
            return 332;

        return 1;
    }

    /**
     * Chooses the branch by item class. The holder casts hold because getItemViewType gave the
     * same position a type whose holder matches that class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Attachment a = getItem(position);
        if (a instanceof AdDetails) {
            AdDetails data = (AdDetails) a;
            AdHolder adHolder = (AdHolder) holder;

            adHolder.nameView.setText(data.getName());

            // A total limit of zero or less counts as not set. Both branches set the color as well
            // as the text, so a recycled row shows this item's color rather than the previous
            // item's.
            if (data.getAllLimit() > 0) {
                adHolder.limitView.setText(data.getAllLimitText());
                adHolder.limitView.setTextColor(ThemeColors.getColorTextPrimary());
            }
            else {
                adHolder.limitView.setText(notSetText);
                adHolder.limitView.setTextColor(ThemeColors.getColorTextSecondary());
            }

            // Only the first label is read, and it is cast to AdsStatistics. If stats are missing
            // or empty, the four stat views are cleared, so a recycled holder shows none of the
            // last item's figures.
            if (data.getStats() != null && data.getStats().getItems().size() > 0) {
                AdsStatistics stats = (AdsStatistics) data.getStats().getItems().get(0);

                adHolder.spentView.setText(stats.getSpentText());
                adHolder.ctrView.setText(stats.getCtrText());
                adHolder.impressionsView.setText(stats.getImpressionsText());
                adHolder.clicksView.setText(stats.getClicksText());
            } else {
                adHolder.spentView.setText(null);
                adHolder.ctrView.setText(null);
                adHolder.impressionsView.setText(null);
                adHolder.clicksView.setText(null);
            }

            // With a non-empty image URL, Picasso loads the picture asynchronously, crops it to an
            // imageSize square and rounds its corners by strokeWidth pixels. With an empty URL a
            // built-in icon is centered instead.
            if (data.getPreview() != null) {
                if (data.getPreview().getImageSrc().length() > 0) {
                    adHolder.previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    RequestCreator r = Picasso.get().load(data.getPreview().getImageSrc());
                    r.transform(new jp.wasabeef.picasso.transformations.CropTransformation(imageSize, imageSize));
                    r.transform(new jp.wasabeef.picasso.transformations.RoundedCornersTransformation(strokeWidth, 0));
                    r.into(adHolder.previewImageView);
                }
                else {
                    adHolder.previewImageView.setScaleType(ImageView.ScaleType.CENTER);

                    // Formats 1 and 9 get the list icon and formats 5 and 6 the games icon; any
                    // other format sets no icon in this branch.
                    int format = data.getFormat();
                    if ((format == 1) || (format == 9)) {
                        adHolder.previewImageView.setImageResource(R.drawable.ic_list_white_28dp);
                    }
                    else if ((format == 5) || (format == 6)) {
                        adHolder.previewImageView.setImageResource(R.drawable.ic_games_white_28dp);
                    }
                }

                // The name and the text preview share the row: when there is preview text the name
                // is held to one line, and when there is none the text view is hidden and the name
                // may use two lines.
                String textPreview = data.getPreview().getText();
                if (textPreview.length() > 0) {
                    adHolder.textPreviewView.setVisibility(View.VISIBLE);
                    adHolder.textPreviewView.setText(textPreview);

                    adHolder.nameView.setMaxLines(1);
                }
                else {
                    adHolder.textPreviewView.setVisibility(View.GONE);
                    adHolder.nameView.setMaxLines(2);
                }
            }
            else {
                adHolder.textPreviewView.setVisibility(View.GONE);
            }

            // Runs after the preview block and sets the text preview's line limit whatever that
            // block did. A link subtitle, shown for any format except 9 when link text exists,
            // keeps the preview to one line; without it the preview gets two.
            if (data.getFormat() != 9 && data.getLinkTypeText() != null) {
                adHolder.textPreviewSubtitleView.setVisibility(View.VISIBLE);
                adHolder.textPreviewSubtitleView.setText(data.getLinkTypeText());

                adHolder.textPreviewView.setMaxLines(1);
            }
            else {
                adHolder.textPreviewSubtitleView.setVisibility(View.GONE);
                adHolder.textPreviewView.setMaxLines(2);
            }

            // Cost type 1 shows the CPM value and label, and type 0 shows the CPC value and label.
            // Any other value writes neither view.
            if (data.getCostType() == 1) {
                adHolder.cpmCpcView.setText(data.getCpmText());
                adHolder.cpmCpcTitleView.setText(cpmLabel);
            } else if (data.getCostType() == 0) {
                adHolder.cpmCpcView.setText(data.getCpcText());
                adHolder.cpmCpcTitleView.setText(cpcLabel);
            }

            // Ad status picks both a text and a color. Status 0 reads declined when approval is 3
            // and stopped otherwise. Statuses 0, 2 and 6 share one color, 1 has its own, and 4 and
            // 5 share a third; the colors are ARGB literals. Status 3 and any unlisted value
            // change neither the text nor the color.
            switch (data.getStatus()) {
                case 0:
                    if (data.getApproved() == 3) {
                        adHolder.statusView.setText(declinedStatusText);
                    }
                    else {
                        adHolder.statusView.setText(stoppedAdStatusText);
                    }
                    adHolder.statusView.setTextColor(0xFFE64646);
                    break;

                case 1:
                    adHolder.statusView.setText(runningStatusText);
                    adHolder.statusView.setTextColor(0xFF4BB34B);
                    break;

                case 2:
                    adHolder.statusView.setText(deletedStatusText);
                    adHolder.statusView.setTextColor(0xFFE64646);
                    break;

                case 4:
                    adHolder.statusView.setText(verifyingStatusText);
                    adHolder.statusView.setTextColor(0xFFFFA000);
                    break;

                case 5:
                    adHolder.statusView.setText(enablingStatusText);
                    adHolder.statusView.setTextColor(0xFFFFA000);
                    break;

                case 6:
                    adHolder.statusView.setText(suspendedStatusText);
                    adHolder.statusView.setTextColor(0xFFE64646);
                    break;
            }
        }
        else if (a instanceof AdsCampaign) {
            AdsCampaign campaign = (AdsCampaign) a;
            CampaignHeaderHolder headerHolder = (CampaignHeaderHolder) holder;

            // Campaign limits follow the same rule as the ad limit: a value above zero is shown in
            // the primary color, and zero or less shows the placeholder in the secondary color.
            if (campaign.getDayLimit() > 0) {
                headerHolder.dayLimitView.setText(campaign.getDayLimitText());
                headerHolder.dayLimitView.setTextColor(ThemeColors.getColorTextPrimary());
            }
            else {
                headerHolder.dayLimitView.setText(notSetText);
                headerHolder.dayLimitView.setTextColor(ThemeColors.getColorTextSecondary());
            }

            if (campaign.getAllLimit() > 0) {
                headerHolder.totalLimitView.setText(campaign.getAllLimitText());
                headerHolder.totalLimitView.setTextColor(ThemeColors.getColorTextPrimary());
            }
            else {
                headerHolder.totalLimitView.setText(notSetText);
                headerHolder.totalLimitView.setTextColor(ThemeColors.getColorTextSecondary());
            }

            // A date counts as unset only when its text is null.
            if (campaign.getStartTimeText() == null) {
                headerHolder.startDateView.setText(notSetText);
                headerHolder.startDateView.setTextColor(ThemeColors.getColorTextSecondary());
            }
            else {
                headerHolder.startDateView.setText(campaign.getStartTimeText());
                headerHolder.startDateView.setTextColor(ThemeColors.getColorTextPrimary());
            }

            if (campaign.getStopTimeText() == null) {
                headerHolder.stopDateView.setText(notSetText);
                headerHolder.stopDateView.setTextColor(ThemeColors.getColorTextSecondary());
            }
            else {
                headerHolder.stopDateView.setText(campaign.getStopTimeText());
                headerHolder.stopDateView.setTextColor(ThemeColors.getColorTextPrimary());
            }

            // Uses the same status colors as ads, but status 0 always shows the campaign stopped
            // text, with no approval check.
            switch (campaign.getStatus()) {
                case 0:
                    headerHolder.statusView.setText(stoppedCampaignStatusText);
                    headerHolder.statusView.setTextColor(0xFFE64646);
                    break;

                case 1:
                    headerHolder.statusView.setText(runningStatusText);
                    headerHolder.statusView.setTextColor(0xFF4BB34B);
                    break;

                case 2:
                    headerHolder.statusView.setText(deletedStatusText);
                    headerHolder.statusView.setTextColor(0xFFE64646);
                    break;

                case 4:
                    headerHolder.statusView.setText(verifyingStatusText);
                    headerHolder.statusView.setTextColor(0xFFFFA000);
                    break;

                case 5:
                    headerHolder.statusView.setText(enablingStatusText);
                    headerHolder.statusView.setTextColor(0xFFFFA000);
                    break;

                case 6:
                    headerHolder.statusView.setText(suspendedStatusText);
                    headerHolder.statusView.setTextColor(0xFFE64646);
                    break;
            }

            // Only the first statistics entry is read, through its full spent text; when there are
            // no stats the spent view is not written.
            if (campaign.getStats() != null) {
                if (campaign.getStats().getItems().size() > 0) {
                    AdsStatistics stat = (AdsStatistics) campaign.getStats().getItems().get(0);
                    headerHolder.spentView.setText(stat.getSpentTextFull());
                }
            }

            headerHolder.showHideMoreLayout.setVisibility(View.VISIBLE);

            // A negative flags value means expanded: the total limit, start date, stop date and
            // total spent rows are shown and the toggle offers less. Zero or a positive value
            // hides them and offers more. The toggle icon goes in the right-hand drawable slot,
            // and 0 leaves the other sides empty.
            if (a.flags < 0) { //show all blocks
                headerHolder.totalLimitLayout.setVisibility(View.VISIBLE);
                headerHolder.startDateLayout.setVisibility(View.VISIBLE);
                headerHolder.stopDateLayout.setVisibility(View.VISIBLE);
                headerHolder.totalSpentLayout.setVisibility(View.VISIBLE);

                headerHolder.moreLessView.setText(showLessText);
                headerHolder.moreLessView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_less_tiny_11_7, 0);
            }
            else {
                headerHolder.totalLimitLayout.setVisibility(View.GONE);
                headerHolder.startDateLayout.setVisibility(View.GONE);
                headerHolder.stopDateLayout.setVisibility(View.GONE);
                headerHolder.totalSpentLayout.setVisibility(View.GONE);

                headerHolder.moreLessView.setText(showMoreText);
                headerHolder.moreLessView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_more_tiny_11_7, 0);
            }
        }
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView attaches the row itself. The two
     * accepted types must match getItemViewType, and any other value throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_item, parent, false);
            return new AdHolder(view);
        }
        else if (viewType == 332) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_campaign_header, parent, false);
            return new CampaignHeaderHolder(view);
        }
        throw new RuntimeException("there is no type that matches the type " + viewType + " make sure your using types correctly");
    }

    /**
     * Filled in the constructor. The campaign and ad stopped texts are kept apart because the two
     * branches of onBindViewHolder use different ones.
     */
    String runningStatusText;
    String stoppedCampaignStatusText;
    String stoppedAdStatusText;
    String declinedStatusText;
    String deletedStatusText;
    String verifyingStatusText;
    String enablingStatusText;
    String suspendedStatusText;
    String cpmLabel;
    String cpcLabel;

    /**
     * Holds the campaign header views, found once for each inflated row, and turns taps on six
     * areas into AdsListener calls for the campaign at the tapped position.
     */
    class CampaignHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView statusView;
        TextView dayLimitView;
        TextView totalLimitView;
        TextView startDateView;
        TextView stopDateView;
        TextView spentView;

        TextView moreLessView;

        /**
         * The sections hidden while collapsed, plus the toggle area, which binding always makes
         * visible.
         */
        ViewGroup
                totalLimitLayout,
                startDateLayout,
                stopDateLayout,
                totalSpentLayout,
                showHideMoreLayout;

        public CampaignHeaderHolder(View itemView) {
            super(itemView);

            statusView = (TextView) itemView.findViewById(R.id.status);
            dayLimitView = (TextView) itemView.findViewById(R.id.day_limit);
            totalLimitView = (TextView) itemView.findViewById(R.id.total_limit);
            startDateView = (TextView) itemView.findViewById(R.id.start_date);
            stopDateView = (TextView) itemView.findViewById(R.id.stop_date);
            spentView = (TextView) itemView.findViewById(R.id.spent);
            moreLessView = (TextView) itemView.findViewById(R.id.more_less);

            ViewGroup
                    statusLayout,
                    dayLimitLayout;

            statusLayout = (ViewGroup) itemView.findViewById(R.id.status_layout);
            dayLimitLayout = (ViewGroup) itemView.findViewById(R.id.day_limit_layout);
            totalLimitLayout = (ViewGroup) itemView.findViewById(R.id.total_limit_layout);
            startDateLayout = (ViewGroup) itemView.findViewById(R.id.start_date_layout);
            stopDateLayout = (ViewGroup) itemView.findViewById(R.id.stop_date_layout);
            totalSpentLayout = (ViewGroup) itemView.findViewById(R.id.total_spent_layout);

            // All six tap areas share this holder as their listener, and onClick tells them apart
            // by view id.
            itemView.findViewById(R.id.status_layout).setOnClickListener(this);

            itemView.findViewById(R.id.total_limit_layout).setOnClickListener(this);
            itemView.findViewById(R.id.day_limit_layout).setOnClickListener(this);
            itemView.findViewById(R.id.start_date_layout).setOnClickListener(this);
            itemView.findViewById(R.id.stop_date_layout).setOnClickListener(this);

            showHideMoreLayout = (ViewGroup) itemView.findViewById(R.id.show_hide_more);
            showHideMoreLayout.setOnClickListener(this);
        }

        /**
         * Reads the item at the current layout position and drops the tap unless it is a campaign,
         * which also covers a null item.
         */
        @Override
        public void onClick(View view) {
            int position = getLayoutPosition();
            Attachment a = getItem(position);
            if (!(a instanceof AdsCampaign))
                return;

            switch (view.getId()) {
                case R.id.status_layout:
                    ((AdsListener) listener).onCampaignStatusClicked((AdsCampaign) a, view, position);
                    break;

                case R.id.day_limit_layout:
                    ((AdsListener) listener).onDayLimitClicked((AdsCampaign) a, position);
                    break;

                case R.id.total_limit_layout:
                    ((AdsListener) listener).onCampaignTotalLimitClicked((AdsCampaign) a, position);
                    break;

                case R.id.start_date_layout:
                    ((AdsListener) listener).onStartDateClicked((AdsCampaign) a, position);
                    break;

                case R.id.stop_date_layout:
                    ((AdsListener) listener).onStopDateClicked((AdsCampaign) a, position);
                    break;

                case R.id.show_hide_more:
                    // Negating flips the expansion state: flags 1 becomes -1 and the next bind
                    // expands the header, while -1 becomes 1 and collapses it. A flags value of 0
                    // stays 0, so that header stays collapsed.
                    a.flags *= -1; //reverse state
                    ((AdsListener) listener).onShowMoreClicked(position);
                    break;
            }
        }
    }

    /**
     * Holds an ad row's views and routes taps on the status, price and total limit areas and on
     * the row body to the listener; the adapter does the binding.
     */
    class AdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView previewImageView;
        TextView
                nameView,
                statusView,
                limitView,
                spentView,
                ctrView,
                impressionsView,
                clicksView,
                cpmCpcView,
                textPreviewView,
                textPreviewSubtitleView,
                cpmCpcTitleView;

        public AdHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name);
            statusView = (TextView) itemView.findViewById(R.id.status);
            limitView = (TextView) itemView.findViewById(R.id.limit);
            spentView = (TextView) itemView.findViewById(R.id.spent);
            ctrView = (TextView) itemView.findViewById(R.id.ctr);
            impressionsView = (TextView) itemView.findViewById(R.id.impressions);
            clicksView = (TextView) itemView.findViewById(R.id.clicks);
            cpmCpcView = (TextView) itemView.findViewById(R.id.cpm_cpc);
            textPreviewView = (TextView) itemView.findViewById(R.id.text_preview);
            textPreviewSubtitleView = (TextView) itemView.findViewById(R.id.text_preview_subtitle);
            cpmCpcTitleView = (TextView) itemView.findViewById(R.id.cpm_cpc_title);
            previewImageView = (ImageView) itemView.findViewById(R.id.preview_image);

            itemView.findViewById(R.id.status_layout).setOnClickListener(this);
            itemView.findViewById(R.id.cpm_cpc_layout).setOnClickListener(this);
            itemView.findViewById(R.id.total_limit_layout).setOnClickListener(this);

            itemView.findViewById(R.id.main_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getLayoutPosition();
            Attachment a = getItem(position);

            // Taps do nothing while no listener is set. The item at the layout position is passed
            // to the listener as AdDetails.
            if (listener == null)
                return;

            switch (view.getId()) {
                case R.id.status_layout:
                    ((AdsListener) listener).onAdStatusClicked((AdDetails) a, view, position);
                    break;

                case R.id.cpm_cpc_layout:
                    ((AdsListener) listener).onCpmCpcClicked((AdDetails) a, position);
                    break;

                case R.id.total_limit_layout:
                    ((AdsListener) listener).onAdTotalLimitClicked((AdDetails) a, position);
                    break;

                // The row body goes to the generic onItemClick rather than to any of the
                // AdsListener callbacks.
                case R.id.main_layout:
                    listener.onItemClick(a, position);
                    break;
            }
        }
    }
}
