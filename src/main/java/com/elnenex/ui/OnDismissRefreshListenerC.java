package com.elnenex.ui;

import android.content.DialogInterface;

final class OnDismissRefreshListenerC implements DialogInterface.OnDismissListener {
    final InstallOrInjectFlowActivity activity;

    OnDismissRefreshListenerC(InstallOrInjectFlowActivity activity) {
        this.activity = activity;
    }

    @Override public final void onDismiss(DialogInterface dialog) {
        InstallOrInjectFlowActivity.handleDismiss(activity);
    }
}
