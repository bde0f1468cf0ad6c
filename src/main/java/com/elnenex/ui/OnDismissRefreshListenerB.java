package com.elnenex.ui;

import android.content.DialogInterface;

final class OnDismissRefreshListenerB implements DialogInterface.OnDismissListener {
    final InstallOrInjectFlowActivity activity;

    OnDismissRefreshListenerB(InstallOrInjectFlowActivity activity) {
        this.activity = activity;
    }

    @Override public final void onDismiss(DialogInterface dialog) {
        InstallOrInjectFlowActivity.handleDismiss(activity);
    }
}
