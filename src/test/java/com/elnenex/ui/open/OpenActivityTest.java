package com.elnenex.ui.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.ui.AppDetailActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The open-test list. */
@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {

	/** The card at list position pos, scrolled to the top first (a card is about half a screen). */
	private static OpenCardView card(ListView list, int pos) {
		list.setSelection(pos);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return (OpenCardView) list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** The strip shows a screenshot: it has a laid-out child with a height. */
	private static boolean shows(RecyclerView strip) {
		return strip.getChildCount() > 0 && strip.getChildAt(0).getHeight() > 0;
	}

	private static void scrollToEnd(OpenActivity a, ListView list) {
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		a.onScrollStateChanged(list, 0);
	}

	@Test
	public void cardsGroupedByDayWithScreenshotsAndPaging() throws Exception {
		TestSupport.startedModel();
		OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
		// page 0 holds two days: two apps today, one tomorrow
		TestSupport.waitFor(() -> a.items.size() == 3);
		ListView list = a.findViewById(R.id.list);
		OpenCardView first = card(list, 0);
		String firstDay = first.getOpenDateText();
		assertEquals("120", ((TextView) first.findViewById(R.id.hot_text)).getText().toString());
		assertEquals("Lite Games", ((TextView) first.findViewById(R.id.cp_name)).getText().toString());
		assertEquals("Dragon Quest Lite", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.section_header).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.gray_line).getVisibility());
		// the first screenshot decides: portrait shows them all, landscape only the first
		TestSupport.waitFor(() -> shows(first.imagesList));
		assertEquals(2, first.imagesList.getAdapter().getItemCount());
		first.performClick();
		assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("app_id", 0));
		OpenCardView second = card(list, 1);
		assertEquals(View.GONE, second.findViewById(R.id.section_header).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.gray_line).getVisibility());
		TestSupport.waitFor(() -> shows(second.imagesList));
		assertEquals(1, second.imagesList.getAdapter().getItemCount());
		OpenCardView third = card(list, 2);
		assertEquals(View.VISIBLE, third.findViewById(R.id.section_header).getVisibility());
		// the title follows the top card's day
		a.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getCount());
		assertEquals(((OpenCardView) list.getChildAt(0)).getOpenDateText(), a.getSupportActionBar().getTitle());
		assertNotEquals(firstDay, third.getOpenDateText());
		third.performClick();
		assertEquals(AppDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		scrollToEnd(a, list);
		TestSupport.waitFor(() -> a.items.size() == 4);
		assertEquals("Farm Town", ((Pair<?, com.elnenex.model.X8DataModel.AppDataModel>) a.items.get(3)).second.serverInfo.appName);
		scrollToEnd(a, list);
		assertEquals(a.getString(R.string.last_page_reached), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failureOffersRetry() throws Exception {
		TestSupport.startedModel();
		TestSupport.down();
		OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
		View retry = a.findViewById(R.id.empty).findViewById(R.id.btn);
		TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		TestSupport.start();
		retry.performClick();
		TestSupport.waitFor(() -> a.items.size() == 3);
	}
}
