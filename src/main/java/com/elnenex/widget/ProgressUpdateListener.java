/*
 * Animator callback that moves a DownloadProgressButton's progress toward its target and requests
 * a redraw on every frame.
 */
package com.elnenex.widget;

import android.animation.ValueAnimator;

final class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final DownloadProgressButton button;

    ProgressUpdateListener(final DownloadProgressButton button) {
        this.button = button;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        float fraction = (Float) animation.getAnimatedValue();
        // Each frame closes that fraction of the remaining gap: progress 20, target 100 and
        // fraction 0.5 give 60.
        button.progress = button.progress + (fraction * (button.targetProgress - button.progress));
        button.invalidate();
    }
}
