/*
 * Home screen that lists apps under a header holding a banner carousel and a HotAcc feed. onCreate
 * asks the server for the feed, and onStart shows a loader and registers for app-list updates,
 * which onStop unregisters. When online content is enabled, onStart also fetches the carousel and,
 * if configured, the open-test list. With online content off, it builds one local banner and sends
 * it through the same onResult path. Each callback updates only its own list or view.
 */
package com.elnenex.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnenex.R;
import com.elnenex.app.AppConfig;
import com.elnenex.model.ApkInfo;
import com.elnenex.model.CarouselListener;
import com.elnenex.model.HotAccListener;
import com.elnenex.model.TaskListCallback;
import com.elnenex.model.TaskListListener;
import com.elnenex.model.X8DataModel;
import com.elnenex.ui.view.AppItemView;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.SectionHeaderView;
import com.elnenex.widget.SimpleEmptyView;
import com.elnenex.widget.SimplePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, CarouselListener, HotAccListener, TaskListListener, TaskListCallback {
    private ViewPager viewPager;
    private SimplePageIndicator pageIndicator;
    private HotAccAreaView hotAccView;
    ListView listView;
    private SimpleEmptyView emptyView;
    private HomeInstalledAdapter installedAdapter;
    private HomeBannerAdapter bannerAdapter;
    /**
     * Apps from the latest app-list delivery, replaced on each non-null list.
     */
    List featuredList = new ArrayList();
    /**
     * Banner entries from the carousel or the local fallback, replaced on each non-null result.
     */
    List hotList = new ArrayList();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        emptyView = (SimpleEmptyView) view.findViewById(R.id.empty);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        View headerView = inflater.inflate(R.layout.home_header, listView, false);
        viewPager = (ViewPager) headerView.findViewById(R.id.pager);
        bannerAdapter = new HomeBannerAdapter(this);
        viewPager.setAdapter(bannerAdapter);
        pageIndicator = (SimplePageIndicator) headerView.findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        hotAccView = (HotAccAreaView) headerView.findViewById(R.id.hot_acc);
        listView.addHeaderView(headerView);
        installedAdapter = new HomeInstalledAdapter(this);
        listView.setAdapter(installedAdapter);
        return view;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested in onCreate rather than onStart, so the feed is not fetched again each time
        // the screen restarts.
        X8DataModel.getInstance(getActivity()).getServerApi().fetchHotAcc(this);
    }

    @Override public void onStart() {
        super.onStart();
        // The loader shows on every start until onListLoaded hides it or replaces it with a
        // message.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showLoading();
        // This registration is paired with unregisterAppListener in onStop, so updates arrive only
        // while the fragment is started.
        X8DataModel.getInstance(getActivity()).registerAppListener(this);
        if (AppConfig.getInstance().onlineContentEnabled) {
            X8DataModel.getInstance(getActivity()).getServerApi().fetchCarousel(this);
            if (AppConfig.getInstance().openTestEnabled) {
                X8DataModel.getInstance(getContext()).fetchServerList(0, this);
            }
        } else {
            // Offline: show a single local video banner
            pageIndicator.setVisibility(View.INVISIBLE);
            List bannerList = new ArrayList();
            ApkInfo adInfo = new ApkInfo();
            adInfo.id = 0;
            adInfo.linkUrl = "x8zs://video?";
            adInfo.imageUrl = AppUtils.getIconUri(getContext()).toString();
            adInfo.title = "";
            bannerList.add(adInfo);
            // Going through onResult keeps the offline banner on the same update path as server
            // data.
            onResult(bannerList);
        }
    }

    @Override public void onStop() {
        super.onStop();
        X8DataModel.getInstance(getActivity()).unregisterAppListener(this);
    }

    @Override public final void onListLoaded(int errorCode, List appList) {
        // A null list keeps the previous items, and the empty state is decided from what is held
        // afterward, so a failed refresh over existing items still hides the empty view.
        if (appList != null) {
            featuredList.clear();
            featuredList.addAll(appList);
            installedAdapter.notifyDataSetChanged();
        }
        if (featuredList.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            // Error code 11 shows a message with a button wired to onClick, which opens the app
            // settings; any other empty case shows a plain message without a button.
            if (errorCode == 11) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showMessage(R.string.empty_msg_home_permission, true, R.string.empty_btn_home_permission, this);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showMessage(R.string.empty_msg_home_none, false, 0, null);
            }
        }
    }

    @Override public final void onResult(List results) {
        if (results != null) {
            hotList.clear();
            hotList.addAll(results);
            bannerAdapter.notifyDataSetChanged();
            pageIndicator.requestLayout();
        }
    }

    @Override public final void onTasksLoaded(int code, int offset, int total, List tasks) {
        // Uses the first SectionHeaderView among the list's current children; if none is on
        // screen, the result is dropped.
        SectionHeaderView sectionHeader = null;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof SectionHeaderView) {
                sectionHeader = (SectionHeaderView) child;
                break;
            }
        }
        if (sectionHeader != null) {
            // A successful non-empty list sets the tip text with a click listener, and its
            // highlight follows total > 0; otherwise the tip is cleared.
            if (code == 0 && !AppUtils.isListEmpty(tasks)) {
                sectionHeader.setTips("今日开测", total > 0, new HomeOpenClickListener(this));
            } else {
                sectionHeader.setTips("", false, null);
            }
        }
    }

    @Override public final void onResult(int errorCode, List results) {
        // The feed area shows only for a successful, non-empty result.
        if (errorCode == 0 && !AppUtils.isListEmpty(results)) {
            hotAccView.setVisibility(View.VISIBLE);
            hotAccView.setItems(results);
        } else {
            hotAccView.setVisibility(View.GONE);
        }
    }

    @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only app rows react, and a tap toggles the row's report. Example: with one header and 5
        // adapter rows, position 5 is the last row, so a scroll to it is posted to run after this
        // click is handled.
        if (view instanceof AppItemView) {
            ((AppItemView) view).toggleReport();
            if (position == installedAdapter.getCount()) {
                listView.post(new ScrollToPositionTask(this, position));
            }
        }
    }

    @Override public void onClick(View v) {
        AppUtils.openAppSettings(getActivity());
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Only rows currently attached as children are visited and released.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof AppItemView) {
                ((AppItemView) child).release();
            }
        }
    }
}
