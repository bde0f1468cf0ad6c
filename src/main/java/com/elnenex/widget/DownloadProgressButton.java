/*
 * Draws a pill-shaped download button whose look depends on an int state: 0 is a solid fill, 1
 * shows progress with animated dots and light bands, and any other value shows the progress
 * frozen. The drawing in onDraw reads progress, ringValues and waveValues. init registers one
 * listener object on the 500 ms progress animator and one on each looping animator, each given
 * this view and its array index. setState starts the looping animators only for state 1 and
 * cancels them otherwise. The progress, state and label survive re-creation through SavedState.
 */
package com.elnenex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.util.AppUtils;

/**
 * Download button of the detail screen. State 0 shows a plain label on a filled button, state 1
 * the running progress (with three pulsing dots and two light bands sweeping the filled part),
 * state 2 the stopped progress with a label such as resume or retry.
 */
public class DownloadProgressButton extends TextView {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 1;

    float progress;
    /**
     * The last value passed to setProgressText (0 to 100). It is what gets saved, and a restore
     * copies it into progress as well, so the bar reappears at once without animating.
     */
    float targetProgress;
    final float[] ringValues = new float[3];
    final float[] waveValues = new float[2];
    private int state;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ValueAnimator progressAnimator;
    private final ValueAnimator[] ringAnimators = new ValueAnimator[3];
    private final ValueAnimator[] waveAnimators = new ValueAnimator[2];
    private float dot;

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        dot = AppUtils.dpToPx(getContext(), 2);
        // One 0-to-1 animator of 500 ms, created once and reused by every setProgressText call
        // rather than rebuilt per update.
        progressAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        progressAnimator.addUpdateListener(new ProgressUpdateListener(this));
        for (int i = 0; i < ringAnimators.length; i++) {
            // Three 600 ms loops started 0, 200 and 400 ms apart, so each dot lags the previous
            // one by a third of a cycle. The start delay applies only to the first run, so the
            // offset carries through the repeats.
            ringAnimators[i] = loop(600, i * 200);
            ringAnimators[i].addUpdateListener(new RingAnimListener(this, i));
        }
        for (int i = 0; i < waveAnimators.length; i++) {
            // Two 1600 ms loops started half a cycle (800 ms) apart, so the two bands stay evenly
            // spaced.
            waveAnimators[i] = loop(1600, i * 800);
            waveAnimators[i].addUpdateListener(new WaveAnimListener(this, i));
        }
    }

    private static ValueAnimator loop(long duration, long delay) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    public final void reset() {
        // The animator is cancelled before the values are zeroed, so it is no longer running when
        // the bar drops back to 0; setState(STATE_NORMAL) then stops the loops.
        progressAnimator.cancel();
        progress = 0;
        targetProgress = 0;
        setState(STATE_NORMAL);
    }

    public final void setCurrentText(CharSequence text) {
        setText(text);
    }

    /**
     * Moves the bar toward progress (0 to 100) and shows the text followed by the percentage.
     */
    public final void setProgressText(String text, int progress) {
        // The target is stored before the animator is checked. A call made while the animator is
        // running leaves it going rather than restarting it. For example, ("Downloading ", 40)
        // shows "Downloading 40%".
        targetProgress = progress;
        setText(text + progress + "%");
        if (!progressAnimator.isRunning()) {
            progressAnimator.start();
        }
    }

    public final void setState(int state) {
        // Setting the same state again only redraws. This keeps repeated calls from restarting the
        // looping animators, which would reset the dots and bands.
        if (this.state == state) {
            invalidate();
            return;
        }
        this.state = state;
        if (state == STATE_DOWNLOADING) {
            startLoops();
        } else {
            stopLoops();
        }
        // The label is white only on the solid state-0 fill; on the light progress background it
        // uses the blue color.
        setTextColor(state == STATE_NORMAL ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.blue));
        invalidate();
    }

    private void startLoops() {
        for (ValueAnimator animator : ringAnimators) animator.start();
        for (ValueAnimator animator : waveAnimators) animator.start();
    }

    private void stopLoops() {
        for (ValueAnimator animator : ringAnimators) animator.cancel();
        for (ValueAnimator animator : waveAnimators) animator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The two loops repeat without end, so they are cancelled here along with the progress
        // animator once the view leaves its window.
        progressAnimator.cancel();
        stopLoops();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = ContextCompat.getColor(getContext(), isEnabled() ? R.color.blue : R.color.gray);
        // Half the height as the corner radius gives fully rounded ends; the same value is the
        // centre line of the dots and the width of each band.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setStyle(Paint.Style.FILL);
        if (state == STATE_NORMAL) {
            paint.setColor(color);
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else {
            paint.setColor(0xFFE3F2FD);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // Progress is clamped to 0–100 and scaled to pixels: with a width of 300 and a
            // progress of 40, the fill is 120 px. Clipping at that x keeps the left end rounded
            // and gives the fill a straight right edge.
            float fill = getWidth() * Math.max(0, Math.min(progress, 100)) / 100f;
            canvas.save();
            canvas.clipRect(0, 0, fill, getHeight());
            paint.setColor(0x6600A9F2);
            canvas.drawRoundRect(rect, radius, radius, paint);
            if (state == STATE_DOWNLOADING) {
                paint.setColor(0x33FFFFFF);
                for (float wave : waveValues) {
                    // Each band is centred at fill × wave, so as its value goes from 0 to 1 it
                    // sweeps across the filled part only, inside the clip.
                    float x = fill * wave;
                    canvas.drawRect(x - radius / 2, 0, x + radius / 2, getHeight(), paint);
                }
            }
            canvas.restore();
            if (state == STATE_DOWNLOADING) {
                paint.setColor(color);
                for (int i = 0; i < ringValues.length; i++) {
                    // Dots sit on the vertical centre, 3 dot-units apart, and end one radius
                    // before the right edge. Index 0 is the leftmost, at width − radius − 6 × dot,
                    // and index 2 is at width − radius. Each dot's size is dot × its ring value.
                    float cx = getWidth() - radius - dot * 3 * (ringValues.length - 1 - i);
                    canvas.drawCircle(cx, radius, dot * ringValues[i], paint);
                }
            }
            // The outline is drawn last among the shapes so it stays on top of the fill, bands and
            // dots.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        // The superclass draws the text last, so the label sits above everything painted here.
        super.onDraw(canvas);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        // The float target is saved as an int, so any fraction is dropped; the saved text already
        // includes the percentage suffix.
        ss.progress = (int) targetProgress;
        ss.state = state;
        ss.text = getText().toString();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcel) {
        if (!(parcel instanceof SavedState)) {
            super.onRestoreInstanceState(parcel);
            return;
        }
        SavedState ss = (SavedState) parcel;
        super.onRestoreInstanceState(ss.getSuperState());
        progress = targetProgress = ss.progress;
        // setState runs before setText, so a restored state 1 restarts the looping animators, and
        // the saved label then replaces whatever text the view had.
        setState(ss.state);
        setText(ss.text);
    }

    /**
     * The progress, state and label kept across a re-creation of the screen.
     */
    public static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
        int progress;
        int state;
        String text;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The fields are read in the same order as writeToParcel writes them (progress, state,
         * text); changing one order without the other mixes up the values.
         */
        SavedState(Parcel in, byte unused) {
            super(in);
            progress = in.readInt();
            state = in.readInt();
            text = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
            out.writeInt(state);
            out.writeString(text);
        }
    }
}
