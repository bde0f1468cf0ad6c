/*
 * Hosts two pages in a ViewPager, tasks and backups, under a custom two-tab header. The tab layout
 * is linked to the pager and then emptied so custom tab views can be added; tab taps drive the
 * pager through TaskTabListener and pager swipes drive the tabs through the page-change listener.
 * The activity also listens for task list updates for its whole life and returns to the first page
 * whenever one arrives.
 */
package com.elnenex.ui.task;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.model.ListCallback;
import com.elnenex.model.X8DataModel;
import com.elnenex.widget.TabLayoutOnPageChangeListener;

import java.util.List;

public class TaskManagerActivity extends AppCompatActivity implements ListCallback {
    ViewPager viewPager;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_task_manager);
        this.toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(R.string.task_title);
        this.viewPager = findViewById(R.id.view_pager);
        TaskPagerAdapter pageAdapter = new TaskPagerAdapter(this, this.getSupportFragmentManager());
        this.viewPager.setAdapter(pageAdapter);
        this.tabLayout = findViewById(R.id.tab);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // setupWithViewPager fills in tabs from the adapter; they are cleared so the two
        // custom-view tabs added below are the only ones.
        this.tabLayout.removeAllTabs();
        this.viewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(this.tabLayout));
        // Zero height and a transparent color hide the stock indicator; TaskTabListener marks
        // selection by text color instead.
        this.tabLayout.setSelectedTabIndicatorHeight(0);
        this.tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        this.tabLayout.setOnTabSelectedListener(new TaskTabListener(this));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.main_tab_item, this.tabLayout, false);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.task_tab1);
        // Added as selected, so TaskTabListener colors the first tab's text right away.
        this.tabLayout.addTab(this.tabLayout.newTab().setCustomView(view), true);
        view = inflater.inflate(R.layout.main_tab_item, this.tabLayout, false);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.task_tab2);
        this.tabLayout.addTab(this.tabLayout.newTab().setCustomView(view));
        // Callers may choose the starting page with the "index" extra; without it the tasks page,
        // 0, is shown.
        int index = this.getIntent().getIntExtra("index", 0);
        this.viewPager.setCurrentItem(index);
        // Registered until onDestroy, unlike TaskFragment, which listens only while started.
        X8DataModel.getInstance(this).registerTaskListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        X8DataModel.getInstance(this).unregisterTaskListener(this);
    }

    public void setTitle(CharSequence title) {
        this.getSupportActionBar().setTitle(title);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    // Switch back to the task tab whenever the task list changes
    @Override
    public final void onListLoaded(List list) {
        if (this.viewPager.getCurrentItem() != 0) {
            this.viewPager.setCurrentItem(0, true);
        }
    }
}
