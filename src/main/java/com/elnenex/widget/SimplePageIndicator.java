/*
 * Row of dots for a ViewPager: it registers as the pager's page-change listener, reads the page
 * count from the pager's adapter, and draws one dot per page with the current page in the active
 * colour. Measuring and drawing both refresh the count through viewPager, so setViewPager must be
 * called before the view is measured or drawn.
 */
package com.elnenex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.elnenex.util.AppUtils;

public class SimplePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private Paint paint;
    private ViewPager viewPager;
    private int pageCount, currentPage, dotGap, dotSize;
    private int activeColor, inactiveColor;
    private Context context;

    public SimplePageIndicator(Context context) {
        super(context);
        this.context = context;
        initPaint();
    }

    public SimplePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    public SimplePageIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initPaint();
    }

    public SimplePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotGap = (int) AppUtils.dpToPx(context, 10.0F);
        dotSize = (int) AppUtils.dpToPx(context, 6.0F);
        // Inactive dots are white at about half alpha; the active dot is opaque white.
        inactiveColor = 0x7FFFFFFF;
        activeColor = Color.WHITE;
    }

    private void updatePageCount() {
        if (viewPager.getAdapter() != null) {
            pageCount = viewPager.getAdapter().getCount();
        } else {
            pageCount = 0;
        }
    }

    public final void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Detaching from the previous pager stops its page changes from moving this indicator.
            this.viewPager.setOnPageChangeListener(null);
        }
        this.viewPager = viewPager;
        this.viewPager.setOnPageChangeListener(this);
        updatePageCount();
        // The current page resets to 0 whatever page the new pager is showing.
        currentPage = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updatePageCount();
        // The width fits the dots with one gap between each pair. With 3 pages, 6px dots and 10px
        // gaps: 3*16-10 = 38px; no pages give 0. The parent's size specs are ignored.
        setMeasuredDimension(Math.max(0, pageCount * (dotSize + dotGap) - dotGap), dotSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updatePageCount();
        for (int i = 0; i < pageCount; i++) {
            if (i == currentPage) {
                paint.setColor(activeColor);
            } else {
                paint.setColor(inactiveColor);
            }
            // The dots are centred in any extra width and vertically in the view; with width 100
            // and measured width 38, dot i has its centre at x = 31 + 16*i + 3, using integer
            // division.
            canvas.drawCircle((getWidth() - getMeasuredWidth()) / 2 + (dotSize + dotGap) * i + dotSize / 2, getHeight() / 2, dotSize / 2, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the first page being shown, so while dragging toward the next page the
        // highlight stays put until the scroll reaches that page.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
