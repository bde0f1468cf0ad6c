/*
 * Renders one app row for a list. setAppData fills the icon, name, description line and tag chips,
 * then passes the same model to the embedded AppStateButton, which holds the app and task
 * registrations. Tag chips are TextViews in tagsLayout that are reused across binds: index 0 shows
 * the support status, later indices show the server tags, and extra children are hidden rather
 * than removed. A report panel, flipped by toggleReport, offers a not-a-game dialog and a feedback
 * screen, and each closes the panel after it fires. release forwards to the button so it can
 * cancel its watches.
 */
package com.elnenex.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elnenex.R;
import com.elnenex.glide.module.ApkIconModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.ui.FeedbackActivity;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.X8Dialog;

public class AppItemView extends LinearLayout implements View.OnClickListener {
    private ImageView iconView;
    private TextView nameView;
    private TextView descView;
    private LinearLayout tagsLayout;
    private AppStateButton actionButton;
    private RelativeLayout reportLayout;
    private TextView reportNotGameView;
    private TextView reportFeedbackView;
    /**
     * Package-private so ConfirmClickListener can capture it when the not-a-game dialog opens.
     */
    AppDataModel appData;

    public AppItemView(Context context) {
        super(context);
        initViews();
    }

    public AppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AppItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * All three constructors end here. Inflating with attachToRoot true makes the layout's
     * children children of this LinearLayout, which lets the findViewById lookups below reach
     * them.
     */
    private void initViews() {
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.app_item_view, this, true);

        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        descView = (TextView) findViewById(R.id.desc);
        tagsLayout = (LinearLayout) findViewById(R.id.tags);
        actionButton = (AppStateButton) findViewById(R.id.btn);
        reportLayout = (RelativeLayout) findViewById(R.id.report);
        reportNotGameView = (TextView) findViewById(R.id.report_not_game);
        reportNotGameView.setOnClickListener(this);
        reportFeedbackView = (TextView) findViewById(R.id.report_feedback);
        reportFeedbackView.setOnClickListener(this);

