package com.elnenex.ui.open;

import android.view.View;

/**
 * Lays the screenshot strip out again after ImageListAdapter resized it from inside the strip's
 * own layout pass, where the new size is not taken.
 */
final class StripLayoutTask implements Runnable {
  final View strip;

  StripLayoutTask(View strip) {
    this.strip = strip;
  }

  @Override public final void run() {
    strip.requestLayout();
  }
}
