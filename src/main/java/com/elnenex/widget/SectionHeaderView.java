/*
 * Header row for a long list, with a title, a tips label, a red dot and an indicator. Every
 * constructor runs initView after the superclass is set up, and the setters then change the text,
 * the tips click handler and the dot.
 */
package com.elnenex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.util.AppUtils;

/**
 * 长列表的头部
 */
public class SectionHeaderView extends RelativeLayout {
    private TextView titleView;
    private TextView tipsView;
    private View indicatorView;
    private View redDotView;

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SectionHeaderView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Inflating with attachToRoot true adds the layout's views as children of this view, so
        // the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.section_header, this, true);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = findViewById(R.id.text);
        tipsView = findViewById(R.id.tips);
        redDotView = findViewById(R.id.red_dot);
        indicatorView = findViewById(R.id.indicator);
        // AbsListView.LayoutParams let the view act as an AbsListView row or header; width fills
        // the list and height is 40dp in pixels, truncated to int.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(getContext(), 40.0F)));
    }
    public final void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    public final void setTitleRes(int resId) {
        titleView.setText(resId);
    }

    public final void setTips(CharSequence text, boolean redDot, View.OnClickListener onClick) {
        tipsView.setText(text);
        tipsView.setOnClickListener(onClick);
        if (redDot) {
            redDotView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the dot but keeps its space in the layout.
            redDotView.setVisibility(View.INVISIBLE);
        }
    }
}
