/*
 * Click handler for the update offer's confirm button: it turns the server-supplied download URL
 * into a VIEW intent, starts it, and then dismisses the dialog it was built with.
 */
package com.elnenex.updater;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elnenex.model.AppInfo;
import com.elnenex.widget.X8Dialog;

/**
 * Opens the newer version's download link, then closes the offer.
 */
final class UpdateNowClickListener implements View.OnClickListener {
    final Activity activity;
    final X8Dialog dialog;
    final AppInfo info;

    UpdateNowClickListener(Activity activity, X8Dialog dialog, AppInfo info) {
        this.activity = activity;
        this.dialog = dialog;
        this.info = info;
    }

    @Override
    public final void onClick(View v) {
        // The URL goes out as a plain ACTION_VIEW intent, so the system picks the handling
        // activity by the URL's scheme.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
        dialog.dismiss();
    }
}
