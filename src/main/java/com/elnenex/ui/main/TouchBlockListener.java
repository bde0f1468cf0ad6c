/*
 * Touch listener that consumes every touch event, so touches on the view it is attached to go no
 * further.
 */
package com.elnenex.ui.main;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlockListener implements View.OnTouchListener {
    final MenuFragment fragment;

    TouchBlockListener(MenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
