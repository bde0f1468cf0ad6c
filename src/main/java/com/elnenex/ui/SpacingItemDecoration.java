package com.elnenex.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts spacing pixels between neighbouring items of a horizontal list.
 */
final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	private final int spacing;

	SpacingItemDecoration(Context context, int spacing) {
		this.spacing = spacing;
	}

	@Override
	public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(parent.getChildAdapterPosition(view) > 0 ? spacing : 0, 0, 0, 0);
	}
}
