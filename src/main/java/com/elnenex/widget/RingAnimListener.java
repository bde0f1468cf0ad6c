/*
 * Animator callback that copies each frame's float value into slot index of the button's
 * ringValues array and schedules a redraw.
 */
package com.elnenex.widget;

import android.animation.ValueAnimator;

final class RingAnimListener implements ValueAnimator.AnimatorUpdateListener {
    final DownloadProgressButton button;
    final int index;

    RingAnimListener(final DownloadProgressButton button, final int index) {
        this.button = button;
        this.index = index;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        button.ringValues[index] = (Float) animation.getAnimatedValue();
        // postInvalidate queues the redraw on the view's message queue, so it also works off the
        // UI thread.
        button.postInvalidate();
    }
}
