/*
 * Stops any running animation on the area's message view and asks the area to show the entry after
 * the given index. index + 1 is passed to showItem without wrapping.
 */
package com.elnenex.ui.main;

final class ShowNextAreaRunnable implements Runnable {
    ShowNextAreaRunnable(HotAccAreaView area, int index) {
        this.area = area;
        this.index = index;
    }

    final int index;
    final HotAccAreaView area;
    @Override
    public void run() {
        area.msgView.clearAnimation();
        area.showItem(index + 1);
    }
}
