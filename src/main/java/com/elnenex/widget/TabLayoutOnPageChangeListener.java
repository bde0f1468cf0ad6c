/*
 * Keeps a TabLayout in step with a ViewPager: it records the last two scroll states, moves the tab
 * indicator while scrolling, and selects the matching tab when a page is chosen. The TabLayout is
 * held through a weak reference, so every callback does nothing once it is collected.
 */
package com.elnenex.widget;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
    private final WeakReference layoutRef;
    private int previousScrollState;
    private int scrollState;

    public TabLayoutOnPageChangeListener(TabLayout tabLayout) {
        this.layoutRef = new WeakReference(tabLayout);
    }

    public void onPageScrollStateChanged(int state) {
        this.previousScrollState = this.scrollState;
        this.scrollState = state;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        TabLayout tabLayout = (TabLayout) this.layoutRef.get();
        if (tabLayout != null) {
            // The indicator follows the scroll unless the pager is settling without having been
            // dragged, as when the page is changed in code from idle.
            boolean updateIndicator = this.scrollState != ViewPager.SCROLL_STATE_SETTLING || this.previousScrollState == ViewPager.SCROLL_STATE_DRAGGING;
            tabLayout.setScrollPosition(position, positionOffset, updateIndicator);
        }
    }

    public void onPageSelected(int position) {
        TabLayout tabLayout = (TabLayout) this.layoutRef.get();
        // Selection is skipped when the tab is already selected or the position has no tab.
        if (tabLayout != null && tabLayout.getSelectedTabPosition() != position && position < tabLayout.getTabCount()) {
            boolean updateIndicator = this.scrollState == ViewPager.SCROLL_STATE_IDLE || this.scrollState == ViewPager.SCROLL_STATE_SETTLING && this.previousScrollState == ViewPager.SCROLL_STATE_IDLE;
            try {
                // selectTab(Tab, boolean) is not public, so it is called through reflection
                Method method = tabLayout.getClass().getDeclaredMethod("selectTab", TabLayout.Tab.class, boolean.class);
                method.setAccessible(true);
                method.invoke(tabLayout, tabLayout.getTabAt(position), updateIndicator);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }
}
