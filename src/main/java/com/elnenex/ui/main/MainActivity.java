package com.elnenex.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.ui.search.SearchActivity;
import com.elnenex.updater.LatestVersionTask;
import com.elnenex.updater.UpdateManager;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.TabLayoutOnPageChangeListener;
import com.elnenex.widget.TipImageView;
import com.elnenex.widget.X8Dialog;

/**
 * The launcher screen: toolbar with the drawer (MenuFragment) and a search action, Home and
 * Discovery tabs over a pager. Warns when storage runs low, checks for an update on start and
 * asks before leaving on back.
 */
public class MainActivity extends AppCompatActivity {
    /** Below this many free bytes the low-storage dialog is shown. */
    static final long LOW_STORAGE_BYTES = 100L * 1024 * 1024;
    private static final int MENU_SEARCH = 1;

    ViewPager viewPager;
    final Handler handler = new Handler();
    UpdateManager updateChecker;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private DrawerToggle drawerToggle;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new DrawerToggle(this, this, drawerLayout, toolbar);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.menu_container, new MenuFragment()).commit();
        }
        viewPager = findViewById(R.id.view_pager);
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tab);
        viewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        tabLayout.setOnTabSelectedListener(new TabSelectListener(this));
        addTab(R.string.tab_home, R.drawable.ic_tab_home, true);
        if (pagerAdapter.getCount() > 1) {
            addTab(R.string.tab_discovery, R.drawable.ic_tab_discovery, false);
        }
        if (AppUtils.getAvailableStorage() < LOW_STORAGE_BYTES) {
            showLowStorageDialog();
        }
        updateChecker = new UpdateManager(this, new MainUpdateCallback(this),
                new MainUpdateErrorHandler(this), new LatestVersionTask());
        handler.post(new UpdateCheckRunnable(this));
    }

    private void addTab(int textRes, int iconRes, boolean selected) {
        View view = LayoutInflater.from(this).inflate(R.layout.main_tab_item, tabLayout, false);
        TextView text = view.findViewById(R.id.text);
        text.setText(textRes);
        // TabSelectListener tints the left icon along with the text.
        text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        text.setTextColor(0xFF545454);
        text.getCompoundDrawables()[0].setColorFilter(0xFF545454, PorterDuff.Mode.MULTIPLY);
        tabLayout.addTab(tabLayout.newTab().setCustomView(view), selected);
    }

    /**
     * The red dot sits right of the Discovery tab's text; without that tab nothing shows it.
     */
    public final void setRedDotVisible(boolean visible) {
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (tab == null) {
            return;
        }
        TextView text = tab.getCustomView().findViewById(R.id.text);
        Drawable dot = visible ? ContextCompat.getDrawable(this, R.drawable.red_dot) : null;
        text.setCompoundDrawablesWithIntrinsicBounds(text.getCompoundDrawables()[0], null, dot, null);
    }

    private void showLowStorageDialog() {
        X8Dialog dialog = new X8Dialog(this);
        dialog.setTitle(R.string.low_storage_title);
        dialog.setMessageRes(R.string.low_storage_msg);
        dialog.setLeftButton(R.string.dialog_button_cancel, new DialogDismissListener(this, dialog));
        dialog.setRightButton(R.string.low_storage_clean, new DialogConfirmListener(this, dialog));
        dialog.show();
    }

    final void showExitDialog() {
        X8Dialog dialog = new X8Dialog(this);
        dialog.setTitle(R.string.exit_title);
        dialog.setMessageRes(R.string.exit_msg);
        dialog.setLeftButton(R.string.dialog_button_cancel, new DialogCancelListener(this, dialog));
        dialog.setRightButton(R.string.menu_exit, new ExitClickListener(this, dialog));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            showExitDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, MENU_SEARCH, 0, R.string.search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        TipImageView searchView = new TipImageView(this);
        searchView.setImageResource(R.drawable.ic_search);
        int padding = (int) AppUtils.dpToPx(this, 12);
        searchView.setPadding(padding, padding, padding, padding);
        searchView.setOnClickListener(new MenuItemClickListener(this, item));
        item.setActionView(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == MENU_SEARCH) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
