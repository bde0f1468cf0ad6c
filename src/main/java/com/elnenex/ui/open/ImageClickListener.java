/*
 * Passes a tap on any screenshot to its card's own click handler, so the tap opens the same detail
 * screen as a tap on the card.
 */
package com.elnenex.ui.open;

import android.view.View;

final class ImageClickListener implements View.OnClickListener {
  final ImageListAdapter adapter;

  ImageClickListener(ImageListAdapter adapter) {
    this.adapter = adapter;
  }

  @Override public final void onClick(View v) {
    adapter.card.onClick(adapter.card);
  }
}
