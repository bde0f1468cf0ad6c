package com.elnenex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules of the two widgets the screens are written against. */
@RunWith(RobolectricTestRunner.class)
public class FlowAndProgressTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static void measure(FlowLayout flow, int widthSpec) {
		flow.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());
	}

	@Test
	public void flowLayoutWrapsFullRowsAndReportsTaps() {
		FlowLayout flow = new FlowLayout(activity, null);
		List<Integer> taps = new ArrayList<>();
		flow.setItems(Arrays.asList("alpha", "beta", "gamma", "delta"), 1, taps::add);
		measure(flow, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		View a = flow.getChildAt(0), b = flow.getChildAt(1), c = flow.getChildAt(2), d = flow.getChildAt(3);
		assertEquals(a.getTop(), d.getTop());
		assertEquals(a.getRight() + flow.horizontalSpacing, b.getLeft());
		// room for two items a row: the third starts the next row at the left edge
		measure(flow, MeasureSpec.makeMeasureSpec(b.getRight() + 1, MeasureSpec.EXACTLY));
		assertEquals(a.getTop(), b.getTop());
		assertEquals(0, c.getLeft());
		assertTrue(c.getTop() >= a.getBottom());
		assertEquals(c.getTop(), d.getTop());
		assertEquals(d.getBottom(), flow.getMeasuredHeight());
		d.performClick();
		assertEquals(Arrays.asList(3), taps);
		flow.setSelectedIndex(1);
		assertTrue(b.isSelected());
		assertFalse(a.isSelected());
		flow.setKeywords(Arrays.asList("x", "y"), -1, null);
		assertEquals(2, flow.getChildCount());
		assertFalse(flow.getChildAt(0).isSelected() || flow.getChildAt(0).hasOnClickListeners());
	}

	@Test
	public void tipImageViewFromCodeDrawsItsTip() {
		TipImageView view = new TipImageView(activity);
		view.setTip(false, "3");
		view.layout(0, 0, 48, 48);
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void progressButtonMovesToTargetAndResets() {
		DownloadProgressButton button = new DownloadProgressButton(activity, null);
		button.setProgressText("", 40);
		button.setState(1);
		assertEquals("40%", button.getText().toString());
		assertEquals(activity.getColor(com.elnenex.R.color.blue), button.getCurrentTextColor());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(40f, button.progress, 0.01f);
		assertTrue(button.ringValues[0] > 0 || button.ringValues[1] > 0);
		button.reset();
		assertEquals(Color.WHITE, button.getCurrentTextColor());
		assertEquals(0f, button.progress, 0.01f);
	}
}
