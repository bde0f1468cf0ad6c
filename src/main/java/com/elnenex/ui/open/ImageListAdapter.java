/*
 * Fills the horizontal screenshot strip inside an OpenCardView, loading each URL with Glide into a
 * gray, center-cropped ImageView. In portrait mode there is one item per URL, each a third of the
 * strip's width. In landscape mode only the first URL is shown, across the full width. Each
 * created view holder also resizes the strip to the item height and posts a StripLayoutTask to it.
 */
package com.elnenex.ui.open;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.elnenex.R;
import com.elnenex.util.AppUtils;

final class ImageListAdapter extends RecyclerView.Adapter {
  final OpenCardView card;
  private String[] imageUrls;
  private boolean portrait;

  @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ImageView image = ((ImageViewHolder) holder).image;
    // Skips the Glide load when the card's activity is reported dead; the cast requires the card
    // to have been created with an Activity as its context.
    if (!AppUtils.isActivityDead((Activity) card.getContext())) {
      Glide.with(card.getContext())
          .load(imageUrls[position])
          .into(image);
    }
  }

  @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ImageView image = new ImageView(card.getContext());
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setBackgroundColor(ContextCompat.getColor(card.getContext(), R.color.gray));
    image.setOnClickListener(new ImageClickListener(this));
    int width;
    int height;
    if (portrait) {
      int padding = (int) AppUtils.dpToPx(card.getContext(), 0);
      // The width is a third of the strip's current width: with zero padding, a 900 px strip gives
      // 300 px wide and 450 px tall (a 2:3 ratio). A strip not yet laid out reports width 0, which
      // gives 0 x 0.
      width = (int) ((card.imagesList.getWidth() - padding * 2) / 3f);
      if (width < 0) width = 0;
      height = (int) (width * 3f / 2);
    } else {
      int padding = (int) AppUtils.dpToPx(card.getContext(), 0);
      width = (int) ((card.imagesList.getWidth() - padding * 2) / 3f);
      if (width < 0) width = 0;
      height = (int) (width * 3f / 2);
      // Landscape keeps the height worked out above but spans the whole strip, so a 900 px strip
      // gives a 900 x 450 px image.
      width = card.imagesList.getWidth();
    }
    // Each created holder replaces the strip's layout params with RelativeLayout params whose
    // height matches the items.
    card.imagesList.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
    card.imagesList.post(new StripLayoutTask(card.imagesList));
    image.setLayoutParams(new RecyclerView.LayoutParams(width, height));
    return new ImageViewHolder(this, image);
  }

  public ImageListAdapter(OpenCardView view, String[] urls, boolean portrait) {
    super();
    card = view;
    imageUrls = urls;
    this.portrait = portrait;
  }

  @Override public final int getItemCount() {
    // A null URL array gives no items.
    int count = imageUrls == null ? 0 : imageUrls.length;
    // landscape images are shown one at a time
    if (!portrait && count > 1) {
      count = 1;
    }
    return count;
  }
}
