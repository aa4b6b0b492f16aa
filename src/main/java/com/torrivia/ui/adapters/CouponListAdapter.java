/*
 * Lays out active and expired coupons in one RecyclerView list with two header rows, all built
 * from the same row layout whose header text and card are shown or hidden per position. Positions
 * map to the two lists by offset: an active coupon's index is its position minus one, and an
 * expired coupon's index is its position minus the active count minus two. onBindViewHolder,
 * getItem and getExpiredHeaderPositionForClick rely on that same mapping. setListItems swaps both
 * lists and refreshes the whole list, because every position after the first header may shift.
 * Photos load through Picasso as circles, and expired rows are drawn at half opacity.
 */
package com.torrivia.ui.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrivia.R;
import com.torrivia.Utils.picasso.CircleTransform;
import com.torrivia.model.network.CouponList.CouponListDataObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.ViewHolder> {
    /**
     * One header before the active coupons and one before the expired coupons.
     */
    private static final int NUMBER_OF_HEADER = 2;
    /**
     * Opacity used for the expired header and expired cards, where 1 is fully opaque.
     */
    private static final float ALPHA_EXPIRED = 0.5f;
    Context context;
    OnItemClickListener itemClickListener;
    private List<CouponListDataObject> activeCoupon = new ArrayList<>();
    private List<CouponListDataObject> expiredCoupon = new ArrayList<>();
    private int rowLayout;

    public CouponListAdapter(Context context, List<CouponListDataObject> activeCoupon, List<CouponListDataObject> expiredCoupon,int rowLayout){
        this.context=context;
        this.activeCoupon=activeCoupon;
        this.expiredCoupon=expiredCoupon;
        this.rowLayout=rowLayout;
        // Picasso.with returns a shared instance, so this turns off its logging for every user of
        // it, not just this adapter.
        Picasso.with(context).setLoggingEnabled(false);
    }
    @Override
    public CouponListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(view);
    }

    // Layout: active header at 0, active coupons, expired header, expired coupons
    @Override
    public void onBindViewHolder(CouponListAdapter.ViewHolder viewHolder, int i) {
        // Every branch sets visibility again because holders are recycled between headers and
        // coupon rows. Example with 3 active and 2 expired coupons: the count is 7; position 0 is
        // the active header, 1 to 3 are active coupons at indexes 0 to 2, 4 is the expired header,
        // and 5 and 6 are expired coupons at indexes 0 and 1.
        if(i == 0){
            viewHolder.headerText.setVisibility(View.VISIBLE);
            viewHolder.rowContainer.setVisibility(View.GONE);

                viewHolder.headerText.setText(R.string.coupon_active_text);
                // Resets the half opacity that a recycled expired header or card may still carry.
                viewHolder.rowContainer.setAlpha(1);
                viewHolder.headerText.setAlpha(1);

        }else if(i>0 && i<=activeCoupon.size()){
            viewHolder.headerText.setVisibility(View.GONE);
            viewHolder.rowContainer.setVisibility(View.VISIBLE);
            viewHolder.numberContainer.setVisibility(View.VISIBLE);
            viewHolder.remainingContainer.setVisibility(View.VISIBLE);


            CouponListDataObject couponListDataObject=activeCoupon.get(i-1);
            // An empty URI clears the picture. Otherwise any pending Picasso request for this
            // ImageView is cancelled first, so an image requested for the holder's previous coupon
            // does not land in this row.
            if(!"".equalsIgnoreCase(couponListDataObject.getPhotoUri())) {
                String uri = couponListDataObject.getPhotoUri();
                Picasso.with(context).cancelRequest(viewHolder.picture);
                Picasso.with(context).load(uri).transform(new CircleTransform()).fit().centerInside().into(viewHolder.picture);
            }else{viewHolder.picture.setImageDrawable(null);}
            viewHolder.mainText.setText(couponListDataObject.getName());
            // Joins description and days left with a comma and two spaces; description Free coffee
            // and days left 3 give Free coffee,  3.
            viewHolder.subText.setText(couponListDataObject.getDescription()+",  "+couponListDataObject.getDaysLeft());
            viewHolder.couponNumberCounter.setText(couponListDataObject.getNumberCoupons());
            viewHolder.checkCounter.setText(couponListDataObject.getNumberCouponsChecked());
            viewHolder.downloadedCounter.setText(couponListDataObject.getNumberCouponsDownloaded());
            viewHolder.remainingCounter.setText(couponListDataObject.getNumberCouponsRemaining());
            viewHolder.rowContainer.setAlpha(1);
        }else if(i==activeCoupon.size()+1){
            viewHolder.headerText.setVisibility(View.VISIBLE);
            viewHolder.rowContainer.setVisibility(View.GONE);
           viewHolder.headerText.setText(R.string.coupon_expired_text);
                            viewHolder.headerText.setAlpha(ALPHA_EXPIRED);
        }else if(i>activeCoupon.size()+1){
            viewHolder.headerText.setVisibility(View.GONE);
            viewHolder.rowContainer.setVisibility(View.VISIBLE);

            // With no active coupons, position 2 maps to expired index 2 minus (0 plus 2), which
            // is 0.
            CouponListDataObject couponListDataObject=expiredCoupon.get(i-(activeCoupon.size()+NUMBER_OF_HEADER));
            if(!"".equalsIgnoreCase(couponListDataObject.getPhotoUri())) {
                String uri = couponListDataObject.getPhotoUri();
                Picasso.with(context).cancelRequest(viewHolder.picture);
                // Expired photos are resized to a fixed 60 by 60 pixels instead of fitting the
                // view as active photos do.
                Picasso.with(context).load(uri).transform(new CircleTransform()).resize(60,60).centerInside().into(viewHolder.picture);
            }else{viewHolder.picture.setImageDrawable(null);}
            viewHolder.mainText.setText(couponListDataObject.getName());
            viewHolder.subText.setText(couponListDataObject.getDescription());
            viewHolder.couponNumberCounter.setText(couponListDataObject.getNumberCoupons());
            viewHolder.checkCounter.setText(couponListDataObject.getNumberCouponsChecked());
            viewHolder.downloadedCounter.setText(couponListDataObject.getNumberCouponsDownloaded());
            viewHolder.remainingCounter.setText(couponListDataObject.getNumberCouponsRemaining());
            viewHolder.rowContainer.setAlpha(ALPHA_EXPIRED);
        }
    }

    @Override
    public int getItemCount() {
        // Both headers are always counted, so two empty lists still give two rows.
        return activeCoupon.size() + expiredCoupon.size() + NUMBER_OF_HEADER;
    }



    public class ViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView headerText;
        public CardView rowContainer;
        public LinearLayout numberContainer;
        public LinearLayout remainingContainer;
        public ImageButton contextualMenuButton;
        public ImageView picture;
        public TextView mainText,subText,couponNumberCounter,downloadedCounter,remainingCounter,checkCounter;
        public ViewHolder(View itemView) {
            super(itemView);
            headerText=(TextView) itemView.findViewById(R.id.coupon_list_header_text);
            rowContainer=(CardView) itemView.findViewById(R.id.coupon_list_single_item_card);
            numberContainer=(LinearLayout) itemView.findViewById(R.id.coupon_list_number_counter_container);
            remainingContainer=(LinearLayout) itemView.findViewById(R.id.coupon_list_remaining_counter_container);
            contextualMenuButton=(ImageButton) itemView.findViewById(R.id.coupon_detail_context_menu_img);
            picture=(ImageView) itemView.findViewById(R.id.coupon_detail_photo);
            mainText=(TextView) itemView.findViewById(R.id.coupon_detail_maintext);
            subText=(TextView) itemView.findViewById(R.id.coupon_detail_subtext);
            couponNumberCounter=(TextView) itemView.findViewById(R.id.coupon_detail_number_counter_txt);
            downloadedCounter=(TextView) itemView.findViewById(R.id.coupon_detail_downloaded_txt);
            remainingCounter=(TextView) itemView.findViewById(R.id.coupon_detail_remaining_txt);
            checkCounter=(TextView) itemView.findViewById(R.id.coupon_detail_checked_txt);

            itemView.setOnClickListener(this);
            // The row and its context menu button report the same position; the listener tells
            // them apart by the clicked view.
            contextualMenuButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION, which is -1, while a refresh
                // is pending; getItem returns null for it.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(View itemView,int position);
    }

    /**
     * Uses the same position mapping as onBindViewHolder and returns null for both header
     * positions, for example positions 0 and 4 when there are 3 active coupons.
     */
    public CouponListDataObject getItem(int position){
        if(position>0 && position<=activeCoupon.size()){
            return activeCoupon.get(position-1);
        }else if(position>activeCoupon.size()+1){

            return expiredCoupon.get(position-activeCoupon.size()-NUMBER_OF_HEADER);
        }
        return null;
    }

    public void setListItems(List<CouponListDataObject> activeCoupons, List<CouponListDataObject> expiredCoupons) {
        // The adapter keeps the given list objects themselves, so the caller's later changes to
        // them show up at the next bind.
        activeCoupon=activeCoupons;
        expiredCoupon=expiredCoupons;
        notifyDataSetChanged();
    }

    /**
     * Returns where the expired header sits, the active count plus one; a null active list yields
     * 1, the position it would have if that list were empty.
     */
    public int getExpiredHeaderPositionForClick(){
        if(activeCoupon!=null){
            return activeCoupon.size()+1;
        }else{
            return 1;
        }

    }
}
