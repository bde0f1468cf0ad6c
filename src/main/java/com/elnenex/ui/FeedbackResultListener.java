package com.elnenex.ui;

import android.widget.Toast;

import com.elnenex.R;
import com.elnenex.model.ServerApi;
import com.elnenex.util.AppUtils;

/**
 * Result of sending the feedback: a toast either way; the form closes once the server stored it.
 */
final class FeedbackResultListener implements ServerApi.FeedbackListener {
	final FeedbackActivity activity;

	FeedbackResultListener(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(int errorCode) {
		if (AppUtils.isActivityDead(activity)) {
			return;
		}
		if (errorCode == 0) {
			Toast.makeText(activity, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
			activity.finish();
		} else {
			Toast.makeText(activity, R.string.feedback_send_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
