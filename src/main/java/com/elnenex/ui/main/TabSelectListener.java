/*
 * Keeps the main view pager and the tab bar in step. Selecting a tab moves the pager to that tab's
 * position and tints its label and left icon blue. The tab that loses selection goes back to dark
 * grey.
 */
package com.elnenex.ui.main;

import android.graphics.PorterDuff;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.elnenex.R;

final class TabSelectListener implements TabLayout.OnTabSelectedListener {
    TabSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        activity.viewPager.setCurrentItem(tab.getPosition());
        View customView = tab.getCustomView();
        // Each tab needs a custom view containing a TextView with id text, or this line fails.
        TextView textView = (TextView) customView.findViewById(R.id.text);
        textView.setTextColor(0xFF00A9F2);
        // Index 0 is the left compound drawable, so it must be set. MULTIPLY tints the drawable
        // toward the same blue as the text.
        textView.getCompoundDrawables()[0].setColorFilter(0xFF00A9F2, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        TextView textView = (TextView) tab.getCustomView().findViewById(R.id.text);
        textView.setTextColor(0xFF545454);
        // The same grey is used for the text and the icon, so the two always match.
        textView.getCompoundDrawables()[0].setColorFilter(0xFF545454, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
