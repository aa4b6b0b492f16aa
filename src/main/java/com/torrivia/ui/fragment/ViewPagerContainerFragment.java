/*
 * Builds a tabbed pager whose pages depend on an activity type kept in the arguments bundle.
 * newInstance stores the type, and onCreate reads it back, loads the auth token from the obscured
 * preferences and creates the matching child fragments, each given that token, in the fragments
 * list. onCreateView then passes that same list to the pager adapter and binds the sliding tabs to
 * the pager. The list must therefore be filled in onCreate before the view is built.
 */
package com.torrivia.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrivia.R;
import com.torrivia.Utils.Constants;
import com.torrivia.Utils.ObscuredSharedPref;
import com.torrivia.ui.adapters.GeneralFragmentPagerAdapter;
import com.torrivia.ui.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is the container of all the children fragments: it is used to display
 * horizontally the fragments and the relative tabs.
 */
public class ViewPagerContainerFragment extends Fragment {

    protected SlidingTabLayout mSlidingTabLayout;

    protected ViewPager mViewPager;
    /**
     * Pages in display order, rebuilt by clearAndAddFragmentsToList and handed by reference to the
     * pager adapter.
     */
    private List<Fragment> fragments;
    private CustomersHomeFragment customersHomeFragment;
    private VisitorsHomeFragment visitorsFragment;
    private AnalyticsVisitorsFragment analyticsVisitorsFragment;
    private AnalyticsCustomersFragment analyticsCustomersFragment;
    /**
     * Drives two separate switches, one choosing which fragments are created and one choosing
     * which are added to the list, so both must map a type to the same set.
     */
    private Constants.ActivityType parentActivitytype;
    private ConfigureInternetFragment configureInternetFragment;
    private ConfigureSplashFragment configureSplashFragment;
    /**
     * Read once in onCreate and null when the preferences hold no AuthToken entry.
     */
    private String actualToken;
    private ConfigureLoginFragment configureLoginFragment;

    /**
     * Creates the container fragment. Depending on the activity type argument it will display
     * different tabs with different fragments; a null type falls back to the home tabs.
     */

    public static ViewPagerContainerFragment newInstance(Constants.ActivityType activityType) {
        ViewPagerContainerFragment f = new ViewPagerContainerFragment();
        Bundle args = new Bundle();
        // Keeps the stored argument non-null, so onCreate's switch always receives a value when
        // the fragment comes from this factory.
        if (activityType != null) {
            args.putSerializable("activityType", activityType);
        } else {
            args.putSerializable("activityType", Constants.ActivityType.ACTIVITY_HOME);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers a fragment instantiated without this factory, which then shows the home tabs.
        if (getArguments() != null) {
            parentActivitytype = (Constants.ActivityType) getArguments().getSerializable("activityType");
        } else {
            // handle the case that no parameters are passed to the fragment
            parentActivitytype = Constants.ActivityType.ACTIVITY_HOME;
        }

        // Must be read before the setup methods run, because every child factory receives this
        // token.
        actualToken = new ObscuredSharedPref(
                getActivity(),
                getActivity().getSharedPreferences("SharedPreferences",
                        Context.MODE_PRIVATE)
        ).getString("AuthToken", null);

        fragments = new ArrayList<>();

        // For example ACTIVITY_ANALYTICS creates only the two analytics fragments, leaving the
        // home and configure fields null.
        switch (parentActivitytype) {
            case ACTIVITY_HOME:
                setupHomeFragments();
                break;
            case ACTIVITY_ANALYTICS:
                setupAnalyticsFragments();
                break;
            case ACTIVITY_CONFIGURE:
                setupConfigureFragments();
                break;
            default:
                setupHomeFragments();
                break;
        }
    }

    private void setupConfigureFragments() {
        configureInternetFragment = ConfigureInternetFragment.newInstance(actualToken);
        configureSplashFragment = ConfigureSplashFragment.newInstance(actualToken);
        configureLoginFragment = ConfigureLoginFragment.newInstance(actualToken);
        clearAndAddFragmentsToList();
    }

    private void setupAnalyticsFragments() {
        analyticsVisitorsFragment = AnalyticsVisitorsFragment.newInstance(actualToken);
        analyticsCustomersFragment = AnalyticsCustomersFragment.newInstance(actualToken);
        clearAndAddFragmentsToList();
    }

    /**
     * Empties the list first so repeated calls never duplicate pages, then adds the fragments for
     * the current type; it relies on the matching setup method having created them first,
     * otherwise null entries are added.
     */
    private void clearAndAddFragmentsToList() {
        if (fragments.size() > 0) {
            fragments.clear();
        }

        switch (parentActivitytype) {
            case ACTIVITY_HOME:
                addHomeFragments();
                break;
            case ACTIVITY_ANALYTICS:
                addAnalyticsFragments();
                break;
            case ACTIVITY_CONFIGURE:
                addConfigureFragments();
                break;
            default:
                addHomeFragments();
                break;
        }
    }

    private void addConfigureFragments() {
        // Explicit indexes fix the tab order as internet, splash, then login.
        fragments.add(0, configureInternetFragment);
        fragments.add(1, configureSplashFragment);
        fragments.add(2, configureLoginFragment);
    }

    private void addAnalyticsFragments() {
        fragments.add(0, analyticsVisitorsFragment);
        fragments.add(1, analyticsCustomersFragment);
    }


    private void addHomeFragments() {
        fragments.add(0, visitorsFragment);
        fragments.add(1, customersHomeFragment);
    }

    private void setupHomeFragments() {
        visitorsFragment = VisitorsHomeFragment.newInstance(actualToken);
        customersHomeFragment = CustomersHomeFragment.newInstance(actualToken);
        clearAndAddFragmentsToList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        view = inflater.inflate(R.layout.view_pager_container_fragment, container, false);
        setUpViewPager(view);
        return view;
    }

    private void setUpViewPager(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Uses this fragment's child manager, so the pages are saved, restored and shown again with
        // this fragment.
        mViewPager.setAdapter(new GeneralFragmentPagerAdapter(getActivity(), getChildFragmentManager(), fragments));
        // Always opens on the first page, whatever the type.
        mViewPager.setCurrentItem(0);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // Gives every tab the same width.
        mSlidingTabLayout.setDistributeEvenly(true);

        // Set custom tab colors through a SlidingTabLayout.TabColorizer.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Ignores the position, so every tab gets the same indicator value.
                return R.color.color_primary;
            }
        });

        mSlidingTabLayout.setSelectedIndicatorColors(R.color.color_primary_accent);

        // Bind the tabs to the ViewPager
        mSlidingTabLayout.setViewPager(mViewPager);

    }
}
