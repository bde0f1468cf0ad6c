package com.elnenex.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.widget.FlowLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Search. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startedModel();
	}

	private static SearchActivity start(String keyword) {
		Intent intent = new Intent();
		if (keyword != null) {
			intent.putExtra("keyword", keyword);
		}
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	private static int visibility(SearchActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void hotWordsSearchNoResultAndBack() throws Exception {
		SearchActivity a = start(null);
		FlowLayout keywords = a.findViewById(R.id.keywords);
		TestSupport.waitFor(() -> keywords.getChildCount() == 4);
		TextView hot = (TextView) keywords.getChildAt(0);
		assertEquals("Runner " + a.getString(R.string.hotword_hot_tag), hot.getText().toString());
		ForegroundColorSpan[] spans = ((Spanned) hot.getText()).getSpans(0, hot.length(), ForegroundColorSpan.class);
		assertEquals(6, ((Spanned) hot.getText()).getSpanStart(spans[0]));
		assertEquals("Dragon " + a.getString(R.string.hotword_new_tag), ((TextView) keywords.getChildAt(1)).getText().toString());
		assertEquals("Kart", ((TextView) keywords.getChildAt(2)).getText().toString());
		// tapping a hot word searches it
		keywords.getChildAt(2).performClick();
		TestSupport.waitFor(() -> visibility(a, R.id.list) == View.VISIBLE);
		assertEquals("Kart", a.searchBox.getQuery());
		assertEquals(1, a.apps.size());
		assertEquals("Speed Kart", ((AppDataModel) a.apps.get(0)).name);
		assertEquals(View.GONE, visibility(a, R.id.keywords));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		((ListView) a.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(6, shadowOf(a).getNextStartedActivity().getIntExtra("app_id", 0));
		// back returns to the hot words
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, visibility(a, R.id.keywords));
		assertEquals(View.GONE, visibility(a, R.id.list));
		assertEquals("", a.searchBox.getQuery());
		// no result: a suggestion over the hot words
		a.searchBox.setQuery("nothing-like-this", true);
		TestSupport.waitFor(() -> visibility(a, R.id.no_result_suggestion) == View.VISIBLE);
		assertEquals(View.VISIBLE, visibility(a, R.id.keywords));
		a.onBackPressed();
		assertEquals(View.GONE, visibility(a, R.id.no_result_suggestion));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void keywordExtraSearchesAndPages() throws Exception {
		SearchActivity a = start("example");
		TestSupport.waitFor(() -> a.apps.size() == 5);
		assertEquals("example", a.searchBox.getQuery());
		ListView list = a.findViewById(R.id.list);
		for (int expected : new int[] {7, 7}) {
			list.setSelection(list.getCount() - 1);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			a.onScrollStateChanged(list, 0);
			TestSupport.waitFor(() -> a.apps.size() == expected);
		}
		assertEquals(a.getString(R.string.last_page_reached), ShadowToast.getTextOfLatestToast());
		// a last page that is exactly full ends the list too
		ShadowToast.reset();
		a.searchBox.setQuery("n", true);
		TestSupport.waitFor(() -> a.apps.size() == 5);
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		a.onScrollStateChanged(list, 0);
		assertEquals(a.getString(R.string.last_page_reached), ShadowToast.getTextOfLatestToast());
	}
}
