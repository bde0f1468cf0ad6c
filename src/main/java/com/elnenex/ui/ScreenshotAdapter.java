package com.elnenex.ui;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elnenex.util.AppUtils;

/**
 * The detail's screenshot strip: one image per url, 160dp high, width from the image's shape.
 */
final class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.Holder> {
	final AppDetailActivity activity;
	private final String[] urls;

	ScreenshotAdapter(AppDetailActivity activity, String[] urls) {
		this.activity = activity;
		this.urls = urls;
	}

	@Override
	public final Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		ImageView image = new ImageView(activity);
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
				(int) AppUtils.dpToPx(activity, 160.0F)));
		return new Holder(image);
	}

	@Override
	public final void onBindViewHolder(Holder holder, int position) {
		if (!AppUtils.isActivityDead(activity)) {
			Glide.with(activity).load(urls[position]).into((ImageView) holder.itemView);
		}
	}

	@Override
	public final int getItemCount() {
		return urls == null ? 0 : urls.length;
	}

	static final class Holder extends RecyclerView.ViewHolder {
		Holder(ImageView image) {
			super(image);
		}
	}
}
