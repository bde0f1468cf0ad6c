/*
 * Ties the drawer layout and toolbar to the drawer toggle icon with open and close description
 * strings. The main activity rebuilds its options menu each time the drawer finishes opening or
 * closing.
 */
package com.elnenex.ui.main;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elnenex.R;

final class DrawerToggle extends ActionBarDrawerToggle {
    DrawerToggle(MainActivity activity, Activity thisActivity, DrawerLayout drawerLayoutCompat, Toolbar toolbar) {
        super(thisActivity, drawerLayoutCompat, toolbar, R.string.drawer_open, R.string.drawer_close);
        this.activity = activity;
    }


    final MainActivity activity;
    @Override
    public void onDrawerClosed(View drawerView) {
        // The superclass call updates the toggle's own state before the menu is rebuilt.
        super.onDrawerClosed(drawerView);
        activity.invalidateOptionsMenu(); // 当drawer关闭时创建/调用 onCreateOptionsMenu()
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.invalidateOptionsMenu(); // 当drawer打开时创建/调用 onPrepareOptionsMenu()
    }
}
