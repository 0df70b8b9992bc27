/*
 * Feeds a RecyclerView with a mixed list of attachments: ad cards, section headers, footers,
 * title-and-text rows and rejection-reason rows. getItemViewType turns each item's runtime class,
 * and for ArgHolder its flags value, into a view type code. onCreateViewHolder inflates the layout
 * for that code, and onBindViewHolder casts the holder back by the item's class and fills it. Ad
 * cards send taps on five of their areas to an AdActionListener held in the inherited listener
 * field. Type codes this class does not handle go to the superclass for both creation and binding.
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
import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.ads.model.AdDetails;
import com.vk.admin.ads.model.AdsStatistics;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;

public class AdsListAdapter extends ItemListAdapter {
    /**
     * Pixel sizes are computed once per adapter: thumbSize is the side of the square crop for
     * preview thumbnails and paddingSmall is their corner radius.
     */
    int paddingSmall = CommonUtils.dpToPx(2.0F), thumbSize = CommonUtils.dpToPx(56.0F);
    /**
     * Localized strings are looked up once in the constructor, so binding, which repeats as rows
     * are recycled, reuses them instead of calling getString each time.
     */
    String notSetText, runningStatusText, stoppedStatusText, declinedStatusText,
            deletedStatusText, verifyingStatusText, enablingStatusText, suspendedStatusText,
            cpmLabel, cpcLabel;

    public AdsListAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items);
        notSetText = context.getString(R.string.not_set);
        context.getString(R.string.show_more);
        context.getString(R.string.show_less);
        runningStatusText = context.getString(R.string.ads_campaign_status_running);
        stoppedStatusText = context.getString(R.string.ads_ad_status_stopped);
        declinedStatusText = context.getString(R.string.ads_ad_status_declined);
        deletedStatusText = context.getString(R.string.ads_ad_status_deleted);
        verifyingStatusText = context.getString(R.string.ads_campaign_status_verifying);
        enablingStatusText = context.getString(R.string.ads_ad_status_enabling);
        suspendedStatusText = context.getString(R.string.ads_ad_status_suspended);
        cpmLabel = context.getString(R.string.ads_cpm);
        cpcLabel = context.getString(R.string.ads_cpc);
    }

    @Override
    public Attachment getItem(int position) {
        // Returns null when the inherited list is absent; otherwise a position outside the list
        // throws from ArrayList.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching check wins. An ArgHolder gets the rejection-reason code 3331 only
        // when flags equals 12; other ArgHolders and unknown classes get 1, the plain
        // title-and-text row. Every code returned here must match a branch in onCreateViewHolder
        // or be handled by the superclass.
        Attachment item = getItem(position);
        if (item instanceof AdDetails) return 332;
        if (item instanceof TextAttachment) return 0;
        if (item instanceof EmptyAttachment) return 2;
        if (item instanceof ArgHolder && item.flags == 12) return 3331;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast on holder in each branch below relies on getItemViewType having taken the same
        // branch for this position, so the class tests here must stay in step with those there.
        final Attachment item = getItem(position);
        if (item instanceof AdDetails) {
            AdDetails ad = (AdDetails) item;
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            adViewHolder.nameView.setText(ad.getName());

            // Лимиты
            if (ad.getAllLimit() > 0) {
                // Only a positive limit is shown as text in the primary color; zero or less shows
                // the placeholder in the secondary color. Both text and color are set on each path
                // because a recycled holder keeps what the previous ad set.
                adViewHolder.overallLimitView.setText(ad.getAllLimitText());
                adViewHolder.overallLimitView.setTextColor(ThemeColors.getColorTextPrimary());
            } else {
                adViewHolder.overallLimitView.setText(notSetText);
                adViewHolder.overallLimitView.setTextColor(ThemeColors.getColorTextSecondary());
            }
            if (ad.getDayLimit() > 0) {
                adViewHolder.dayLimitView.setText(ad.getDayLimitText());
                adViewHolder.dayLimitView.setTextColor(ThemeColors.getColorTextPrimary());
            } else {
                adViewHolder.dayLimitView.setText(notSetText);
                adViewHolder.dayLimitView.setTextColor(ThemeColors.getColorTextSecondary());
            }

            // Статистика
            if (ad.getStats() != null && ad.getStats().getItems().size() > 0) {
                // Only the first statistics entry is shown, and the cast expects the list to hold
                // AdsStatistics objects. With no stats the four fields are cleared so a recycled
                // card does not show another ad's numbers.
                AdsStatistics aStats = (AdsStatistics) ad.getStats().getItems().get(0);
                adViewHolder.spentView.setText(aStats.getSpentText());
                adViewHolder.ctrView.setText(aStats.getCtrText());
                adViewHolder.impressionsView.setText(aStats.getImpressionsText());
                adViewHolder.clicksView.setText(aStats.getClicksText());
            } else {
                adViewHolder.spentView.setText("");
                adViewHolder.ctrView.setText("");
                adViewHolder.impressionsView.setText("");
                adViewHolder.clicksView.setText("");
            }

            // Текст, изображение, подпись под текстом
            if (ad.getPreview() != null) {
                // A non-empty image source loads the remote picture. An empty one switches to a
                // centered format icon: formats 1 and 9 share one icon, 5 and 6 another, and other
                // formats set no icon here.
                if (ad.getPreview().getImageSrc().length() > 0) {
                    adViewHolder.previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The picture is first cropped to a thumbSize square and then given corners of
                    // radius paddingSmall with no margin, in that order. CENTER_CROP is set again
                    // because the icon branch switches the same view to CENTER.
                    Picasso.get().load(ad.getPreview().getImageSrc())
                            .transform(new jp.wasabeef.picasso.transformations.CropTransformation(thumbSize, thumbSize))
                            .transform(new jp.wasabeef.picasso.transformations.RoundedCornersTransformation(paddingSmall, 0))
                            .into(adViewHolder.previewImageView);
                } else {
                    adViewHolder.previewImageView.setScaleType(ImageView.ScaleType.CENTER);
                    switch (ad.getFormat()) {
                        case 1:
                        case 9:
                            adViewHolder.previewImageView.setImageResource(R.drawable.ic_list_white_28dp);
                            break;
                        case 5:
                        case 6:
                            adViewHolder.previewImageView.setImageResource(R.drawable.ic_games_white_28dp);
                            break;
                    }

                }
                // When preview text exists, the name is held to one line to leave room for it;
                // without preview text the name may take two lines.
                String previewText = ad.getPreview().getText();
                if (previewText.length() > 0) {
                    adViewHolder.previewTextView.setVisibility(View.VISIBLE);
                    adViewHolder.previewTextView.setText(previewText);
                    adViewHolder.nameView.setMaxLines(1);
                } else {
                    adViewHolder.previewTextView.setVisibility(View.GONE);
                    adViewHolder.nameView.setMaxLines(2);
                }
            } else {
                adViewHolder.previewTextView.setVisibility(View.GONE);
            }
            // This runs after the preview block, so its max-lines value for previewTextView is the
            // one that holds. Format 9 or a missing link type hides the subtitle and gives the
            // preview text two lines; otherwise the subtitle takes one of them.
            if (ad.getFormat() == 9 || ad.getLinkTypeText() == null) {
                adViewHolder.previewSubtitleView.setVisibility(View.GONE);
                adViewHolder.previewTextView.setMaxLines(2);
            } else {
                adViewHolder.previewSubtitleView.setVisibility(View.VISIBLE);
                adViewHolder.previewSubtitleView.setText(ad.getLinkTypeText());
                adViewHolder.previewTextView.setMaxLines(1);
            }

            // CPM/CPC
            if (ad.getCostType() == 1) {
                // Cost type 1 shows the CPM price with its label and 0 shows the CPC price; any
                // other value leaves both views as they were.
                adViewHolder.cpmCpcView.setText(ad.getCpmText());
                adViewHolder.cpmCpcTitleView.setText(cpmLabel);
            } else if (ad.getCostType() == 0) {
                adViewHolder.cpmCpcView.setText(ad.getCpcText());
                adViewHolder.cpmCpcTitleView.setText(cpcLabel);
            }

            // Статус
            switch (ad.getStatus()) {
                // Status 0 is split by approval: approval 3 shows the declined text, any other
                // value the stopped text, both in the color also used for deleted and suspended.
                // Statuses 4 and 5 share one color. A status not listed changes neither text nor
                // color.
                case 0: // остановлено
                    if (ad.getApproved() == 3) // отклонено
                        adViewHolder.statusView.setText(declinedStatusText);
                    else
                        adViewHolder.statusView.setText(stoppedStatusText);
                    adViewHolder.statusView.setTextColor(-1685946);
                    break;
                case 1: // активно
                    adViewHolder.statusView.setText(runningStatusText);
                    adViewHolder.statusView.setTextColor(-11816117);
                    break;
                case 2: // удалено
                    adViewHolder.statusView.setText(deletedStatusText);
                    adViewHolder.statusView.setTextColor(-1685946);
                    break;
                case 4: // проверяется
                    adViewHolder.statusView.setText(verifyingStatusText);
                    adViewHolder.statusView.setTextColor(-24576);
                    break;
                case 5: // включается
                    adViewHolder.statusView.setText(enablingStatusText);
                    adViewHolder.statusView.setTextColor(-24576);
                    break;
                case 6: // приостановлено
                    adViewHolder.statusView.setText(suspendedStatusText);
                    adViewHolder.statusView.setTextColor(-1685946);
                    break;
            }

            // Показываем стрелочку
            if (ad.getPreview() != null && ad.getPreview().getLinkUrl() != null)
                adViewHolder.arrowView.setVisibility(View.VISIBLE);
            else
                adViewHolder.arrowView.setVisibility(View.GONE);

        } else if (item instanceof TextAttachment) {
            // TextAttachment rows get view type 0, which onCreateViewHolder passes to the
            // superclass, so this holder comes from there.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.textView.setText(((TextAttachment) item).getText());
        } else if (item instanceof ArgHolder) {
            // args holds the title at index 0 and the body at index 1. The rejection-reason row
            // skips setText for a null title and accepts any CharSequence as body; the plain row
            // casts both values to String.
            final ArgHolder holderItem = (ArgHolder) item;
            if (item.flags == 12) {
                RejectionReasonViewHolder rejectionReasonHolder = (RejectionReasonViewHolder) holder;
                String title = (String) holderItem.args[0];
                if (title != null) rejectionReasonHolder.titleView.setText(title);
                rejectionReasonHolder.textView.setText((CharSequence) holderItem.args[1]);
            } else {
                TextItemViewHolder textHolder = (TextItemViewHolder) holder;
                textHolder.titleView.setText((String) holderItem.args[0]);
                textHolder.textView.setText((String) holderItem.args[1]);
            }
        } else {
            // EmptyAttachment footers and any other class are bound by the superclass.
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each code from getItemViewType gets its own layout and holder; code 0 and any code not
        // listed are created by the superclass.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_fragment_item, parent, false);
            return new TextItemViewHolder(v);
        } else if (viewType == 332) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_fragment_ad_item, parent, false);
            return new AdViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shadow_footer_without_padding, parent, false);
            return new FooterViewHolder(v);
        } else if (viewType == 3331) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_rejection_reason_holder, parent, false);
            return new RejectionReasonViewHolder(v);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Wraps the shadow footer layout, which needs no binding.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Title and text views of a rejection-reason row, filled from an ArgHolder whose flags equal
     * 12.
     */
    class RejectionReasonViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, textView;

        public RejectionReasonViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Looks up every view of an ad card once so binding avoids repeated findViewById calls, and
     * handles taps on five areas of the card.
     */
    class AdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView, statusView, overallLimitView, dayLimitView, cpmCpcView,
                previewTextView, previewSubtitleView, cpmCpcTitleView, spentView,
                ctrView, impressionsView, clicksView;
        ImageView previewImageView;
        View arrowView;

        public AdViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            statusView = (TextView) itemView.findViewById(R.id.status);
            overallLimitView = (TextView) itemView.findViewById(R.id.overall_limit);
            dayLimitView = (TextView) itemView.findViewById(R.id.day_limit);
            cpmCpcView = (TextView) itemView.findViewById(R.id.cpm_cpc);
            previewTextView = (TextView) itemView.findViewById(R.id.text_preview);
            previewSubtitleView = (TextView) itemView.findViewById(R.id.text_preview_subtitle);
            cpmCpcTitleView = (TextView) itemView.findViewById(R.id.cpm_cpc_title);
            previewImageView = (ImageView) itemView.findViewById(R.id.preview_image);
            arrowView = itemView.findViewById(R.id.arrow);
            spentView = (TextView) itemView.findViewById(R.id.spent);
            ctrView = (TextView) itemView.findViewById(R.id.ctr);
            impressionsView = (TextView) itemView.findViewById(R.id.impressions);
            clicksView = (TextView) itemView.findViewById(R.id.clicks);

            // Each of these five areas reports its tap through onClick, which tells them apart by
            // view id.
            itemView.findViewById(R.id.status_layout).setOnClickListener(this);
            itemView.findViewById(R.id.cpm_cpc_layout).setOnClickListener(this);
            itemView.findViewById(R.id.total_limit_layout).setOnClickListener(this);
            itemView.findViewById(R.id.day_limit_layout).setOnClickListener(this);
            itemView.findViewById(R.id.header).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time from the layout, so it reflects where the card sits
            // now, not where it was when bound. The inherited listener is cast to
            // AdActionListener, so it must implement that interface.
            int position = getLayoutPosition();
            Attachment item = getItem(position);
            if (listener != null) {
                switch (v.getId()) {
                    case R.id.header:
                        ((AdActionListener) listener).onHeaderClick((AdDetails) item, position);
                        break;
                    case R.id.status_layout:
                        ((AdActionListener) listener).onStatusClick((AdDetails) item, v, position);
                        break;
                    case R.id.cpm_cpc_layout:
                        ((AdActionListener) listener).onCpmCpcClick((AdDetails) item, position);
                        break;
                    case R.id.total_limit_layout:
                        ((AdActionListener) listener).onTotalLimitClick((AdDetails) item, position);
                        break;
                    case R.id.day_limit_layout:
                        ((AdActionListener) listener).onDayLimitClick((AdDetails) item, position);
                        break;
                }
            }
        }
    }

    /**
     * Title and text views for plain ArgHolder rows, view type 1.
     */
    class TextItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, textView;

        public TextItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Callbacks for the tappable areas of an ad card; each receives the ad and its adapter
     * position, and the status callback also receives the tapped view as anchorView.
     */
    public interface AdActionListener extends OnItemClickListener{
        void onHeaderClick(AdDetails ad, int position);
        void onStatusClick(AdDetails ad, View anchorView, int position);
        void onCpmCpcClick(AdDetails ad, int position);
        void onTotalLimitClick(AdDetails ad, int position);
        void onDayLimitClick(AdDetails ad, int position);
    }

}
