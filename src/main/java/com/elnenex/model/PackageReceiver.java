package com.elnenex.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * Hands package broadcasts to the model's worker: added or replaced as code 111, removed as code
 * 112, each with the package name as obj.
 */
final class PackageReceiver extends BroadcastReceiver {
    final X8DataModel model;

    PackageReceiver(final X8DataModel model) {
        this.model = model;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final int what;
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            what = 111;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            what = 112;
        } else {
            return;
        }
        final Message m = model.workerHandler.obtainMessage(what);
        m.obj = intent.getData().getSchemeSpecificPart();
        m.sendToTarget();
    }
}
