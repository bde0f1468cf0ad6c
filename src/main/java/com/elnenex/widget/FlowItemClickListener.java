/*
 * Click handler for one FlowLayout item: it keeps the item's index and reports it to the given
 * OnIndexSelectedListener on each click.
 */
package com.elnenex.widget;

import android.view.View;
import android.widget.TextView;

final class FlowItemClickListener implements View.OnClickListener {
    final FlowLayout flowLayout;
    final OnIndexSelectedListener listener;
    final int index;
    final TextView textView;

    FlowItemClickListener(FlowLayout flowLayout, OnIndexSelectedListener onIndexSelectedListener, int index, TextView textView) {
        this.flowLayout = flowLayout;
        this.listener = onIndexSelectedListener;
        this.index = index;
        this.textView = textView;
    }

    @Override
    public final void onClick(View v) {
        textView.getText().toString();
        // The listener is not checked for null, so it must be set or a click throws
        // NullPointerException.
        this.listener.onIndexSelected(this.index);
    }
}
