/*
 * Backs the search result list with the activity's apps list, which it reads on every call so
 * changes appear after notifyDataSetChanged. Each row is an AppItemView that is reused when the
 * list hands one back and is then rebound to the app at that position.
 */
package com.elnenex.ui.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.ui.view.AppItemView;

final class AppListAdapter extends BaseAdapter {

    final SearchActivity activity;

    AppListAdapter(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object getItem(int position) {
        return getAppAt(position);
    }

    @Override
    public final int getCount() {
        return activity.apps.size();
    }

    private AppDataModel getAppAt(int index) {
        return (AppDataModel) activity.apps.get(index);
    }

    @Override
    public final long getItemId(int position) {
        // The row position serves as the item id.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        AppItemView app;
        if (convertView == null) {
            app = new AppItemView(activity);
        } else {
            // A recycled row was created by this method, so the cast holds.
            app = (AppItemView) convertView;
        }
        app.setAppData(getAppAt(position));
        return app;
    }
}
