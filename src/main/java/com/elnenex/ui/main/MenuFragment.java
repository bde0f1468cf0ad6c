package com.elnenex.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnenex.R;
import com.elnenex.ui.FeedbackActivity;
import com.elnenex.ui.task.TaskManagerActivity;
import com.elnenex.updater.UpdateManager;
import com.elnenex.util.ShareTextBuilder;

/**
 * The drawer's menu: task manager, feedback, share, check update and exit. Its root takes every
 * touch, so nothing under the open drawer reacts.
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        view.setOnTouchListener(new TouchBlockListener(this));
        view.findViewById(R.id.menu_task).setOnClickListener(this);
        view.findViewById(R.id.menu_feedback).setOnClickListener(this);
        view.findViewById(R.id.menu_share).setOnClickListener(this);
        view.findViewById(R.id.menu_update).setOnClickListener(this);
        view.findViewById(R.id.menu_exit).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_task:
                startActivity(new Intent(getActivity(), TaskManagerActivity.class));
                break;
            case R.id.menu_feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            case R.id.menu_share:
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, ShareTextBuilder.buildShareContent(getContext()));
                startActivity(Intent.createChooser(send, getString(R.string.menu_share)));
                break;
            case R.id.menu_update:
                new UpdateManager(getActivity(), new MenuUpdateCallback(this),
                        new MenuUpdateErrorHandler(this), new LatestVersionToast(this)).check();
                break;
            case R.id.menu_exit:
                ((MainActivity) getActivity()).showExitDialog();
                break;
        }
    }
}
