/*
 * Dialog with a title bar, a content area and up to two buttons. The constructor installs the base
 * layout and looks up its views. setMessage and setContentView then replace whatever the content
 * area holds, and each button setter colours, shows, labels and wires one button.
 */
package com.elnenex.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenex.R;

/**
 * 标题 内容 +左右按钮
 */
public final class X8Dialog extends Dialog {
    private String title;
    private CharSequence message;
    private RelativeLayout titleBar;
    private TextView titleView;
    private FrameLayout contentContainer;
    private TextView messageView;
    private LinearLayout buttonBar;
    private Button leftButton, rightButton;
    private View spacer;

    public X8Dialog(Context context) {
        super(context, R.style.X8Dialog);
        // This is Dialog's own setContentView(int), not the View override below, so the base
        // layout fills the window and the lookups that follow can find its views.
        setContentView(R.layout.dialog_x8_base);
        titleBar = findViewById(R.id.title_bar);
        titleView = findViewById(R.id.title);
        contentContainer = findViewById(R.id.content);
        messageView = findViewById(R.id.message);
        buttonBar = findViewById(R.id.button_bar);
        leftButton = findViewById(R.id.left);
        spacer = findViewById(R.id.sp);
        rightButton = findViewById(R.id.right);
    }

    public final void setTitleText(String text) {
        title = text;
        titleView.setText(text);
    }

    @Override
    public final void setTitle(int resId) {
        // The title goes into the layout's title view rather than the window title.
        setTitleText(getContext().getString(resId));
    }

    public final void setMessage(CharSequence text) {
        message = text;
        // Clearing first detaches messageView, so adding it back cannot fail for already having a
        // parent, and this restores the message after a custom view replaced it.
        contentContainer.removeAllViews();
        contentContainer.addView(messageView);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(text);
    }

    public final void setMessageRes(int resId) {
        setMessage(getContext().getString(resId));
    }

    @Override
    public final void setContentView(View view) {
        // A custom view replaces only the content area and keeps the title bar and buttons.
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    public final void setLeftButton(int btnStringRes, View.OnClickListener listener) {
        String text = getContext().getString(btnStringRes);
        leftButton.setTextColor(getContext().getResources().getColor(R.color.blue));
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText(text);
        leftButton.setOnClickListener(listener);
    }

    public final void setRightButton(int btnStringRes, View.OnClickListener listener) {
        String text = getContext().getString(btnStringRes);
        rightButton.setTextColor(getContext().getResources().getColor(R.color.gray));
        spacer.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(text);
        rightButton.setOnClickListener(listener);
    }
}
