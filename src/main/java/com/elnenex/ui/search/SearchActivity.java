/*
 * Search screen that starts by showing hot words, runs a paged app search for the query in the
 * box, and loads more pages as the user scrolls to the end of the result list. The search box
 * calls back into onSearch and onClear. onSearch resets paging and requests page 1. Each reply
 * arrives in onLoaded, which replaces the list and shows results, shows a no-result header with
 * hot words, appends a further page, or puts an error in the footer. requestPage acts as an
 * in-flight marker shared by loadPage, onLoaded and the scroll handler.
 */
package com.elnenex.ui.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenex.R;
import com.elnenex.app.Analytics;
import com.elnenex.model.KeywordListener;
import com.elnenex.model.ListLoadListener;
import com.elnenex.model.ServerApi.SearchKeywordItem;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.ui.AppDetailActivity;
import com.elnenex.ui.view.AppItemView;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.FlowLayout;
import com.elnenex.widget.SectionHeaderView;
import com.elnenex.widget.SimpleEmptyView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        KeywordListener,
        ListLoadListener,
        SearchListener {

    /**
     * Screen modes held in state; onBackPressed returns to hot words from any mode other than
     * STATE_NORMAL.
     */
    private static final int STATE_NORMAL = 0; // show hotwords
    private static final int STATE_NO_RESULT = 1;
    private static final int STATE_SHOW_RESULT = 2;
    private static final int STATE_SEARCHING = 3;

    /**
     * Package-visible so KeywordClickListener and ShowKeyboardTask can reach the box.
     */
    SimpleSearchBox searchBox;
    private Toolbar toolbar;

    private SectionHeaderView sectionHeader;
    private FlowLayout keywordsLayout; // such as hot words/recommendation
    private TextView noResultSuggestion;
    private ListView listView;
    private SimpleEmptyView emptyView;
    private RelativeLayout footerView;
    private TextView footerText;
    private AppListAdapter adapter;

    private int state;
    /**
     * Page number of the request in flight, or 0 when none is pending; loadPage starts a request
     * only while it is 0.
     */
    private int requestPage;
    /**
     * Highest page loaded so far; the next request asks for lastPage + 1.
     */
    private int lastPage;
    /**
     * Set from the last successful reply; once true, reaching the end of the list shows a toast
     * instead of loading.
     */
    private boolean endOfList;
    /**
     * Limits the last-page toast to one showing until the user scrolls away from the end again.
     */
    private boolean lastPageToastShown;
    /**
     * Raw list of AppDataModel, read directly by AppListAdapter.
     */
    List apps = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        searchBox = (SimpleSearchBox) findViewById(R.id.search_box);
        searchBox.setListener(this);
        sectionHeader = (SectionHeaderView) findViewById(R.id.section_header);
        noResultSuggestion = (TextView) findViewById(R.id.no_result_suggestion);
        keywordsLayout = (FlowLayout) findViewById(R.id.keywords);
        emptyView = (SimpleEmptyView) findViewById(R.id.empty);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // The footer is inflated with the list as parent for its layout params but not attached,
        // then added as a footer before the adapter is set and hidden until a page load needs it.
        footerView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.simple_list_footer, listView, false);
        footerText = (TextView) footerView.findViewById(R.id.msg);
        listView.addFooterView(footerView);
        hideFooter();
        adapter = new AppListAdapter(this);
        listView.setAdapter(adapter);
        // The screen starts in hot-word mode; the keyword chips are filled later, when
        // fetchSearchKeywords calls back into onResult.
        resetToHotwords();
        X8DataModel.getInstance(this).getServerApi().fetchSearchKeywords(this);
        // check if query keyword from intent
        String keyword = getIntent().getStringExtra("keyword");
        // A keyword extra starts a search at once through setQuery; otherwise ShowKeyboardTask
        // runs 100 ms later on the UI thread through the decor view.
        if (!TextUtils.isEmpty(keyword)) {
            searchBox.setQuery(keyword, true);
        } else {
            getWindow().getDecorView().postDelayed(new ShowKeyboardTask(this), 100);
        }
    }

    /**
     * Returns to the first hot-word screen: the header is titled for hot words, the chips are
     * visible, and the list and loading view are hidden. The query is cleared but apps and the
     * paging fields are kept, because the next onSearch resets them.
     */
    private void resetToHotwords() {
        state = STATE_NORMAL;
        // Passing false only empties the box and triggers no search.
        searchBox.setQuery("", false);
        sectionHeader.setVisibility(View.VISIBLE);
        sectionHeader.setTitleRes(R.string.search_section_hotword);
        noResultSuggestion.setVisibility(View.GONE);
        keywordsLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow hides the keyboard before the screen finishes.
                AppUtils.hideKeyboard(this, searchBox.getInputView());
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public final void onResult(List keywords) {
        // Keyword callback; a null or empty list leaves the chips as they are.
        if (keywords == null || keywords.size() == 0) {
            return;
        }
        List items = new ArrayList();
        String newTag = getResources().getString(R.string.hotword_new_tag);
        String hotTag = getResources().getString(R.string.hotword_hot_tag);
        for (SearchKeywordItem keyword: (List<SearchKeywordItem>) keywords) {
            SpannableStringBuilder sb = new SpannableStringBuilder(keyword.keyword);
            // A hintType of 1 appends the hot tag in red, 2 appends the new tag in green, and any
            // other value leaves the bare keyword. The span starts at the keyword's length, so it
            // covers the space and the tag: for keyword "maps" and tag "HOT", the text "maps HOT"
            // is colored from index 4 to 8.
            if (keyword.hintType == 1) {
                ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
                sb.append(" ").append(hotTag);
                sb.setSpan(span, keyword.keyword.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (keyword.hintType == 2) {
                ForegroundColorSpan span = new ForegroundColorSpan(Color.GREEN);
                sb.append(" ").append(newTag);
                sb.setSpan(span, keyword.keyword.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            items.add(sb);
        }
        // The chips are built in the same order as keywords, so a chip's index picks the matching
        // item in KeywordClickListener.
        if (items.size() > 0) {
            keywordsLayout.setKeywords(items, -1, new KeywordClickListener(this, keywords));
        }
    }

    @Override
    public final boolean onClear() {
        resetToHotwords();
        AppUtils.showKeyboard(this, searchBox.getInputView());
        // SimpleSearchBox ignores the returned value.
        return false;
    }

    @Override
    public final boolean onSearch(String keyword) {
        AppUtils.hideKeyboard(this, searchBox.getInputView());
        // An empty query does nothing beyond hiding the keyboard.
        if (!TextUtils.isEmpty(keyword)) {
            // Zeroing requestPage and lastPage and clearing endOfList lets loadPage ask for page
            // 1; the loading view stays up until onLoaded runs.
            requestPage = 0;
            lastPage = 0;
            endOfList = false;
            lastPageToastShown = false;
            state = STATE_SEARCHING;
            sectionHeader.setVisibility(View.GONE);
            noResultSuggestion.setVisibility(View.GONE);
            keywordsLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Passing true shows the full-screen loading view instead of the footer.
            loadPage(true);
            // Records the box's text, which is the keyword just submitted.
            Analytics.getInstance().trackEventWithParam(Analytics.searchEvent, "keyword", searchBox.getQuery());
        }
        return false;
    }

    private void loadPage(boolean reload) {
        // requestPage is nonzero while a request is pending, so repeated scroll events cannot
        // start a second one, and nothing more loads once the last page is reached.
        if (requestPage == 0 && !endOfList) {
            if (reload) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showLoading();
            } else {
                showFooterMessage(getString(R.string.loading_app));
            }
            // After page 2 has loaded, lastPage is 2, so this asks for page 3, and requestPage
            // stays at 3 until onLoaded resets it.
            requestPage = lastPage + 1; // prevent send repeated request
            X8DataModel.getInstance(this).searchApps(requestPage, searchBox.getQuery(), this);
        }
    }

    private void showFooterMessage(String msg) {
        footerView.setVisibility(View.VISIBLE);
        footerText.setText(msg);
    }

    private void hideFooter() {
        footerView.setVisibility(View.GONE);
    }

    @Override
    public final void onLoaded(int errorCode, int page, boolean endOfList, List items) {
        // The in-flight marker is cleared first so any reply, success or failure, allows the next
        // request.
        requestPage = 0;
        emptyView.setVisibility(View.INVISIBLE);
        hideFooter();
        // A reply counts as success only with errorCode 0 and at least one item. endOfList and
        // lastPage change only then, so a failed page is asked for again on the next scroll to the
        // end.
        if (errorCode == 0 && items != null && items.size() != 0) {
            this.endOfList = endOfList;
            lastPage = page;
            // Page 1 replaces the list and switches to the results view; later pages append.
            if (page == 1) {
                apps.clear();
                apps.addAll(items);
                state = STATE_SHOW_RESULT;
                sectionHeader.setVisibility(View.VISIBLE);
                String text = getString(R.string.search_section_result, searchBox.getQuery());
                SpannableStringBuilder sb = new SpannableStringBuilder(text);
                // The query inside the formatted title is colored blue by finding its first
                // occurrence in the text.
                int start = text.indexOf(searchBox.getQuery());
                int end = start + searchBox.getQuery().length();
                int blue = ContextCompat.getColor(this, R.color.blue);
                sb.setSpan(new ForegroundColorSpan(blue), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sectionHeader.setTitleText(sb);
                noResultSuggestion.setVisibility(View.GONE);
                keywordsLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                apps.addAll(items);
            }
            adapter.notifyDataSetChanged();
        } else {
            // A failed or empty page 1 means no result: the header reports it and the hot-word
            // chips are shown as suggestions. On later pages the footer shows the error code
            // instead.
            if (page == 1) {
                state = STATE_NO_RESULT;
                sectionHeader.setVisibility(View.VISIBLE);
                String text = getString(R.string.search_section_no_result, searchBox.getQuery());
                SpannableStringBuilder sb = new SpannableStringBuilder(text);
                int start = text.indexOf(searchBox.getQuery());
                int end = start + searchBox.getQuery().length();
                int blue = ContextCompat.getColor(this, R.color.blue);
                sb.setSpan(new ForegroundColorSpan(blue), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sectionHeader.setTitleText(sb);
                noResultSuggestion.setVisibility(View.VISIBLE);
                noResultSuggestion.setText(R.string.search_section_no_result_suggestion);
                keywordsLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            } else {
                showFooterMessage(getString(R.string.loading_app_failed_msg, errorCode));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // List positions count header rows, so the header count is subtracted; positions past the
        // apps, such as the footer, are ignored.
        int pos = position - listView.getHeaderViewsCount();
        if (pos < 0 || pos >= apps.size()) {
            return; // footer row
        }
        Intent intent = new Intent(this, AppDetailActivity.class);
        // The detail screen receives the app id, its name and this class's simple name as the
        // source.
        intent.putExtra("app_id", ((AppDataModel) apps.get(pos)).serverInfo.appId);
        intent.putExtra("app_name", ((AppDataModel) apps.get(pos)).serverInfo.appName);
        intent.putExtra("from_source", SearchActivity.class.getSimpleName());
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Re-arms the last-page toast once the last visible row is more than one screen above the
        // end: with 50 rows and 10 visible, that means a first visible row below 30.
        if (firstVisibleItem + visibleItemCount < totalItemCount - visibleItemCount) {
            lastPageToastShown = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll-state change can trigger loading, but only when the last attached child shows
        // the final app.
        int lastPos = listView.getChildCount() - 1;
        if (lastPos < 0) {
            return; // empty list
        }
        int len = apps.size();
        if (len == 0) {
            return;
        }
        View lastView = listView.getChildAt(lastPos);
        // If the last child is not an AppItemView, as with the footer, the check is skipped and
        // loading goes ahead. If it is an app row, it must hold the very object at the end of
        // apps.
        AppItemView lastItem = (lastView instanceof AppItemView) ? (AppItemView) lastView : null;
        if (lastItem != null && lastItem.getAppData() != apps.get(len - 1)) {
            return;
        }
        // Before the last page, loadPage(false) shows a footer message and requests the next page,
        // and its own guard drops the call while one is pending. At the end the toast shows once
        // and the footer is hidden.
        if (!endOfList) {
            loadPage(false);
        } else {
            if (!lastPageToastShown) {
                lastPageToastShown = true;
                Toast.makeText(this, R.string.last_page_reached, Toast.LENGTH_SHORT).show();
            }
            hideFooter();
        }
    }

    @Override
    public void onBackPressed() {
        // From the searching, result or no-result views, Back returns to hot words; only from hot
        // words does it leave the screen.
        if (state != STATE_NORMAL) {
            resetToHotwords();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls release on each app row still attached to the list.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (view instanceof AppItemView) {
                ((AppItemView) view).release();
            }
        }
    }
}
