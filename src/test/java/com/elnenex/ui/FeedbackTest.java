/*
 * Drives FeedbackActivity against the stub. Feedback about an installed app is sent with its
 * package, name and version, and the type grid has six entries. Before sending, submit requires a
 * picked type and a non-blank description, and any email given must be well formed. A failed send
 * keeps the form open, and a later send closes it. Toasts are read from ShadowToast, and what
 * reached the stub is read from its /api/feedback listing by comparing item counts before and
 * after.
 */
package com.elnenex.ui;

import static com.elnenex.TestSupport.str;
import static com.elnenex.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.app.AppConfig;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The feedback form against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	/**
	 * Stub base URL returned by TestSupport.start, used by stored.
	 */
	private String backend;

	@Before
	public void setUp() throws Exception {
		TestSupport.startedModel();
		backend = TestSupport.start();
	}

	@After
	public void tearDown() throws Exception {
		// Puts the account type back, because the last test switches it on the AppConfig instance
		// that getInstance returns.
		AppConfig.getInstance().snAccountType = AppConfig.SN_ACCOUNT_TYPE.QQ;
		TestSupport.dropModel();
	}

	/**
	 * The app_info extra is optional; without it the app line is hidden.
	 */
	private static FeedbackActivity open(PackageInfo appInfo) {
		Intent intent = new Intent(TestSupport.context(), FeedbackActivity.class);
		if (appInfo != null) {
			intent.putExtra("app_info", appInfo);
		}
		return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().visible().get();
	}

	private static String submit(FeedbackActivity a, String desc, String email) {
		((EditText) a.findViewById(R.id.desc)).setText(desc);
		((EditText) a.findViewById(R.id.email)).setText(email);
		a.findViewById(R.id.submit).performClick();
		// Runs posted main-looper work so a validation toast exists before it is read; the toast
		// for a send may arrive later.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Lays the grid out at a fixed width of 1080 first, so it has child views to click.
	 */
	private static void pickType(FeedbackActivity a, int position) {
		GridView grid = a.typesGrid;
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
		grid.layout(0, 0, 1080, grid.getMeasuredHeight());
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	private JSONArray stored() throws Exception {
		try (InputStream in = new URL(backend + "/api/feedback").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
		}
	}

	@Test
	public void feedbackAboutAnAppIsSentToTheServer() throws Exception {
		PackageInfo info = TestSupport.install("com.example.skyrunner", "Sky Runner", 100, 0, null);
		FeedbackActivity a = open(info);
		assertEquals("App: Sky Runner 1.0", text(a.getWindow().getDecorView(), R.id.app_2_feedback));
		assertEquals(6, a.typesGrid.getAdapter().getCount());
		assertEquals(str(R.string.feedback_acc), ((TextView) a.typesGrid.getAdapter().getView(3, null, a.typesGrid)).getText().toString());
		int before = stored().length();
		// Grid position 3 is sent as type 4, and the picked cell turns blue.
		pickType(a, 3);
		TextView picked = (TextView) a.typesGrid.getChildAt(3);
		assertEquals(a.getResources().getColor(R.color.blue), picked.getCurrentTextColor());
		// Spaces around the description are trimmed before sending: " It lags " is stored as "It
		// lags".
		submit(a, " It lags ", "me@example.com");
		TestSupport.waitFor(a::isFinishing);
		assertEquals(str(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
		JSONArray items = stored();
		assertEquals(before + 1, items.length());
		JSONObject sent = items.getJSONObject(items.length() - 1).getJSONObject("feedback");
		assertEquals(4, sent.getInt("type"));
		assertEquals("It lags", sent.getString("content"));
		assertEquals("me@example.com", sent.getString("email"));
		assertEquals("com.example.skyrunner", sent.getString("packageName"));
		assertEquals("Sky Runner", sent.getString("appName"));
		assertEquals("1.0", sent.getString("versionName"));
	}

	@Test
	public void typeAndDescriptionAreRequiredAndAGivenEmailIsChecked() throws Exception {
		FeedbackActivity a = open(null);
		assertEquals(View.GONE, a.findViewById(R.id.app_2_feedback).getVisibility());
		int before = stored().length();
		// Checks run in order: missing type, then blank description, then bad email; none of these
		// submits reaches the stub.
		assertEquals(str(R.string.feedback_no_type_tip), submit(a, "text", ""));
		pickType(a, 0);
		assertEquals(str(R.string.feedback_no_desc_tip), submit(a, "   ", ""));
		assertEquals(str(R.string.feedback_bad_email_tip), submit(a, "text", "me@"));
		assertEquals(before, stored().length());
		// no email is fine; a failed send keeps the form open
		TestSupport.down();
		// Clears the last toast, so the wait below sees only the send's own answer.
		ShadowToast.reset();
		submit(a, "text", "");
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(str(R.string.feedback_send_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		TestSupport.start();
		// Sends the same form again with the stub back; optString gives an empty string whether
		// the email was stored empty or left out.
		a.findViewById(R.id.submit).performClick();
		TestSupport.waitFor(a::isFinishing);
		assertEquals("", stored().getJSONObject(before).getJSONObject("feedback").optString("email"));
	}

	@Test
	public void qqLineOpensTheGroupAndIsHiddenForFacebookAccounts() {
		FeedbackActivity a = open(null);
		TextView qq = a.findViewById(R.id.qq);
		// The help line's text is built from two string resources, and a click opens its link;
		// after the account type changes, a newly opened form hides the line.
		assertEquals(str(R.string.player_qq_group_tip, str(R.string.player_qq_group)), qq.getText().toString());
		qq.performClick();
		Intent group = shadowOf(a).getNextStartedActivity();
		assertTrue(group.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr"));
		AppConfig.getInstance().snAccountType = AppConfig.SN_ACCOUNT_TYPE.FACEBOOK;
		assertEquals(View.GONE, open(null).findViewById(R.id.qq).getVisibility());
	}
}
