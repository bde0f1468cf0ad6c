/*
 * Header section that cycles through HotAcc entries one line at a time. setItems stops any running
 * cycle and starts again at index 0. showItem binds an entry, slides it up after three seconds,
 * and posts a runnable at 4000 ms carrying a slide-in animation, plus another at 4500 ms carrying
 * the current index. bindItem builds a styled line from the entry, and a tap on the line or on the
 * linked name opens a detail page or a search.
 */
package com.elnenex.ui.main;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.app.AppConfig;
import com.elnenex.model.AppSummary;
import com.elnenex.ui.AppDetailActivity;
import com.elnenex.ui.search.SearchActivity;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.SectionHeaderView;

import java.util.List;

public class HotAccAreaView extends LinearLayout implements View.OnClickListener {
    private SectionHeaderView sectionHeader;
    TextView msgView;
    /**
     * Current entries; showItem indexes them modulo their size.
     */
    List items;
    /**
     * Pending runnables kept so setItems can remove them before a new cycle starts.
     */
    NextAreaRunnable nextTask;
    ShowNextAreaRunnable showNextTask;

    public HotAccAreaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public HotAccAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HotAccAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HotAccAreaView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.hot_acc_view, this, true);
        setOrientation(LinearLayout.VERTICAL);
        sectionHeader = (SectionHeaderView) findViewById(R.id.section_header);
        sectionHeader.setTitleText("玩家动态");
        msgView = (TextView) findViewById(R.id.msg_view);
        // The whole line is clickable only when the config flag allows it.
        if (AppConfig.getInstance().hotAccClickEnabled) {
            msgView.setOnClickListener(this);
        }
    }

    public final void setItems(List items) {
        this.items = items;
        // Cancelling the animation and both stored runnables keeps the previous cycle from running
        // alongside the new one; an empty list leaves the line stopped as it was.
        msgView.clearAnimation();
        msgView.removeCallbacks(nextTask);
        msgView.removeCallbacks(showNextTask);
        if (!AppUtils.isListEmpty(items)) {
            showItem(0);
        }
    }

    // Shows one entry, slides it out after a pause, then schedules the next one
    void showItem(int index) {
        // The modulo wraps the index, so index 5 with 3 items shows item 2 and the count can keep
        // rising.
        bindItem((AppSummary) items.get(index % items.size()));
        // Slides the text up by its own height, starting after 3000 ms and lasting 1000 ms, so it
        // is gone by 4000 ms.
        TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        animation1.setDuration(1000);
        animation1.setStartOffset(3000);
        msgView.startAnimation(animation1);
        // A 500 ms slide-in from one height below, handed to the 4000 ms runnable; the second
        // runnable fires at 4500 ms, when that slide-in ends.
        TranslateAnimation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation2.setDuration(500);
        nextTask = new NextAreaRunnable(this,  index, animation2);
        showNextTask = new ShowNextAreaRunnable(this, index);
        msgView.postDelayed(nextTask, 4000);
        msgView.postDelayed(showNextTask, 4500);
    }

    void bindItem(AppSummary item) {
        SpannableStringBuilder msg = new SpannableStringBuilder();
        msg.append(item.playerName).append(" ");
        msg.append(item.detail, new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.gray)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append(" ");
        double value = AppUtils.roundToTwoDecimals(item.speed);
        // Positive speeds get one label and a plus sign before the rounded value; zero or negative
        // speeds use the other label with the value as it is.
        if (item.speed > 0) {
            msg.append("加速 ").append("+" + value, new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.green)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append(" ");
        } else {
            msg.append("变速 ").append(String.valueOf(value), new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.green)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append(" ");
        }
        // The app name becomes a clickable span only when the entry is linkable and links are
        // enabled in config; otherwise it is gray text.
        if (item.linkable && AppConfig.getInstance().hotAccLinkEnabled) {
            msg.append(item.appName, new AreaLinkSpan(this, item), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            msg.append(item.appName, new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.gray)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        msgView.setText(msg);
        // The tag lets onClick find the entry currently shown.
        msgView.setTag(item);
    }

    @Override public void onClick(View v) {
        AppSummary item = (AppSummary) msgView.getTag();
        // linkable is checked here because the line's listener depends only on the config flag.
        if (item != null && item.linkable) {
            openItem(item);
        }
    }

    final void openItem(AppSummary item) {
        // Without an app id, fall back to a search for the name
        if (item.appId == 0) {
            Intent intent = new Intent(getContext(), SearchActivity.class);
            intent.putExtra("keyword", item.appName);
            getContext().startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), AppDetailActivity.class);
            intent.putExtra("app_id", item.appId);
            intent.putExtra("app_name", item.appName);
            intent.putExtra("from_source", HotAccAreaView.class.getSimpleName());
            getContext().startActivity(intent);
        }
    }
}
