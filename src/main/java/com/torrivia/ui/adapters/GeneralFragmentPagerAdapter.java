/*
 * Supplies a prebuilt list of fragments to a ViewPager and picks tab titles by how many fragments
 * there are: exactly two get the visits and customers titles, and any other count gets the three
 * configuration titles.
 */
package com.torrivia.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torrivia.R;

import java.util.List;

public class GeneralFragmentPagerAdapter extends FragmentStatePagerAdapter {

    protected static final int FIRST_POSITION = 0;
    protected static final int SECOND_POSITION = 1;
    protected static final int THIRD_POSITION = 2;
    protected Context context;
    /**
     * The caller's list is used directly; getCount and getItem read it on every call.
     */
    List<Fragment> fragmentList;

    public GeneralFragmentPagerAdapter(Context context, FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.context = context;
        this.fragmentList = fragmentList;
    }


    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public Fragment getItem(int i) {
        return fragmentList.get(i);
    }


    @Override
    public CharSequence getPageTitle(int position) {
        String tabTitle;

        // Example: 2 fragments give visits at 0 and customers at 1. 4 fragments give the internet,
        // splash and login titles at 0 to 2 and an empty title at 3.
        if (isTwoTabViewPager()) {
            switch (position) {
                case FIRST_POSITION:
                    tabTitle = context.getString(R.string.visits_tab_title);
                    break;
                case SECOND_POSITION:
                    tabTitle = context.getString(R.string.customers_tab_title);
                    break;
                default:
                    tabTitle = "";
            }
        } else {
            switch (position) {
                case FIRST_POSITION:
                    tabTitle = context.getString(R.string.config_tab_internet);
                    break;
                case SECOND_POSITION:
                    tabTitle = context.getString(R.string.config_tab_splash);
                    break;
                case THIRD_POSITION:
                    tabTitle = context.getString(R.string.config_tab_login);
                    break;
                default:
                    tabTitle = "";
            }
        }
        return tabTitle;
    }


    private boolean isTwoTabViewPager() {
        return fragmentList.size() == 2;
    }

}
