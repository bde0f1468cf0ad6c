/*
 * Gives every screenshot in a card's strip a gap of spacing pixels on its right side, the last
 * item included, and no offset on the other sides.
 */
package com.elnenex.ui.open;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

final class SpacingDecoration extends RecyclerView.ItemDecoration {
  final OpenCardView card;
  private int spacing;

  public SpacingDecoration(OpenCardView view, int spacing) {
    super();
    card = view;
    this.spacing = spacing;
  }

  @Override public final void getItemOffsets(Rect outRect, View view, RecyclerView parent,
      RecyclerView.State state) {
    outRect.set(0, 0, spacing, 0);
  }
}
