/*
 * Callback that receives the index of a chosen item, as FlowItemClickListener sends it.
 */
package com.elnenex.widget;

public interface OnIndexSelectedListener {
    void onIndexSelected(int index);
}
