/*
 * Tests the main list over twenty readings, 100 to 119 mg/dL, one every second day back from a
 * fixed morning. The tests check newest-first order, month sections and the pinned header while
 * scrolling, and navigation from a row and from the menu. They also check the multi-select actions
 * delete and SMS. select checks rows through their checkboxes, then drives the adapter's
 * action-mode callback by hand; select and field are shared with the other tests.
 */
package com.lorvevan.gmateon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.settings.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * times[i] holds the i-th newest reading, whose value is 100 + i.
	 */
	private final long[] times = new long[20];
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;
	private PinnedListViewAdapter adapter;

	@Before
	public void setUp() {
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.MARCH, 28, 9, 0, 0);
		// Every second day back from March 28: rows 0 to 13 in March, 14 to 19 in February.
		for (int i = 0; i < times.length; i++) {
			times[i] = cal.getTimeInMillis() - i * 2 * Readings.DAY;
			Readings.insert(times[i], 100 + i, "PREMEAL", "c" + i, "blood");
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		list = main.findViewById(R.id.listView_Main);
		adapter = (PinnedListViewAdapter) list.getAdapter();
	}

	@After
	public void tearDown() {
		PHCommon.bAppCreated = false;
	}

	private String glcAt(int position) {
		return ((TextView) adapter.getView(position, null, list).findViewById(R.id.glcText)).getText().toString();
	}

	private String pinned() {
		// The text of the header view that the adapter gives for pinning.
		return ((TextView) adapter.getPinnedHeaderView(-1)).getText().toString();
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so an inherited field is not found.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void readingsShowNewestFirstUnderMonthHeadersThatPinWhileScrolling() throws Exception {
		assertEquals(20, adapter.getCount());
		// Position 0 is the newest reading, 100, and position 19 the oldest, 119.
		assertEquals("100", glcAt(0));
		assertEquals("119", glcAt(19));
		assertArrayEquals(new Object[] { "March 2026", "February 2026" }, adapter.getSections());
		assertEquals("March 2026", pinned());

		int rowHeight = list.getChildAt(0).getHeight();
		// Row 13 is the last March row; with all but 2 px of it above the top, February's first
		// row sits under the pinned March header and pushes it up.
		list.setSelectionFromTop(13, -(rowHeight - 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("March 2026", pinned());
		assertTrue("pushed up by February's first row", (Integer) field(list, "mHeaderTop") < 0);

		// With row 15 at the top, the February header pins at its resting position.
		list.setSelection(15);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("February 2026", pinned());
		assertEquals(0, field(list, "mHeaderTop"));
	}

	@Test
	public void tappingARowOpensThePagerThereAndTheMenuOpensChartAndSettings() {
		shadowOf(list).performItemClick(3);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DisclosureActivity.class.getName(), next.getComponent().getClassName());
		// The pager opens at the tapped row's position.
		assertEquals(3, next.getIntExtra("position", -1));

		shadowOf(main).clickMenuItem(R.id.menu_chart);
		assertEquals(ChartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Checks the rows and clicks the action mode's item. */
	static void select(ListView list, int itemId, int... rows) throws Exception {
		PinnedListViewAdapter adapter = (PinnedListViewAdapter) list.getAdapter();
		for (int row : rows) {
			// The adapter gives each row's checkbox its position as id.
			((CheckBox) adapter.getView(row, null, list).findViewById(row)).setChecked(true);
		}
		// Checking a box starts the action mode, as the last test shows, so mode is set here.
		ActionMode mode = (ActionMode) field(adapter, "mActionMode");
		ActionMode.Callback callback = (ActionMode.Callback) field(adapter, "mMultipleCallback");
		// Called in the framework's order, prepare before the item click.
		callback.onPrepareActionMode(mode, mode.getMenu());
		callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
	}

	@Test
	public void selectedReadingsAreDeletedAfterYes() throws Exception {
		// Deletes 101 and 104; afterwards position 1 shows 102, the reading that came next.
		select(list, R.id.selmenu_delete, 1, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(18, Readings.count());
		assertEquals("", Readings.row(times[1]));
		assertEquals("", Readings.row(times[4]));
		assertEquals(18, adapter.getCount());
		assertEquals("102", glcAt(1));
	}

	@Test
	public void eachSelectedReadingGetsItsOwnSms() throws Exception {
		// The stored phone number becomes each message's smsto: address.
		main.getSharedPreferences("GMATESMART", 0).edit().putString("PhoneNumber", "5551234").commit();
		select(list, R.id.selmenu_sms, 1, 4);
		String bodies = "";
		for (int i = 0; i < 2; i++) {
			Intent sms = shadowOf(main).getNextStartedActivity();
			assertEquals("smsto:5551234", sms.getDataString());
			bodies += sms.getStringExtra("sms_body");
		}
		assertTrue(bodies, bodies.contains(" : 101 mg/dL") && bodies.contains(" : 104 mg/dL"));
		// Two selected readings give exactly two messages.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aSelectionStillOpenEndsWhenTheListStopsBeingShown() throws Exception {
		((CheckBox) adapter.getView(2, null, list).findViewById(2)).setChecked(true);
		assertTrue(field(adapter, "mActionMode") != null);
		controller.pause().stop();
		// The window manager hides the stopped activity's window (Robolectric leaves that to the test).
		main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
		// Once the window is no longer visible, the action mode has ended and the adapter's field
		// is cleared.
		assertEquals(null, field(adapter, "mActionMode"));
	}
}
