/*
 * Keeps the pager in step with tab taps and marks the selected tab by switching its custom view's
 * text between two fixed ARGB colors.
 */
package com.elnenex.ui.task;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.elnenex.R;

final class TaskTabListener implements TabLayout.OnTabSelectedListener {
    final TaskManagerActivity activity;

    TaskTabListener(TaskManagerActivity activity) {
        this.activity = activity;
    }

    public void onTabSelected(TabLayout.Tab tab) {
        this.activity.viewPager.setCurrentItem(tab.getPosition());
        // Every tab must carry a custom view with an R.id.text child, as the activity sets up, or
        // this lookup fails.
        TextView textView = tab.getCustomView().findViewById(R.id.text);
        textView.setTextColor(0xff00a9f2);
    }

    public void onTabUnselected(TabLayout.Tab tab) {
        TextView textView = tab.getCustomView().findViewById(R.id.text);
        textView.setTextColor(0xff545454);
    }

    public void onTabReselected(TabLayout.Tab tab) {
    }
}
