/*
 * Holds the one ImageView that makes up a screenshot item, together with the adapter that created
 * it; that ImageView is also the holder's root view.
 */
package com.elnenex.ui.open;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

final class ImageViewHolder extends RecyclerView.ViewHolder {
  final ImageListAdapter adapter;
  ImageView image;

  public ImageViewHolder(ImageListAdapter adapter, ImageView image) {
    super(image);
    this.adapter = adapter;
    this.image = image;
  }
}
