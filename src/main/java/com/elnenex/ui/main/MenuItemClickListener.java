/*
 * Forwards a click on a custom view to the activity's options-item handler, so tapping the view
 * acts like choosing that menu item.
 */
package com.elnenex.ui.main;

import android.view.MenuItem;
import android.view.View;

final class MenuItemClickListener implements View.OnClickListener {
    final MainActivity activity;
    final MenuItem item;
    MenuItemClickListener(MainActivity activity, MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        activity.onOptionsItemSelected(item);
    }
}
