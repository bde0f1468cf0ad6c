/*
 * Listener with two no-argument hooks, called at start and finish.
 */
package com.elnenex.util;

public interface ShareCallback {
    void onStart();

    void onFinish();
}
