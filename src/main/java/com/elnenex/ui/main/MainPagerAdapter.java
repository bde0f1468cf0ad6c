/*
 * Supplies the pages of the main view pager. The home page is at index 0, and the discovery page
 * is at index 1 only while the app config's discovery flag is on.
 */
package com.elnenex.ui.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elnenex.app.AppConfig;

final class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(MainActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
    }

    final MainActivity activity;

    @Override
    public Fragment getItem(int index) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the index, so each
        // call builds a new instance.
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new DiscoveryFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        // The flag is read on every call, so it decides whether the pager has one page or two.
        return AppConfig.getInstance().discoveryEnabled ? 2 : 1;
    }
}
