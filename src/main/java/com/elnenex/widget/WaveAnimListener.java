/*
 * Animator callback that stores each frame's float value in slot index of the button's waveValues
 * array and schedules a redraw.
 */
package com.elnenex.widget;

import android.animation.ValueAnimator;

final class WaveAnimListener implements ValueAnimator.AnimatorUpdateListener {
    final DownloadProgressButton button;
    final int index;

    WaveAnimListener(final DownloadProgressButton button, final int index) {
        this.button = button;
        this.index = index;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        // The animator must produce Float values and index must lie within the array, or this line
        // throws.
        button.waveValues[index] = (Float) animation.getAnimatedValue();
        button.postInvalidate();
    }
}
