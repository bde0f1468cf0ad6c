/*
 * Lists the discovery fragment's recommended apps under one section header. Position 0 is the
 * header and each later position p shows apps entry p-1, so the row count is the list size plus
 * one. Two view types keep recycled header rows and app rows apart when convertView is reused.
 */
package com.elnenex.ui.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elnenex.R;
import com.elnenex.model.X8DataModel;
import com.elnenex.ui.view.AppItemView;
import com.elnenex.widget.SectionHeaderView;

final class DiscoveryRecommendAdapter extends BaseAdapter {
    final DiscoveryFragment fragment;

    DiscoveryRecommendAdapter(DiscoveryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.apps.size() + 1;  //标题占1项
    }

    @Override
    public Object getItem(int i) {
        return getAppItem(i);
    }

    private X8DataModel.AppDataModel getAppItem(int i) {
        // The header slot has no app behind it, so getItem(0) returns null.
        if(i == 0) return null;
        // Shifts past the header: position 3 maps to apps index 2.
        return (X8DataModel.AppDataModel)fragment.apps.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position == 0) {
            SectionHeaderView textView;
            if(convertView == null) {
                textView = new SectionHeaderView(fragment.getActivity());
            } else {
                // The cast holds because getItemViewType gives position 0 its own type, so only a
                // recycled header view arrives here.
                textView = (SectionHeaderView)convertView;
            }

            textView.setTitleRes(R.string.recommend_apps);
            return textView;
        } else {
            AppItemView itemView;
            if(convertView == null) {
                itemView = new AppItemView(fragment.getActivity());
            } else {
                // Recycled rows of type 1 are always AppItemViews, so they are rebound to the new
                // app data.
                itemView = (AppItemView)convertView;
            }

            itemView.setAppData(getAppItem(position));
            return itemView;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }
}
