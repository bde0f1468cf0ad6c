/*
 * One row of a FlowLayout: measured views are added in order, the row height grows to the tallest
 * of them, and layoutViews then places them left to right.
 */
package com.elnenex.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class FlowLine {
    final FlowLayout flowLayout;
    private List views;
    int height;

    FlowLine(FlowLayout flowLayout) {
        this.flowLayout = flowLayout;
        views = new ArrayList();
    }

    public final void addView(View view) {
        views.add(view);
        if (height < view.getMeasuredHeight()) {
            height = view.getMeasuredHeight();
        }
    }

    public final void layoutViews(int left, int top) {
        for (int index = 0; index < views.size(); index++) {
            View view = (View) views.get(index);
            // Each view is top-aligned at top; widths 50 and 30 with spacing 8 from left 0 give
            // spans 0-50 and 58-88.
            view.layout(left, top, view.getMeasuredWidth() + left, view.getMeasuredHeight() + top);
            left += view.getMeasuredWidth() + this.flowLayout.horizontalSpacing;
        }
    }
}
