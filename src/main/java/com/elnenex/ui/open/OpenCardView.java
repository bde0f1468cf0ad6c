/*
 * Renders one app row: an optional date header, icon, name, size, status and server tags,
 * categories, provider name, opening time, hot count and a screenshot strip. OpenListAdapter
 * reuses instances and calls bind for each position, so bind resets everything it shows, including
 * hiding surplus tag views and clearing the strip. The strip fills asynchronously: bind starts a
 * Glide bitmap load of the first URL, and CoverImageTarget installs the strip's adapter when the
 * bitmap arrives. Tapping the card or any screenshot opens AppDetailActivity for the bound app.
 */
package com.elnenex.ui.open;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elnenex.R;
import com.elnenex.glide.module.ApkIconModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.TimestampedList;
import com.elnenex.ui.AppDetailActivity;
import com.elnenex.ui.view.AppStateButton;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.SectionHeaderView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OpenCardView extends LinearLayout implements View.OnClickListener {
  private View grayLine;
  private SectionHeaderView sectionHeader;
  private ImageView icon;
  private TextView nameText;
  private TextView descText;
  private LinearLayout tagsLayout;
  private AppStateButton actionButton;
  private TextView categoryText;
  private TextView cpNameText;
  /**
   * Package-visible so that CoverImageTarget and ImageListAdapter can set its adapter and layout
   * params.
   */
  RecyclerView imagesList;
  private TextView timeText;
  private TextView hotText;
  private final int position = 0;

  private TimestampedList group;
  /**
   * Stays null until bind runs, which onClick and getApp depend on.
   */
  AppDataModel app;

  public OpenCardView(Context context) {
    super(context);
    initViews();
  }

  public OpenCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public OpenCardView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /**
   * Every constructor calls this, so the inflated children exist before bind is used.
   */
  private void initViews() {
    setOrientation(VERTICAL);
    LayoutInflater.from(getContext()).inflate(R.layout.open_card_view, this, true);
    setOnClickListener(this);
    grayLine = findViewById(R.id.gray_line);
    sectionHeader = (SectionHeaderView) findViewById(R.id.section_header);
    icon = (ImageView) findViewById(R.id.icon);
    nameText = (TextView) findViewById(R.id.name);
    descText = (TextView) findViewById(R.id.desc);
    tagsLayout = (LinearLayout) findViewById(R.id.tags);
    actionButton = (AppStateButton) findViewById(R.id.btn);
    categoryText = (TextView) findViewById(R.id.category);
    cpNameText = (TextView) findViewById(R.id.cp_name);
    imagesList = (RecyclerView) findViewById(R.id.imgs);
    imagesList.addItemDecoration(
        new SpacingDecoration(this, (int) AppUtils.dpToPx(getContext(), 0)));
    imagesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    timeText = (TextView) findViewById(R.id.time_text);
    hotText = (TextView) findViewById(R.id.hot_text);
    // These are AbsListView params because the card is a ListView row.
    setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public final AppDataModel getApp() { return app; }

  public final void bind(boolean showHeader, boolean showGrayLine, TimestampedList group,
      AppDataModel data) {
    this.group = group;
    app = data;
    if (showHeader) {
      sectionHeader.setVisibility(View.VISIBLE);
      sectionHeader.setTitleText(getOpenDateText());
    } else {
      sectionHeader.setVisibility(View.GONE);
    }

    if (showGrayLine) {
      grayLine.setVisibility(View.VISIBLE);
    } else {
      grayLine.setVisibility(View.GONE);
    }

    // A non-empty server icon URL is used first; otherwise an ApkIconModel built from packageName
    // is loaded through its own Glide model.
    if (!TextUtils.isEmpty(data.iconUrl)) {
      Glide.with(getContext()).load(Uri.parse(data.iconUrl)).into(icon);
    } else {
      Glide.with(getContext()).from(ApkIconModel.class).load(new ApkIconModel(data.packageName)).into(icon);
    }
    nameText.setText(data.serverInfo.appName);
    descText.setText("" + AppUtils.formatSize(data.size));

    bindStatus(data);
    actionButton.setEnabled(!data.serverInfo.downloadDisabled);
    actionButton.setAppData(data);

    categoryText.setText(buildTagsText(data));
    cpNameText.setText(data.serverInfo.cpName);

    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    // openTime is in seconds; 1000L converts it to milliseconds in long arithmetic, and the hour
    // and minute are formatted in the device's default time zone.
    timeText.setText(sdf.format(new Date(data.serverInfo.openTime * 1000L)) + " " + data.serverInfo.timeSuffix);

    hotText.setText(Integer.toString(data.serverInfo.hotCount));

    // Drops the previous binding's screenshots, so a reused card does not keep showing them while
    // the new cover image loads.
    imagesList.removeAllViews();
    imagesList.setAdapter(null);
    // imageUrls must not be null. An empty array, or an empty first URL, leaves the strip with no
    // adapter.
    String imageUrl = data.serverInfo.imageUrls.length > 0 ? data.serverInfo.imageUrls[0] : null;
    if (!TextUtils.isEmpty(imageUrl)) {
      // the first image decides whether the screenshots are shown as portrait or landscape
      Glide.with(getContext()).load(imageUrl)
          .asBitmap()
          .into(new CoverImageTarget(this));
    }
  }

  /**
   * Needs group to have been set by bind. It counts whole UTC days since the epoch for the group's
   * timestamp, adds one, and subtracts the current UTC day count; a difference of 0, 1 or 2 picks
   * a fixed label, and any other difference shows the month and day. For example, timestamp 86400
   * gives 2 days, and if today's count is 1 the difference is 1.
   */
  public final String getOpenDateText() {
    SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
    Date date = new Date(group.timestamp * 1000L);
    long days = group.timestamp * 1000L / (24 * 60 * 60 * 1000) + 1;
    long today = System.currentTimeMillis() / (24 * 60 * 60 * 1000);
    if (days - today == 0) {
      return "今天 开测";
    } else if (days - today == 1) {
      return "明天  开测";
    } else if (days - today == 2) {
      return "后天 开测";
    } else {
      return sdf.format(date) + " 开测";
    }
  }

  /**
   * Puts a trailing space after each non-empty category, so {"A", "", "B"} becomes "A B "; a null
   * serverInfo or null categories gives an empty string.
   */
  private static String buildTagsText(AppDataModel app) {
    StringBuilder tags = new StringBuilder();
    if (app.serverInfo != null && app.serverInfo.categories != null) {
      for (String s : app.serverInfo.categories) {
        if (!TextUtils.isEmpty(s)) {
          tags.append(s).append(" ");
        }
      }
    }
    return tags.toString();
  }

  /**
   * Slot 0 of tagsLayout holds the support-status tag for filterStatus -2 to 1, hidden for any
   * other status. Slots 1..n hold info.tags.
   */
  private void bindStatus(AppDataModel data) {
    String[] tags;

    switch (data.filterStatus) {
      case -2:
      case -1: {
        TextView tv = getTagView(0, R.color.red, R.drawable.rect_red);
        tv.setText(R.string.support_status_0);
        break;
      }
      case 0: {
        TextView tv = getTagView(0, R.color.gray, R.drawable.rect_blue);
        tv.setText(R.string.support_status_1);
        break;
      }
      case 1: {
        TextView tv = getTagView(0, R.color.blue, R.drawable.rect_blue);
        tv.setText(R.string.support_status_2);
        break;
      }
      default:
        // Slot 0 is still created if it is missing, so server tags begin at index 1.
        getTagView(0, R.color.gray, R.drawable.rect_gray).setVisibility(View.GONE);
        break;
    }

    if (data.serverInfo != null && data.serverInfo.tags != null) {
      tags = data.serverInfo.tags;
    } else {
      tags = new String[0];
    }
    // Tag i goes into child i + 1. Two tags, for example, fill children 1 and 2, and the loop
    // below hides child 3 onward.
    for (int i = 0; i < tags.length; i++) {
      String tag = tags[i];
      TextView tv = getTagView(i + 1, R.color.gray, R.drawable.rect_gray);
      tv.setText(tag);
    }
    for (int i = tags.length + 1; i < tagsLayout.getChildCount(); i++) {
      TextView tv = (TextView) tagsLayout.getChildAt(i);
      if (tv != null) {
        tv.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Reuses the child at index i or appends a new one. An appended view only lands at index i when
   * children 0 to i-1 already exist, which bindStatus ensures by filling slots in order. Each call
   * restyles the view and makes it visible again.
   */
  private TextView getTagView(int i, int textColorRes, int backgroundRes) {
    TextView tv = (TextView) tagsLayout.getChildAt(i);
    if (tv == null) {
      tv = new TextView(getContext());
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // Only tags after the first get a 4 dp left margin, which separates them from the tag
      // before.
      if (i != 0) {
        lp.leftMargin = (int) AppUtils.dpToPx(getContext(), 4);
      }
      tagsLayout.addView(tv, lp);
    }
    tv.setVisibility(View.VISIBLE);
    tv.setTextSize(12);
    tv.setTextColor(getResources().getColor(textColorRes));
    tv.setBackgroundResource(backgroundRes);
    int padding = (int) AppUtils.dpToPx(getContext(), 4);
    tv.setPadding(padding, 0, padding, 0);
    return tv;
  }

  @Override public void onClick(View v) {
    Intent intent = new Intent(getContext(), AppDetailActivity.class);
    intent.putExtra("app_id", app.serverInfo.appId);
    intent.putExtra("app_name", app.serverInfo.appName);
    // Joins the hosting context's class name with this class name, for example
    // OpenActivityOpenCardView when the card is hosted by OpenActivity.
    intent.putExtra("from_source", getContext().getClass().getSimpleName() + OpenCardView.class.getSimpleName());
    getContext().startActivity(intent);
  }

  /**
   * OpenActivity.onDestroy calls this for attached cards to release the action button.
   */
  public final void recycle() {
    actionButton.release();
  }
}
