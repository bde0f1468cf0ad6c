/*
 * Arranges its child TextViews into rows, breaking to a new row whenever the next child would pass
 * the available width, and lets callers color one of them as selected. onMeasure measures every
 * child that is not GONE, groups them into FlowLine objects in the lines list, and sums the line
 * heights. onLayout then places each stored line below the previous one. Layout therefore relies
 * on the lines from the last measure pass. setItems rebuilds all children and clears the
 * selection, and setKeywords applies one afterwards.
 */
package com.elnenex.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its text items out left to right, wrapping into a new FlowLine when a row is full. One
 * item can be marked as selected (blue); the others are gray.
 */
public class FlowLayout extends ViewGroup {
    int horizontalSpacing;
    private int verticalSpacing;
    /**
     * Holds FlowLine objects. It is cleared and refilled on every measure, and read by onLayout.
     */
    private List lines = new ArrayList();

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        horizontalSpacing = (int) AppUtils.dpToPx(getContext(), 8);
        verticalSpacing = (int) AppUtils.dpToPx(getContext(), 8);
    }

    /**
     * One TextView per item (a String or a styled CharSequence). Style 1 makes small tags, any
     * other value larger keyword labels. A null listener leaves the items unclickable.
     */
    public final void setItems(List items, int style, OnIndexSelectedListener listener) {
        removeAllViews();
        // Style 1 gets 6/2 dp padding with 12 sp text; every other style gets 10/5 dp padding with
        // 14 sp text.
        int padH = (int) AppUtils.dpToPx(getContext(), style == 1 ? 6 : 10);
        int padV = (int) AppUtils.dpToPx(getContext(), style == 1 ? 2 : 5);
        for (int i = 0; i < items.size(); i++) {
            TextView textView = new TextView(getContext());
            textView.setText((CharSequence) items.get(i));
            textView.setTextSize(style == 1 ? 12 : 14);
            textView.setPadding(padH, padV, padH, padV);
            if (listener != null) {
                textView.setOnClickListener(new FlowItemClickListener(this, listener, i, textView));
            }
            addView(textView);
        }
        // Every new item starts unselected, in gray; setKeywords applies its own selection
        // afterwards.
        setSelectedIndex(-1);
    }

    /**
     * Keyword labels with selectedIndex marked; -1 marks none.
     */
    public final void setKeywords(List keywords, int selectedIndex, OnIndexSelectedListener listener) {
        setItems(keywords, 0, listener);
        setSelectedIndex(selectedIndex);
    }

    /**
     * An index that matches no child, such as −1 or a value past the end, leaves every item gray.
     * The cast assumes every child is a TextView, as setItems creates them.
     */
    public final void setSelectedIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView textView = (TextView) getChildAt(i);
            boolean selected = i == index;
            textView.setSelected(selected);
            textView.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.blue : R.color.gray));
            textView.setBackgroundResource(selected ? R.drawable.rect_blue : R.drawable.rect_gray);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Without a width limit everything stays on one line.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Integer.MAX_VALUE;
        }
        lines.clear();
        FlowLine line = null;
        int lineWidth = 0;
        int maxLineWidth = 0;
        // Children may be at most the inner width, clamped at 0 so that padding larger than the
        // view cannot produce a negative size; their height is left free.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            // A new line starts for the first child, or when adding the spacing and this child
            // would pass the width. With a width of 200, spacing of 8 and child widths of 90, 90
            // and 50, the second child fits (90 + 8 + 90 = 188). The third starts a new line (188
            // + 8 + 50 = 246). A child wider than the whole row still gets a line of its own and
            // is not dropped.
            if (line == null || lineWidth + horizontalSpacing + childWidth > width) {
                line = new FlowLine(this);
                lines.add(line);
                lineWidth = childWidth;
            } else {
                lineWidth += horizontalSpacing + childWidth;
            }
            line.addView(child);
            maxLineWidth = Math.max(maxLineWidth, lineWidth);
        }
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < lines.size(); i++) {
            // Spacing is added only between lines, so n lines add n − 1 gaps.
            height += ((FlowLine) lines.get(i)).height + (i > 0 ? verticalSpacing : 0);
        }
        // The measured width is the widest line plus padding, not the full available width,
        // subject to what the parent's spec allows.
        setMeasuredDimension(resolveSize(maxLineWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < lines.size(); i++) {
            FlowLine line = (FlowLine) lines.get(i);
            line.layoutViews(getPaddingLeft(), top);
            top += line.height + verticalSpacing;
        }
    }
}
