/*
 * Image view that can draw a badge in its top-right corner: a drawable tipWidth by tipHeight
 * pixels, with optional text centred on it. initAttributes reads the badge settings once and
 * measures the text; setTip later changes the text and whether the badge shows. onDraw paints the
 * badge over the image after the superclass draws it.
 */
package com.elnenex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnenex.R;


public class TipImageView extends ImageView {
    private Paint textPaint;
    private Drawable tipDrawable;
    private int tipWidth, tipHeight;
    private CharSequence tipText;
    private boolean showTip;
    // The defaults hold when no attributes are given: 10 pixels, opaque white.
    private float textSize = 10;
    private int textColor = Color.WHITE;
    private Rect tipBounds;

    /**
     * Width of tipText in textPaint, cached for onDraw; it is updated only when the text is
     * non-empty.
     */
    private float textWidth;

    public TipImageView(final Context context, final AttributeSet attrs,
                        final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initAttributes(attrs);
    }

    public TipImageView(final Context context, final AttributeSet attrs,
                        final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    public TipImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public TipImageView(final Context context) {
        super(context);
        initAttributes(null);
    }

    private void initAttributes(final AttributeSet attrs) {
        textPaint = new Paint();
        tipBounds = new Rect();
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.TipImageView);
            try {
                tipWidth = a.getDimensionPixelSize(R.styleable.TipImageView_tipWidth, 0);
                tipHeight = a.getDimensionPixelSize(R.styleable.TipImageView_tipHeight, 0);
                tipDrawable = a.getDrawable(R.styleable.TipImageView_tipDrawable);
                // The default size 10 is in pixels.
                textColor = a.getColor(R.styleable.TipImageView_tipTextColor, Color.WHITE);
                textSize = a.getDimensionPixelSize(R.styleable.TipImageView_tipTextSize, 10);
                showTip = a.getBoolean(R.styleable.TipImageView_showTip, false);
                tipText = a.getText(R.styleable.TipImageView_tipText);
            } finally {
                a.recycle();
            }
        }
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // The width is measured after the paint's size is set, since measureText depends on it.
        if (!TextUtils.isEmpty(tipText)) {
            textWidth = textPaint.measureText(tipText.toString());
        }
    }

    public final void setTip(boolean show, String text) {
        showTip = show;
        tipText = text;
        // Non-empty text forces the badge on even when show is false; empty or null text leaves
        // showTip as given.
        if (!TextUtils.isEmpty(tipText)) {
            showTip = true;
            textWidth = textPaint.measureText(tipText.toString());
        }
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (showTip) {
            // The badge sits flush with the right and top edges: a view 100 wide with tipWidth 24
            // gives bounds from 76,0 to 100,tipHeight.
            float x = getWidth() - tipWidth;
            float y = 0;
            float w = tipWidth;
            float h = tipHeight;
            tipBounds.set((int) x, (int) y, (int) (x + w), (int) (y + h));
            if (tipDrawable != null) {
                tipDrawable.setBounds(tipBounds);
                tipDrawable.draw(canvas);
            }
            if (!TextUtils.isEmpty(tipText)) {
                // tipWidth / 2 is integer division; with tipWidth 24 and textWidth 10 the text
                // starts at x + 7.
                float tx = x + tipWidth / 2 - textWidth / 2;
                // Adding a third of the text size to the vertical middle places the baseline so
                // the glyphs look roughly centred.
                float ty = y + tipHeight / 2 + textSize / 3;
                canvas.drawText(tipText.toString(), tx, ty, textPaint);
            }
        }
    }
}
