/*
 * Checks the e-mail exports from the main list, the reading pager and the result screen, once for
 * each attachment kind the choice dialog offers. choose clicks a dialog item and checks that the
 * ACTION_SEND intent carries the stored address and the user name. attachment finds the shared
 * file behind the content URI and turns it into text, and assertHolds checks that the expected
 * pieces are there. COMMENT holds a comma, quotes and a '<', so every format must keep it intact;
 * the CSV quotes the field and doubles the quotes inside it.
 */
package com.lorvevan.gmateon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lorvevan.gmateon.co.PHCommon;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The e-mail exports of the main list, the reading pager and the result screen. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	private static final String COMMENT = "sugar < 5, \"snack\"";
	/** As a CSV field holds it: each quote doubled. */
	private static final String CSV_COMMENT = "sugar < 5, \"\"snack\"\"";

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the roots of the first test's sandbox in a static cache.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// choose checks this address and looks for the user name in the subject.
		Readings.pref().edit().putString("UserName", "Kim").putString("emailAddress", "doc@example.org").commit();
		Readings.insert(DisclosureTest.T0, 126, "POSTMEAL", COMMENT, "blood");
		Readings.insert(DisclosureTest.T0 - Readings.DAY, 90, "EXERCISE", "walk", "blood");
	}

	@After
	public void tearDown() {
		// A static flag that outlives the test; LaunchTest shows that a running MainActivity makes
		// the launch screen close itself, so the flag is reset after each test.
		PHCommon.bAppCreated = false;
	}

	/** Picks the attachment kind in the open choice dialog and returns the started ACTION_SEND intent. */
	private static Intent choose(Activity activity, int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("doc@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Kim"));
		return send;
	}

	/** The attached file's text: the CSV as it is, the .xls cell by cell, the PDF's text. */
	private static String attachment(Activity activity, Intent send, String extension) throws Exception {
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.lorvevan.gmateon.provider", uri.getAuthority());
		assertTrue(uri.getLastPathSegment().endsWith(extension));
		// The URI's last segment is the file name inside the GmateSMART folder of the external
		// files directory, where the export writes.
		File file = new File(new File(activity.getExternalFilesDir(null), "GmateSMART"), uri.getLastPathSegment());
		if (extension.equals(".csv"))
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		StringBuilder text = new StringBuilder();
		if (extension.equals(".xls")) {
			try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(file))) {
				// Every cell is read as a string, so a numeric cell would fail the test.
				for (Row row : wb.getSheetAt(0))
					for (Cell cell : row)
						text.append(cell.getStringCellValue()).append('\n');
			}
		} else {
			PdfReader reader = new PdfReader(file.getPath());
			// PdfReader numbers pages from 1.
			for (int page = 1; page <= reader.getNumberOfPages(); page++)
				text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
		}
		return text.toString();
	}

	private static void assertHolds(String text, String... parts) {
		for (String part : parts)
			assertTrue("[" + part + "] in:\n" + text, text.contains(part));
	}

	/**
	 * Indexed by the choice dialog's item: 0 is CSV, 1 is PDF and 2 is XLS.
	 */
	private static final String[] EXTENSIONS = { ".csv", ".pdf", ".xls" };

	@Test
	public void theMainListExportsExactlyTheSelectedReadings() throws Exception {
		// Newest first, the list holds 126, 90, this 55 and the control 160 at positions 0 to 3;
		// selecting 0, 1 and 3 leaves out only the 55.
		Readings.insert(DisclosureTest.T0 - 2 * Readings.DAY, 55, "STRESS", "unselected", "blood");
		Readings.insert(DisclosureTest.T0 - 3 * Readings.DAY, 160, "CONTROL", "", "control");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listView_Main);
		for (int which = 0; which < 3; which++) {
			// The rows are selected anew each round, since each export goes through its own
			// action-mode click.
			MainScreenTest.select(list, R.id.selmenu_email, 0, 1, 3);
			Intent send = choose(main, which);
			String text = attachment(main, send, EXTENSIONS[which]);
			// Only the CSV wraps the comment in quotes, with the quotes inside it doubled.
			assertHolds(text, "Kim", Build.MODEL, "126", "After meal", "90", "Exercise", "walk", "160",
					main.getString(R.string.CONTROLTEST), which == 0 ? "\"" + CSV_COMMENT + "\"" : COMMENT);
			assertTrue(text, !text.contains("unselected"));
			assertHolds(send.getStringExtra(Intent.EXTRA_TEXT), "126 mg/dL", "90 mg/dL");
		}
	}

	@Test
	public void thePagerExportsItsReadingInTheChosenUnit() throws Exception {
		// In mmol/L the newest reading, 126 mg/dL, exports as 126 / 18 = 7.0.
		Readings.pref().edit().putString("UnitSet", "mmol/L").commit();
		DisclosureActivity pager = DisclosureTest.open(0);
		for (int which = 0; which < 3; which++) {
			shadowOf(pager).clickMenuItem(R.id.menu_email);
			Intent send = choose(pager, which);
			String text = attachment(pager, send, EXTENSIONS[which]);
			assertHolds(text, "Kim", Build.MODEL, "7.0", "After meal", which == 0 ? "\"" + CSV_COMMENT + "\"" : COMMENT);
			// The comment walk belongs to the other reading, which the pager's export must leave
			// out.
			assertTrue(text, !text.contains("walk"));
			assertHolds(send.getStringExtra(Intent.EXTRA_TEXT), "7.0 mmol/L", COMMENT);
		}
	}

	/** Where the PDF cannot be written, the mail still opens, as it does for a CSV or .xls that cannot be. */
	@Test
	public void aPdfThatCannotBeWrittenLeavesTheMailToGo() throws Exception {
		DisclosureActivity pager = DisclosureTest.open(0);
		// A plain file takes the export folder's name, so nothing can be written under it.
		assertTrue(new File(pager.getExternalFilesDir(null), "GmateSMART").createNewFile());
		shadowOf(pager).clickMenuItem(R.id.menu_email);
		// choose still finds the ACTION_SEND intent with its address and subject.
		choose(pager, 1);
	}

	@Test
	public void theResultScreenExportsItsReadingAndKeepsTheStoredEventKey() throws Exception {
		ResultActivity result = ResultTest.open("mg/dL", 142);
		result.findViewById(R.id.resultPremealBtn).performClick();
		((EditText) result.findViewById(R.id.commantEditText)).setText(COMMENT);
		// The stored row's time, read from the result screen so the row can be looked up after
		// saving.
		long time = (Long) MainScreenTest.field(result, "lCurrentDateTime");
		for (int which = 0; which < 3; which++) {
			shadowOf(result).clickMenuItem(R.id.menu_email);
			Intent send = choose(result, which);
			assertHolds(attachment(result, send, EXTENSIONS[which]), "Kim", Build.MODEL, "142", "Before meal",
					which == 0 ? "\"" + CSV_COMMENT + "\"" : COMMENT);
			assertHolds(send.getStringExtra(Intent.EXTRA_TEXT), "142 mg/dL", "Before meal");
			// Saves the reading; the export shows the label Before meal, while the row must keep
			// the key PREMEAL.
			result.findViewById(R.id.resultNextBtn).performClick();
			assertTrue(Readings.row(time), Readings.row(time).contains("commantimage=PREMEAL"));
		}
	}
}
