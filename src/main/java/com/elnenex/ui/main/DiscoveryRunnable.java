package com.elnenex.ui.main;

import java.util.List;

/**
 * Hands an open-test result back to the fragment on the main thread, for when it arrived before
 * the fragment was attached.
 */
final class DiscoveryRunnable implements Runnable {
    final DiscoveryFragment fragment;
    final int code;
    final int first;
    final int total;
    final List list;

    DiscoveryRunnable(DiscoveryFragment fragment, int code, int first, int total, List list) {
        this.fragment = fragment;
        this.code = code;
        this.first = first;
        this.total = total;
        this.list = list;
    }

    @Override
    public void run() {
        fragment.onTasksLoaded(code, first, total, list);
    }
}
