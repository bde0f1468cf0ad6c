/*
 * Shows a paged list of recommended apps below a header that holds a banner carousel and an
 * open-test area. onStart loads page one with a full-screen loading state, fetches the carousel,
 * and, when the config enables open tests, fetches the server list. Pages load one at a time: page
 * holds the in-flight page number, loadedPage the last page received, and lastPage stops further
 * requests. When the last loaded app scrolls into view, the next page is requested with a footer
 * message, and onLoaded appends the results or shows an error.
 */
package com.elnenex.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenex.R;
import com.elnenex.app.AppConfig;
import com.elnenex.model.CarouselListener;
import com.elnenex.model.ListLoadListener;
import com.elnenex.model.TaskListCallback;
import com.elnenex.model.TimestampedList;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.ui.AppDetailActivity;
import com.elnenex.ui.open.OpenCardView;
import com.elnenex.ui.view.AppItemView;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.SimpleEmptyView;
import com.elnenex.widget.SimplePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CarouselListener, ListLoadListener, TaskListCallback {
    private ViewPager viewPager;
    private SimplePageIndicator pageIndicator;
    private OpenTestAreaView testAreaView;
    private ListView listView;
    private SimpleEmptyView emptyView;
    private RelativeLayout footerView;
    private TextView footerMessage;
    /**
     * Page currently being requested, or 0 when no request is in flight; loadPage refuses to start
     * while this is non-zero.
     */
    private int page;
    /**
     * Highest page received successfully. Each request asks for loadedPage + 1, so the first
     * request is for page 1.
     */
    private int loadedPage;
    /**
     * Taken from the server's answer; once it is true, loadPage does nothing.
     */
    private boolean lastPage;
    /**
     * Makes sure the last-page toast shows once per approach to the end; onScroll clears it after
     * the user scrolls back away.
     */
    private boolean reachedEndNotified;
    private DiscoveryRecommendAdapter recommendAdapter;
    private DiscoveryBannerAdapter bannerAdapter;
    /**
     * Apps from all loaded pages in order; onItemClick and onScrollStateChanged index into this
     * list.
     */
    List apps = new ArrayList();
    /**
     * Carousel entries, replaced on each non-null result.
     */
    List topAccounts = new ArrayList();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery, container, false);
        emptyView = (SimpleEmptyView) view.findViewById(R.id.empty);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        View headerView = inflater.inflate(R.layout.discovery_header, listView, false);
        viewPager = (ViewPager) headerView.findViewById(R.id.pager);
        bannerAdapter = new DiscoveryBannerAdapter(this);
        viewPager.setAdapter(bannerAdapter);
        pageIndicator = (SimplePageIndicator) headerView.findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        testAreaView = (OpenTestAreaView) headerView.findViewById(R.id.open_test);
        listView.addHeaderView(headerView);
        footerView = (RelativeLayout) inflater.inflate(R.layout.simple_list_footer, listView, false);
        footerMessage = (TextView) footerView.findViewById(R.id.msg);
        listView.addFooterView(footerView);
        // The footer starts hidden and appears only for load-more progress or for an error on a
        // later page.
        hideFooter();
        recommendAdapter = new DiscoveryRecommendAdapter(this);
        listView.setAdapter(recommendAdapter);
        return view;
    }

    @Override public void onStart() {
        super.onStart();
        loadPage(true);
        X8DataModel.getInstance(getActivity()).getServerApi().fetchCarousel(this);
        if (AppConfig.getInstance().openTestEnabled) {
            X8DataModel.getInstance(getContext()).fetchServerList(0, this);
        }
    }

    private void loadPage(boolean showLoading) {
        // An in-flight request or a known last page means there is nothing to do. Example: after
        // page 2 loads, page is 0 and loadedPage is 2, so the next call asks for page 3.
        if (page != 0) return;
        if (lastPage) return;
        if (showLoading) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading();
        } else {
            showFooterMessage(getString(R.string.loading_app));
        }
        page = this.loadedPage + 1;
        X8DataModel.getInstance(getActivity()).searchApps(page, "", this);
    }

    private void showFooterMessage(String message) {
        footerView.setVisibility(View.VISIBLE);
        footerMessage.setText(message);
    }

    private void hideFooter() {
        footerView.setVisibility(View.GONE);
    }

    @Override public final void onLoaded(int code, int pageIndex, boolean lastPage, List list) {
        // Clearing page first re-enables loadPage after both success and failure, so the retry
        // button and scrolling can ask again.
        page = 0;
        emptyView.setVisibility(View.INVISIBLE);
        hideFooter();
        // On success the page is appended. On failure nothing is added and loadedPage stays the
        // same, so a retry asks for the same page again.
        if (code == 0) {
            this.lastPage = lastPage;
            this.loadedPage = pageIndex;
            apps.addAll(list);
            recommendAdapter.notifyDataSetChanged();
        } else {
            // A failed first page leaves nothing to show, so the full-screen message offers a
            // retry button wired to onClick. A later failure keeps the list and shows the error
            // code in the footer.
            if (pageIndex == 1) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showMessage(R.string.empty_msg_discovery, true, R.string.empty_btn_discovery, this);
            } else {
                showFooterMessage(getString(R.string.loading_app_failed_msg, code));
            }
        }
    }

    @Override public final void onResult(List list) {
        // A null result keeps the old entries. requestLayout asks the indicator to lay itself out
        // again once the pages have changed.
        if (list != null) {
            topAccounts.clear();
            topAccounts.addAll(list);
            bannerAdapter.notifyDataSetChanged();
            pageIndicator.requestLayout();
        }
    }

    @Override public final void onTasksLoaded(int code, int first, int total, List list) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            // Not attached yet: retry on the main thread
            new Handler(Looper.getMainLooper()).post(new DiscoveryRunnable(this, code, first, total, list));
        } else if (code == 0 && !AppUtils.isListEmpty(list)) {
            testAreaView.setVisibility(View.VISIBLE);
            activity.setRedDotVisible(total > 0);
            testAreaView.bindData((TimestampedList) list.get(0), total);
        } else {
            testAreaView.setVisibility(View.GONE);
            activity.setRedDotVisible(false);
        }
    }

    @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
        // headerCount is the header views plus one. Example: with one header view, position 2 maps
        // to apps index 0, and position 1 gives -1 and is ignored.
        int headerCount = listView.getHeaderViewsCount() + 1;
        int i = position - headerCount;
        if (i >= 0) {
            Intent intent = new Intent(getContext(), AppDetailActivity.class);
            intent.putExtra("app_id", ((AppDataModel) apps.get(i)).serverInfo.appId);
            intent.putExtra("app_name", ((AppDataModel) apps.get(i)).serverInfo.appName);
            intent.putExtra("from_source", DiscoveryFragment.class.getSimpleName());
            startActivity(intent);
        }
    }

    @Override public void onClick(View v) {
        // Retry from the empty view's button; it goes through loadPage's guards like any other
        // request.
        loadPage(true);
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Clears the end notice once the visible range is more than one screenful of rows from the
        // end. Example: with 50 rows, 10 visible and the first at 20, 30 < 40, so the toast can
        // show again.
        if (firstVisibleItem + visibleItemCount < totalItemCount - visibleItemCount) {
            reachedEndNotified = false;
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the last child on screen matters; with no children or no apps loaded, nothing
        // happens.
        int lastChildIndex = listView.getChildCount() - 1;
        if (lastChildIndex >= 0) {
            int lastAppIndex = apps.size() - 1;
            if (lastAppIndex >= 0) {
                View lastChild = listView.getChildAt(lastChildIndex);
                AppItemView appItemView;
                // A footer or any other non-app row gives null here and passes the check below, so
                // reaching the footer also counts as reaching the end.
                if (lastChild instanceof AppItemView) {
                    appItemView = (AppItemView) lastChild;
                } else {
                    appItemView = null;
                }
                // Only load more once the last loaded app is on screen
                if (appItemView != null && appItemView.getAppData() != apps.get(lastAppIndex)) {
                    return;
                }
                // At the end, the toast is shown once and the footer is hidden. Otherwise the next
                // page loads with a footer message instead of the full-screen loader.
                if (lastPage) {
                    if (!reachedEndNotified) {
                        reachedEndNotified = true;
                        Toast.makeText(getContext(), R.string.last_page_reached, Toast.LENGTH_SHORT).show();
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
        // Only rows and cards currently attached as children are visited and released.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof AppItemView) {
                ((AppItemView) child).release();
            }
        }
        for (int i = 0; i < testAreaView.getChildCount(); i++) {
            View child = testAreaView.getChildAt(i);
            if (child instanceof OpenCardView) {
                ((OpenCardView) child).recycle();
            }
        }
    }
}
