/*
 * Tests MainActivity's own behaviour: the two tabs and their colours, the drawer menu, the
 * Discovery red dot, the exit dialog, the low-storage dialog, and the update check both at start
 * and from the menu. setUp starts the model before each test. The helpers read a tab's custom text
 * view and return the latest shown dialog as an X8Dialog.
 */
package com.elnenex.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elnenex.R;
import com.elnenex.TestSupport;
import com.elnenex.ui.task.TaskManagerActivity;
import com.elnenex.util.ShareTextBuilder;
import com.elnenex.widget.X8Dialog;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its drawer menu, dialogs and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startedModel();
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Each tab uses a custom view whose text view holds the label, the colour and the compound
	 * drawables.
	 */
	private static TextView tabText(MainActivity a, int index) {
		TabLayout tabs = a.findViewById(R.id.tab);
		return tabs.getTabAt(index).getCustomView().findViewById(R.id.text);
	}

	private static X8Dialog dialog() {
		return (X8Dialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void mainScreenTabsDrawerAndRedDot() throws Exception {
		MainActivity a = start();
		TabLayout tabs = a.findViewById(R.id.tab);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Home", tabText(a, 0).getText().toString());
		// The selected tab's text takes 0xFF00A9F2 and the others 0xFF545454; selecting a tab
		// moves the pager, and moving the pager selects the tab.
		assertEquals(0xFF00A9F2, tabText(a, 0).getCurrentTextColor());
		tabs.getTabAt(1).select();
		assertEquals(1, a.viewPager.getCurrentItem());
		assertEquals(0xFF00A9F2, tabText(a, 1).getCurrentTextColor());
		assertEquals(0xFF545454, tabText(a, 0).getCurrentTextColor());
		a.viewPager.setCurrentItem(0);
		assertEquals(0, tabs.getSelectedTabPosition());
		// the drawer holds the menu, whose root swallows touches
		View menu = a.getSupportFragmentManager().findFragmentById(R.id.menu_container).getView();
		// A true return from ACTION_DOWN shows that the menu root consumes the touch instead of
		// passing it through.
		assertTrue(menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		menu.findViewById(R.id.menu_task).performClick();
		assertEquals(TaskManagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the stub has open tests: the Discovery tab gets its red dot
		TestSupport.waitFor(() -> tabText(a, 1).getCompoundDrawables()[2] != null);
		// The red dot is the right compound drawable at index 2; hiding it keeps the left one at
		// index 0.
		a.setRedDotVisible(false);
		assertNull(tabText(a, 1).getCompoundDrawables()[2]);
		assertNotNull(tabText(a, 1).getCompoundDrawables()[0]);
	}

	@Test
	public void backAsksBeforeExit() {
		MainActivity a = start();
		DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
		// with the drawer open, back only closes it (the drawer's slide needs real drawing)
		drawer.openDrawer(GravityCompat.START, false);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		a.onBackPressed();
		assertNull(ShadowDialog.getLatestDialog());
		drawer.closeDrawer(GravityCompat.START, false);
		// With the drawer closed, back shows the exit dialog; LEFT dismisses it and the activity
		// keeps running.
		a.onBackPressed();
		dialog().findViewById(R.id.left).performClick();
		assertFalse(dialog().isShowing());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		// RIGHT finishes the activity, but the process kill is posted with a delay and shows up
		// only after the main looper idles one second.
		dialog().findViewById(R.id.right).performClick();
		assertTrue(a.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void lowStorageOpensStorageSettings() {
		// Registers external storage as 1000 blocks with 10 free and 10 available, so the check at
		// start shows its dialog.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
		MainActivity a = start();
		assertTrue(dialog().isShowing());
		dialog().findViewById(R.id.right).performClick();
		// RIGHT starts exactly one activity, the internal storage settings, and closes the dialog.
		assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(dialog().isShowing());
	}

	@Test
	public void newerVersionIsOfferedOnStartOncePerDay() throws Exception {
		// A version code of 1 makes the stub's 2.0.0 release count as newer.
		TestSupport.setVersionCode(1);
		MainActivity a = start();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("New version 2.0.0", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
		dialog().findViewById(R.id.right).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Confirming opens the APK link with ACTION_VIEW, and a second activity started afterwards
		// finds no check due, so the first check was recorded.
		assertTrue(view.getDataString().endsWith("x8-2.0.0.apk"));
		assertFalse(start().updateChecker.shouldCheck());
	}

	@Test
	public void menuUpdateSaysNewestAndShareSendsText() throws Exception {
		MainActivity a = start();
		// Waiting until no check is due keeps the start-up check from racing the menu action.
		TestSupport.waitFor(() -> !a.updateChecker.shouldCheck());
		View menu = a.getSupportFragmentManager().findFragmentById(R.id.menu_container).getView();
		menu.findViewById(R.id.menu_update).performClick();
		// When the app is up to date, the menu check shows this toast text and no dialog.
		TestSupport.waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowDialog.getLatestDialog());
		menu.findViewById(R.id.menu_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// Share starts a chooser wrapping an ACTION_SEND intent whose text comes from
		// ShareTextBuilder.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(ShareTextBuilder.buildShareContent(a), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
