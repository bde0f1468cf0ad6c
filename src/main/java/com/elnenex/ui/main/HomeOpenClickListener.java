/*
 * Click handler that starts the open screen, using the home fragment's activity as the intent's
 * context.
 */
package com.elnenex.ui.main;

import android.content.Intent;
import android.view.View;

import com.elnenex.ui.open.OpenActivity;

final class HomeOpenClickListener implements View.OnClickListener {
    final HomeFragment fragment;

    HomeOpenClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        fragment.startActivity(new Intent(fragment.getActivity(), OpenActivity.class));
    }
}
