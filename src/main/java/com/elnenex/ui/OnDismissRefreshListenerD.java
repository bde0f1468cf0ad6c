package com.elnenex.ui;

import android.content.DialogInterface;

final class OnDismissRefreshListenerD implements DialogInterface.OnDismissListener {
    final InstallOrInjectFlowActivity activity;

    OnDismissRefreshListenerD(InstallOrInjectFlowActivity activity) {
        this.activity = activity;
    }

    @Override public final void onDismiss(DialogInterface dialog) {
        InstallOrInjectFlowActivity.handleDismiss(activity);
    }
}
