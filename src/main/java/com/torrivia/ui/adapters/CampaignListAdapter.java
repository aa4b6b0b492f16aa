/*
 * Shows a fixed one-row RecyclerView list that summarizes coupon campaigns: the row at position 0
 * gets an icon, a title and two HTML-styled counters read from a CampaignSummaryItem. setListItems
 * swaps in new summary data and redraws the fixed rows. A click on a row, its icon or its add
 * button is forwarded to an optional OnItemClickListener together with the row position.
 */
package com.torrivia.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrivia.R;
import com.torrivia.model.network.CampaignSummaryItem;

public class CampaignListAdapter extends RecyclerView.Adapter<CampaignListAdapter.ViewHolder> {

    public static final int COUPONS_POSITION = 0;
    /**
     * getItemCount always returns this, so only position 0 is ever bound.
     */
    protected static final int NUMBER_OF_ITEMS = 1;
    Context context;
    OnItemClickListener itemClickListener;
    private CampaignSummaryItem campaignSummaryItem;
    private int rowLayout;

    public CampaignListAdapter(Context context, CampaignSummaryItem campaignSummaryItem, int rowLayout) {
        this.context = context;
        this.campaignSummaryItem = campaignSummaryItem;
        this.rowLayout = rowLayout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Only COUPONS_POSITION has a case; a row at any other position would keep whatever the
        // inflated layout or a recycled holder already showed.
        switch (i) {
            case COUPONS_POSITION:
                generateCouponElement(viewHolder);
                break;
        }
    }

    private void generateCouponElement(ViewHolder viewHolder) {
        viewHolder.iconImage.setImageResource(R.drawable.campaign_list_item_coupon_icon);

        viewHolder.title.setText(context.getString(R.string.campaign_list_coupon_title));

        viewHolder.title.setTextSize(16.0F);

        // Each count is wrapped between the font color tag and its closing tag from resources and
        // then followed by a label. For example, with 3 campaigns the text is the opening tag, 3,
        // the closing tag and the active campaigns label, so the markup in those strings applies
        // to the number once Html.fromHtml parses it.
        String counterNumber = context.getString(R.string.campaign_list_font_color_tag) +
                campaignSummaryItem.getCampaignListDataObject().getCouponCounters().numberCampaign +
                context.getString(R.string.campaign_list_font_tag_close);
        String downloadedCounter = context.getString(R.string.campaign_list_font_color_tag) +
                campaignSummaryItem.getCampaignListDataObject().getCouponCounters().numberCouponsDownloaded +
                context.getString(R.string.campaign_list_font_tag_close);
        viewHolder.activeCampaignTextCounter.setText(Html.fromHtml(counterNumber + context.getString(R.string.active_campaigns_spanned_string)));
        viewHolder.activeCampaignTextCounter.setTextSize(12.0F);

        // A span tag is inserted before the label; Html.fromHtml parses the whole string, so the
        // downloaded count gets the same tag treatment as the active count.
        viewHolder.othersCounter.setText(Html.fromHtml(downloadedCounter + "<span>" + context.getString(R.string.coupon_downloaded_spanned_string)));
        viewHolder.othersCounter.setTextSize(12.0F);

    }

    @Override
    public int getItemCount() {
        return NUMBER_OF_ITEMS;
    }

    /**
     * Reports all rows as changed, since the fixed rows stay and only their data is new.
     */
    public void setListItems(CampaignSummaryItem campaignSummaryItem) {
        this.campaignSummaryItem = campaignSummaryItem;
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconImage;
        /**
         * Under the title sit two counters: the active campaign count and the downloaded coupon
         * count.
         */
        public TextView title, activeCampaignTextCounter, othersCounter;
        public ImageButton addButton;

        public ViewHolder(View itemView) {
            super(itemView);

            iconImage = (ImageView) itemView.findViewById(R.id.campaign_list_icon);
            // The icon, the whole row and the add button share one handler, so the listener tells
            // them apart by the view it receives.
            iconImage.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.campaign_list_title_text);
            activeCampaignTextCounter = (TextView) itemView.findViewById(R.id.campaign_list_first_counter_text);
            othersCounter = (TextView) itemView.findViewById(R.id.campaign_list_others_counters_text);
            addButton = (ImageButton) itemView.findViewById(R.id.campaign_list_icon_add_button);

            itemView.setOnClickListener(this);
            addButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Clicks made before setOnItemClickListener is called are dropped.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getPosition());
            }
        }
    }
}
