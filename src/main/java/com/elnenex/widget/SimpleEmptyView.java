/*
 * Placeholder for an empty page that switches between a loading spinner and a message with an
 * optional action button. initView pads the view by 40dp on every side and inflates its children;
 * showLoading and showMessage then choose which children are visible.
 */
package com.elnenex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.util.AppUtils;

public class SimpleEmptyView extends RelativeLayout {
    private Button actionButton;
    private ProgressBar loadingBar;
    private TextView messageView;

    public SimpleEmptyView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    public SimpleEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SimpleEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleEmptyView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        int padding = (int) AppUtils.dpToPx(getContext(), 40.0F);
        setPadding(padding, padding, padding, padding);
        LayoutInflater.from(getContext()).inflate(R.layout.page_empty_view, this, true);
        actionButton = findViewById(R.id.btn);
        loadingBar = findViewById(R.id.loading);
        messageView = findViewById(R.id.msg);
    }

    public final void showLoading() {
        // Hidden children use INVISIBLE, so they keep their layout space when switching between
        // the loading and message states.
        actionButton.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.INVISIBLE);
    }

    public final void showMessage(int msgRes, boolean showBtn, int btnTextRes, View.OnClickListener onClickListener) {
        if (showBtn) {
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.INVISIBLE);
        }
        loadingBar.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.VISIBLE);
        // A zero resource id keeps the previous text, so a caller can change only the visibility.
        if (msgRes != 0) {
            messageView.setText(msgRes);
        }
        if (btnTextRes != 0) {
            actionButton.setText(btnTextRes);
        }
        // The listener is attached even when showBtn is false; passing null replaces any listener
        // set by an earlier call.
        actionButton.setOnClickListener(onClickListener);
    }
}
