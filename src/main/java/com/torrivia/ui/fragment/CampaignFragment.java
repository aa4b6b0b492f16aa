package com.torrivia.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.model.network.CampaignSummaryItem;
import com.torrivia.model.task.CampaignsListTask;
import com.torrivia.ui.CouponActivity;
import com.torrivia.ui.NewCouponActivity;
import com.torrivia.ui.adapters.CampaignListAdapter;

/**
 * Lists campaign summaries in a RecyclerView. The list is fetched once, in onCreate; the adapter
 * is built when the fetch ends and is set on the list when the view is created, if it comes later.
 */
public class CampaignFragment extends Fragment {
    private static final String TAG = CampaignFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private String actualToken;
    private CampaignListAdapter campaignListAdapter;
    private CampaignSummaryItem campaignSummaryItem;

    public static CampaignFragment newInstance() {
        CampaignFragment fragment = new CampaignFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token must be read before the task runs, since execute receives it. A missing token
        // is only logged, and the task still runs with null.
        retrieveTokenFromPref();
        if (actualToken == null) Log.e(TAG, "Error,token null....");
        new CampaignsListTask(getActivity()) {
            @Override
            protected void onPostExecute(CampaignSummaryItem campaignSummaryItem) {
                super.onPostExecute(campaignSummaryItem);
                // An error answer has no counters to show; the task has reported it already.
                if (!"OK".equalsIgnoreCase(campaignSummaryItem.getResultField())) return;

                // The result is kept; a view created later gets the adapter built from it here.
                CampaignFragment.this.campaignSummaryItem = campaignSummaryItem;
                // An existing adapter only gets the new items. Otherwise the adapter is created
                // here, and set on the list only if onCreateView has made it already.
                if (campaignListAdapter != null)
                    campaignListAdapter.setListItems(CampaignFragment.this.campaignSummaryItem);
                else {
                    campaignListAdapter = new CampaignListAdapter(getActivity(), CampaignFragment.this.campaignSummaryItem, R.layout.row_card_campaign_item);
                    if (recyclerView != null) {
                        recyclerView.setAdapter(campaignListAdapter);
                        // Every row is reported as inserted, from 0 to getItemCount(), so the
                        // DefaultItemAnimator animates the first fill.
                        recyclerView.getAdapter().notifyItemRangeInserted(0, recyclerView.getAdapter().getItemCount());
                    }

                    campaignListAdapter.setOnItemClickListener(new CampaignListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Only the row at position 0 reacts to clicks. A tap on its
                            // ImageButton opens coupon creation, and any other view in that row
                            // opens the coupon detail.
                            if (position == 0) {
                                if (view instanceof ImageButton) {
                                    Intent intent = new Intent(getActivity(), NewCouponActivity.class);
                                    intent.putExtra("parentType", Constants.NewCouponParent.CAMPAIGN_LIST);
                                    startActivity(intent);
                                } else createIntentAndStartActivityForDetailCoupon(campaignSummaryItem);
                            }
                        }
                    });
                }
            }
        }.execute(actualToken);
    }


    /**
     * Copies the three coupon counters out of the summary into extras. fragmentPosition is always
     * 3.
     */
    private void createIntentAndStartActivityForDetailCoupon(CampaignSummaryItem campaignSummaryItem) {
        Intent intent = new Intent(getActivity(), CouponActivity.class);
        intent.putExtra("CouponDownloaded", campaignSummaryItem.getCampaignListDataObject().getCouponCounters().numberCouponsDownloaded);
        intent.putExtra("ActiveCampaign", campaignSummaryItem.getCampaignListDataObject().getCouponCounters().numberCampaign);
        intent.putExtra("CouponDownloadedPercentage", campaignSummaryItem.getCampaignListDataObject().getCouponCounters().numberCouponsPercentage);
        intent.putExtra("fragmentPosition", Constants.MENU_CAMPAIGNS_POSITION);
        startActivity(intent);
    }

    private void retrieveTokenFromPref() {
        // The token is read through ObscuredSharedPref over the "SharedPreferences" file, under
        // the key "AuthToken". It is null when absent.
        SharedPreferences preferences = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        ObscuredSharedPref sharedPref = new ObscuredSharedPref(getActivity(), preferences);
        actualToken = sharedPref.getString("AuthToken", null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_campaign, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.campaign_list_cardview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The fetch may have finished before the view existed, or the view is made again from the
        // back stack. In that case the adapter built in onPostExecute, with its click listener, is
        // set here.
        if (campaignListAdapter != null) {
            recyclerView.setAdapter(campaignListAdapter);
            recyclerView.getAdapter().notifyItemRangeInserted(0, recyclerView.getAdapter().getItemCount());
        }

        return root;
    }

}
