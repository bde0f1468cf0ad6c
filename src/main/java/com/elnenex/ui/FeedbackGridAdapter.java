package com.elnenex.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.util.AppUtils;

/**
 * One TextView per feedback type of FeedbackActivity.typeStringIds, styled like
 * FeedbackActivity.onItemClick styles it: blue for the selected type, gray for the others.
 */
final class FeedbackGridAdapter extends BaseAdapter {
	final FeedbackActivity activity;

	FeedbackGridAdapter(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return activity.typeStringIds.length;
	}

	@Override
	public final Object getItem(int position) {
		return activity.typeStringIds[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(activity);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(14.0F);
			tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					(int) AppUtils.dpToPx(activity, 32.0F)));
		}
		tv.setText(activity.typeStringIds[position]);
		if (position == activity.selectedType) {
			tv.setTextColor(activity.getResources().getColor(R.color.blue));
			tv.setBackgroundResource(R.drawable.rect_blue);
		} else {
			tv.setTextColor(activity.getResources().getColor(R.color.dark_gray));
			tv.setBackgroundResource(R.drawable.rect_gray);
		}
		return tv;
	}
}
