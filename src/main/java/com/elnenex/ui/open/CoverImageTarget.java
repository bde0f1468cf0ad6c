/*
 * Waits for Glide to deliver a card's first screenshot as a bitmap. It then installs an
 * ImageListAdapter over all of that app's screenshot URLs, using portrait layout only when the
 * bitmap is taller than it is wide.
 */
package com.elnenex.ui.open;

import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

final class CoverImageTarget extends SimpleTarget<Bitmap> {
  final OpenCardView card;

  CoverImageTarget(OpenCardView view) {
    super();
    card = view;
  }

  @Override public final void onResourceReady(Bitmap bmp, GlideAnimation anim) {
    boolean portrait = bmp.getWidth() < bmp.getHeight();
    card.imagesList.setAdapter(new ImageListAdapter(card, card.app.serverInfo.imageUrls, portrait));
  }
}
