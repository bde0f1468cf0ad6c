/*
 * Moves a hot-area view on to the entry after the given index, wrapping back to the start, and
 * then replays the given slide animation on its message view.
 */
package com.elnenex.ui.main;

import android.view.animation.TranslateAnimation;

import com.elnenex.model.AppSummary;

final class NextAreaRunnable implements Runnable {
    NextAreaRunnable(HotAccAreaView area, int index, TranslateAnimation animation) {
        this.area = area;
        this.index = index;
        this.animation = animation;
    }

    final int index;
    final HotAccAreaView area;
    final TranslateAnimation animation;
    @Override
    public void run() {
        // The modulo wraps: with 3 items and index 2 it binds item 0. The list must not be empty,
        // since a size of 0 makes the modulo throw.
        AppSummary item = (AppSummary) area.items.get((index + 1) % area.items.size());
        area.bindItem(item);
        // Clearing the old animation first lets the same animation object start again from the
        // beginning.
        area.msgView.clearAnimation();
        area.msgView.startAnimation(animation);
    }
}
