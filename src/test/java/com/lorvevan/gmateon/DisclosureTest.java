/*
 * Drives the reading pager over three stored readings, 101, 102 and 103 mg/dL with comments c0 to
 * c2, one day apart going back from T0. Position 1 is the second newest reading. The tests check
 * paging and the shown page number, deleting and texting the shown reading, and an edit made in
 * DisclosurepageModify, reading stored rows back through Readings.row. open and page are shared
 * with ExportTest.
 */
package com.lorvevan.gmateon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisclosureTest {
	/**
	 * A fixed instant that ExportTest also uses, so both place their readings at the same times.
	 */
	static final long T0 = 1773900000000L;

	@Before
	public void setUp() {
		for (int i = 0; i < 3; i++)
			Readings.insert(T0 - i * Readings.DAY, 101 + i, "PREMEAL", "c" + i, "blood");
	}

	static DisclosureActivity open(int position) {
		DisclosureActivity pager = Robolectric.buildActivity(DisclosureActivity.class,
				new Intent().putExtra("position", position)).setup().get();
		// Runs the work the activity posted to the main looper, so the pages exist before the test
		// looks at them.
		shadowOf(Looper.getMainLooper()).idle();
		return pager;
	}

	/** The page view the pager shows now. */
	static View page(DisclosureActivity d) {
		ViewPager pager = d.findViewById(R.id.pager);
		String number = (pager.getCurrentItem() + 1) + " of 3";
		// The pager can hold neighbouring pages as children too, so the current page is found by
		// its own index text; item 1, for example, shows "2 of 3".
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.pageIndexTextview)).getText().toString().equals(number))
				return page;
		}
		throw new AssertionError("no page " + number);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnTheTappedReadingAndPagesThroughWithItsNumber() {
		DisclosureActivity d = open(1);
		assertEquals("102", text(page(d), R.id.glcResult));
		assertEquals("c1", text(page(d), R.id.commentEditTextHolo));
		assertEquals("2 of 3", text(d.getWindow().getDecorView(), R.id.textView_ActDisClosure_PageNo));

		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("103", text(page(d), R.id.glcResult));
		assertEquals("3 of 3", text(d.getWindow().getDecorView(), R.id.textView_ActDisClosure_PageNo));
		// On the last page the Next control is hidden.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.textView_ActDisClosure_Next).getVisibility());
	}

	@Test
	public void deleteRemovesTheShownReadingAfterYesAndSmsCarriesIt() {
		DisclosureActivity d = open(1);
		shadowOf(d).clickMenuItem(R.id.menu_sms);
		String body = shadowOf(d).getNextStartedActivity().getStringExtra("sms_body");
		assertTrue(body, body.contains(" : 102 mg/dL") && body.contains(" : c1"));

		shadowOf(d).clickMenuItem(R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Readings.count());
		// Readings.row gives an empty string once no row has that time.
		assertEquals("", Readings.row(T0 - Readings.DAY));
		assertEquals(MainActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEditChangesEventAndCommentAndKeepsTheRestAsStored() {
		DisclosureActivity d = open(1);
		page(d).findViewById(R.id.resultNextBtn).performClick();
		Intent edit = shadowOf(d).getNextStartedActivity();
		assertEquals(DisclosurepageModify.class.getName(), edit.getComponent().getClassName());

		DisclosurepageModify m = Robolectric.buildActivity(DisclosurepageModify.class, edit).setup().get();
		m.findViewById(R.id.resultMedicineBtn).performClick();
		((EditText) m.findViewById(R.id.commentEditTextHolo)).setText("new, \"note\"");
		m.findViewById(R.id.resultNextBtn).performClick();

		// The event key becomes MEDICINE and the comment is stored as typed, comma and quotes
		// included; the value and the device fields keep what Readings.insert stored.
		assertEquals("glc=102 commantimage=MEDICINE commant=new, \"note\" advalue=ad102 tempvalue=25 fwver=fw1.0 serialnum=SN102",
				Readings.row(T0 - Readings.DAY));
		// The edit rewrote the row in place rather than adding one.
		assertEquals(3, Readings.count());
	}
}
