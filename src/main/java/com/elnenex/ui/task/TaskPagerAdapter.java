/*
 * Builds the activity's two pages on demand: position 0 gives a new TaskFragment, position 1 a new
 * BackupFragment. FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem
 * runs once per position while they live.
 */
package com.elnenex.ui.task;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

final class TaskPagerAdapter extends FragmentPagerAdapter {
    final TaskManagerActivity activity;

    public TaskPagerAdapter(TaskManagerActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    public final Fragment getItem(int position) {
        Fragment result;
        if (position == 0) {
            result = new TaskFragment();
        } else if (position == 1) {
            result = new BackupFragment();
        } else {
            result = null;
        }
        return result;
    }

    public int getCount() {
        return 2;
    }
}