        // Rows given to an adapter view need AbsListView params. These fill the width and wrap the
        // height.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final AppDataModel getAppData() {
        return appData;
    }

    /**
     * appData must be non-null, since its fields are read right away.
     */
    public final void setAppData(AppDataModel appData) {
        this.appData = appData;

        // A non-empty iconUrl is loaded as a URI. Otherwise Glide gets an ApkIconModel built from
        // the package name and resolves it through the loader registered for that class.
        if (!TextUtils.isEmpty(appData.iconUrl)) {
            Glide.with(getContext()).load(Uri.parse(appData.iconUrl)).into(iconView);
        }
        else {
            Glide.with(getContext()).from(ApkIconModel.class).load(new ApkIconModel(appData.packageName)).into(iconView);
        }

        nameView.setText(appData.name);
        
        // Non-empty labels are each followed by a space, then the formatted size is added, then "
        // | " and extraInfo if present. For example, labels {"RPG", "", "Online"} with extraInfo
        // "v2" give "RPG Online <size> | v2". TextUtils.isEmpty skips null labels as well.
        StringBuilder sb = new StringBuilder();
        if (appData.serverInfo != null && appData.serverInfo.labels != null) {
            for (String s : appData.serverInfo.labels) {
                if (!TextUtils.isEmpty(s)) {
                    sb.append(s).append(" ");
                }
            }                
        }
        sb.append(AppUtils.formatSize(appData.size));
        if (appData.serverInfo != null && !TextUtils.isEmpty(appData.serverInfo.extraInfo)) {
            sb.append(" | ").append(appData.serverInfo.extraInfo);
        }
        descView.setText(sb.toString());

        updateTags(appData);

        actionButton.setAppData(appData);
    }

    /**
     * Any filterStatus other than -2, -1, 0 or 1 writes nothing to chip 0, so a reused row keeps
     * chip 0 as it was.
     */
    private void updateTags(AppDataModel appData) {
        // the first tag shows the support status, the rest show the server tags
        switch (appData.filterStatus) {
        case -2:
        case -1:
        {
            TextView tagView = obtainTagView(0, R.color.red, R.drawable.rect_red);
            tagView.setText(R.string.support_status_0);
        } break;

        case 0:
        {
            TextView tagView = obtainTagView(0, R.color.gray, R.drawable.rect_blue);
            tagView.setText(R.string.support_status_1);
        } break;

        case 1:
        {
            TextView tagView = obtainTagView(0, R.color.blue, R.drawable.rect_blue);
            tagView.setText(R.string.support_status_2);
        } break;
        }

        String[] tags;
        if (appData.serverInfo != null && appData.serverInfo.tags != null) {
            tags = appData.serverInfo.tags;
        }
        else {
            // Missing tags become an empty array, so the hiding pass below still runs and clears
            // tags from an earlier bind.
            tags = new String[0];
        }
        for (int i = 0; i < tags.length; ++i) {
            String tag = tags[i];
            TextView tagView = obtainTagView(i + 1, R.color.gray, R.drawable.rect_gray);
            tagView.setText(tag);
        }
        // Chips past the status chip and the current tags are hidden. For example, a row that last
        // held 4 server tags (5 children) and now holds 2 hides children 3 and 4.
        for (int i = tags.length + 1; i < tagsLayout.getChildCount(); ++i) {
            TextView tagView = (TextView)tagsLayout.getChildAt(i);
            if (tagView != null) {
                tagView.setVisibility(GONE);
            }
        }
    }

    /**
     * getChildAt returns null past the end, and then a new chip is created and appended. Because
     * addView appends, the new chip sits at the requested index only when every lower index
     * already exists. Every call resets visibility, size, colors and padding, because a reused
     * chip still carries the style from its last use.
     */
    private TextView obtainTagView(int index, int textColorId, int bgDrawableId) {
        TextView tagView = (TextView)tagsLayout.getChildAt(index);
        if (tagView == null) {
            tagView = new TextView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (index != 0) {
                // Only chips after the first get a 4dp gap on the left.
                lp.leftMargin = (int)AppUtils.dpToPx(getContext(), 4);
            }
            tagsLayout.addView(tagView, lp);
        }
        tagView.setVisibility(VISIBLE);
        // The plain float overload of setTextSize takes scaled pixels, so this is 12sp.
        tagView.setTextSize(12);
        tagView.setTextColor(getResources().getColor(textColorId));
        tagView.setBackgroundResource(bgDrawableId);
        int paddingHorizontal = (int)AppUtils.dpToPx(getContext(), 4);
        tagView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        return tagView;
    }

    /**
     * Called from outside the row. It flips the report panel between visible and gone.
     */
    public final void toggleReport() {
        if (reportLayout.getVisibility() == View.VISIBLE) {
            reportLayout.setVisibility(GONE);
        }
        else {
            reportLayout.setVisibility(VISIBLE);
        }
    }

    private void hideReport() {
        reportLayout.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // The not-a-game item opens a confirm dialog and hides the panel right away, while the
        // dialog stays on screen.
        if (v == reportNotGameView) {
            X8Dialog dialog = new X8Dialog(getContext());
            dialog.setTitle(R.string.dialog_title_not_game);
            dialog.setMessageRes(R.string.dialog_msg_not_game);
            // The listeners keep this view and the dialog; Confirm keeps the app bound when the
            // dialog opens.
            dialog.setLeftButton(R.string.dialog_button_cancel, new CancelClickListener(this, dialog));
            dialog.setRightButton(R.string.dialog_button_confirm, new ConfirmClickListener(this, dialog));
            dialog.show();
            hideReport();
        }
        else if (v == reportFeedbackView) {
            Intent intent = new Intent(getContext(), FeedbackActivity.class);
            // The installed PackageInfo travels as "app_info". If the package is not installed,
            // the exception is printed and the feedback screen still opens without that extra.
            try {
                intent.putExtra("app_info", getContext().getPackageManager().getPackageInfo(appData.packageName, 0));
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            getContext().startActivity(intent);
            hideReport();
        }
    }

    public final void release() {
        actionButton.release();
    }

}
