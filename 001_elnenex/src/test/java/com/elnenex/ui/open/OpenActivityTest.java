package com.elnenex.ui.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.TestBackend;
import com.elnenex.ui.AppDetailActivity;
import com.elnenex.ui.main.UiTestSupport;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 4, job 4: the open-test list. */
@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {

	private static OpenCardView card(ListView list, int i) {
		return (OpenCardView) list.getChildAt(i);
	}

	private static void scrollToEnd(OpenActivity a, ListView list) {
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		a.onScrollStateChanged(list, 0);
	}

	@Test
	public void cardsGroupedByDayWithScreenshotsAndPaging() throws Exception {
		UiTestSupport.setUp();
		OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
		// page 0 holds two days: two apps today, one tomorrow
		TestBackend.waitFor(() -> a.items.size() == 3);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ListView list = a.findViewById(R.id.list);
		OpenCardView first = card(list, 0);
		assertEquals("Dragon Quest Lite", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.section_header).getVisibility());
		assertEquals(View.GONE, card(list, 1).findViewById(R.id.section_header).getVisibility());
		assertEquals(View.VISIBLE, card(list, 1).findViewById(R.id.gray_line).getVisibility());
		assertEquals(View.VISIBLE, card(list, 2).findViewById(R.id.section_header).getVisibility());
		assertNotEquals(first.getOpenDateText(), card(list, 2).getOpenDateText());
		// the title follows the top card's day
		a.onScroll(list, 0, list.getChildCount(), list.getCount());
		assertEquals(first.getOpenDateText(), a.getSupportActionBar().getTitle());
		// the first screenshot decides: portrait shows them all, landscape only the first
		TestBackend.waitFor(() -> first.imagesList.getAdapter() != null && card(list, 1).imagesList.getAdapter() != null);
		assertEquals(2, first.imagesList.getAdapter().getItemCount());
		assertEquals(1, card(list, 1).imagesList.getAdapter().getItemCount());
		first.performClick();
		assertEquals(AppDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		scrollToEnd(a, list);
		TestBackend.waitFor(() -> a.items.size() == 4);
		assertEquals("Farm Town", ((Pair<?, com.elnenex.model.X8DataModel.AppDataModel>) a.items.get(3)).second.serverInfo.appName);
		scrollToEnd(a, list);
		assertEquals(a.getString(R.string.last_page_reached), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failureOffersRetry() throws Exception {
		UiTestSupport.setUp();
		TestBackend.down();
		OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
		View retry = a.findViewById(R.id.empty).findViewById(R.id.btn);
		TestBackend.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		TestBackend.start();
		retry.performClick();
		TestBackend.waitFor(() -> a.items.size() == 3);
	}
}
