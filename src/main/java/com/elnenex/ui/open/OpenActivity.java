/*
 * Shows a paged list of apps grouped by opening date, with one OpenCardView per row. loadPage
 * requests a page from X8DataModel, and onTasksLoaded receives it, flattening each TimestampedList
 * into (list, app) pairs appended to items, which OpenListAdapter reads. The loading and lastPage
 * flags stop overlapping or extra requests, and page holds the next index returned by the previous
 * response. While scrolling, the toolbar title follows the top card's date; when the last loaded
 * card is visible, the screen either fetches more or reports that the end was reached.
 */
package com.elnenex.ui.open;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenex.R;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.TaskListCallback;
import com.elnenex.model.TimestampedList;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.SimpleEmptyView;

import java.util.ArrayList;
import java.util.List;

public class OpenActivity extends AppCompatActivity
    implements View.OnClickListener, AbsListView.OnScrollListener, TaskListCallback {
  private Toolbar toolbar;
  private ListView listView;
  private OpenListAdapter adapter;
  private int page;
  private boolean loading;
  private boolean lastPage;
  private RelativeLayout footerView;
  private TextView footerText;
  private boolean lastPageToastShown;
  private SimpleEmptyView emptyView;

  /**
   * OpenListAdapter reads this list directly; this class only ever appends to it.
   */
  List items = new ArrayList<Pair<TimestampedList, AppDataModel>>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_open);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    setTitle(getString(R.string.open_title));

    emptyView = (SimpleEmptyView) findViewById(R.id.empty);
    listView = (ListView) findViewById(R.id.list);
    listView.setOnScrollListener(this);
    footerView = (RelativeLayout) LayoutInflater.from(this)
        .inflate(R.layout.simple_list_footer, listView, false);
    footerText = (TextView) footerView.findViewById(R.id.msg);
    // addFooterView is called before setAdapter, which older ListView versions require; the footer
    // then stays hidden until a later page loads or fails.
    listView.addFooterView(footerView);
    hideFooter();
    adapter = new OpenListAdapter(this);
    listView.setAdapter(adapter);

    // The first page uses the full-screen loading view instead of the footer.
    loadPage(true);
  }

  @Override public void setTitle(CharSequence title) {
    getSupportActionBar().setTitle(title);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home: {
        finish();
        result = true;
        break;
      }
      default: {
        result = super.onOptionsItemSelected(item);
      }
    }
    return result;
  }

  private void loadPage(boolean showEmptyView) {
    // Returns without a request while one is in progress or after the last page has arrived.
    if (loading) return;
    if (lastPage) return;
    if (showEmptyView) {
      emptyView.setVisibility(View.VISIBLE);
      emptyView.showLoading();
    } else {
      showFooter(getString(R.string.loading_app));
    }
    // loading is set before the asynchronous fetch so that scroll events arriving before the reply
    // cannot start a second request for the same page.
    loading = true;
    X8DataModel.getInstance(this).fetchServerList(page, this);
  }

  private void showFooter(String msg) {
    footerView.setVisibility(View.VISIBLE);
    footerText.setText(msg);
  }

  private void hideFooter() {
    footerView.setVisibility(View.GONE);
  }

  @Override public final void onTasksLoaded(int error_code, int nextPageIndex, int total_count,
      List lists) {
    // Clears the flag and both indicators first, so that success and error alike leave the screen
    // ready for another request.
    loading = false;
    emptyView.setVisibility(View.INVISIBLE);
    hideFooter();
    if (error_code == 0) {
      page = nextPageIndex;
      // A next index of 0 or an empty result marks the end; after that, every call to loadPage
      // returns at once.
      lastPage = nextPageIndex == 0 || AppUtils.isListEmpty(lists);
      // Each app becomes one row that keeps its group, so the adapter can compare timestamps with
      // the neighboring rows.
      for (TimestampedList list : (List<TimestampedList>) lists) {
        for (AppDataModel app : (List<AppDataModel>) list.items) {
          items.add(new Pair<TimestampedList, AppDataModel>(list, app));
        }
      }
      adapter.notifyDataSetChanged();
    } else {
      // When rows are already shown, the error appears in the footer with its code. With no rows,
      // the empty view offers a button whose click reaches onClick and retries with the
      // full-screen loader.
      if (items.size() > 0) {
        showFooter(getString(R.string.loading_app_failed_msg, error_code));
      } else {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showMessage(R.string.empty_msg_discovery, true, R.string.empty_btn_discovery,
            this);
      }
    }
  }

  @Override public void onClick(View v) {
    loadPage(true);
  }

  @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Child 0 is the topmost attached row. The title follows that card's date, and the footer,
    // which is not a card, leaves the title unchanged.
    View firstView = listView.getChildAt(0);
    if (firstView != null && firstView instanceof OpenCardView) {
      setTitle(((OpenCardView) firstView).getOpenDateText());
    }
    // This re-arms the end-of-list toast once the visible window ends more than a screen before
    // the end. For example, 50 rows with 5 visible gives 45, so a window covering rows 30 to 35
    // re-arms it.
    int lastPageIndex = totalItemCount - visibleItemCount;
    if (firstVisibleItem + visibleItemCount < lastPageIndex) {
      lastPageToastShown = false;
    }
  }

  @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    int lastVisiblePosition = listView.getChildCount() - 1;
    if (lastVisiblePosition < 0) return;
    int lastItemIndex = items.size() - 1;
    if (lastItemIndex >= 0) {
      View last = listView.getChildAt(lastVisiblePosition);
      OpenCardView cardView = null;
      if (last instanceof OpenCardView) {
        cardView = (OpenCardView) last;
      }
      // Acts when the last attached child is not a card (the footer) or is the card bound to the
      // last loaded app, compared by reference.
      if (cardView == null || cardView.getApp() == ((Pair) items.get(lastItemIndex)).second) {
        if (lastPage) {
          // The toast shows once per approach to the end; onScroll re-arms it.
          if (!lastPageToastShown)  {
            lastPageToastShown = true;
            Toast.makeText(this, R.string.last_page_reached, Toast.LENGTH_SHORT).show();
          }
          hideFooter();
        } else {
          loadPage(false);
        }
      }
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Only cards attached to the list at this moment have their action button released.
    int count = listView.getChildCount();
    for (int i = 0; i < count; i++) {
      View v = listView.getChildAt(i);
      if (v instanceof OpenCardView) {
        ((OpenCardView) v).recycle();
      }
    }
  }
}
