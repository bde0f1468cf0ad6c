/*
 * Task that, when run, smoothly scrolls the home fragment's list view to the position it was
 * given.
 */
package com.elnenex.ui.main;

final class ScrollToPositionTask implements Runnable {
    final HomeFragment fragment;
    final int position;

    ScrollToPositionTask(HomeFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        fragment.listView.smoothScrollToPosition(position);
    }
}
