/*
 * Builds the result screen straight from an intent carrying a glucose value, a temperature and an
 * AD value, then checks what it shows, says and plays, and what its next button stores, starts or
 * offers to send. open() signals that speech is ready by hand. A static shadow listener records
 * every media player the screen creates, so assertShown can check that exactly one clip played per
 * opening.
 */
package com.lorvevan.gmateon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
	/**
	 * Shadows of the players created since the last assertShown; the create listener fills it and
	 * assertShown clears it after each check.
	 */
	private final List<ShadowMediaPlayer> played = new ArrayList<>();

	@Before
	public void setUp() {
		// Marks the default locale as available to the shadow speech engine, so the screen can
		// speak in it.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// Every clip source reports a 200 ms duration and no preparation delay, so the players
		// prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
	}

	@After
	public void tearDown() {
		// The listener is static, so it is cleared here; otherwise it would keep adding to this
		// instance's list after the test.
		ShadowMediaPlayer.setCreateListener(null);
	}

	/**
	 * The unit is stored in the app's preferences before the screen is built, so the screen reads
	 * it when it is created; temp 23 and glcad 777 come back as the row's tempvalue and advalue.
	 */
	static ResultActivity open(String unit, int glc) {
		Readings.pref().edit().putString("UnitSet", unit).commit();
		Intent intent = new Intent().putExtra("glc", glc).putExtra("temp", 23).putExtra("glcad", 777);
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		// The speech engine answers that it is ready.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Drains the work posted after the init answer, such as the speech and the clip.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private void assertShown(ResultActivity result, String text, int color, String spoken, int clip) {
		TextView glc = result.findViewById(R.id.glcResult);
		assertEquals(text, glc.getText().toString());
		assertEquals(result.getResources().getColor(color), glc.getCurrentTextColor());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(spoken, shadowOf(tts).getLastSpokenText());
		// Exactly one player was created since the last check; the list is then reset for the next
		// opening.
		assertEquals(1, played.size());
		assertEquals(clip, played.get(0).getSourceResId());
		played.clear();
	}

	@Test
	public void readingIsShownInItsUnitAndColourSpokenThenTheClipPlays() {
		ResultActivity r = open("mg/dL", 120);
		assertShown(r, "120", R.color.glcGeneralColor, r.getString(R.string.tts_result_blood_mgdl, "120"), R.raw.cheers);
		r = open("mg/dL", 40);
		assertShown(r, "40", R.color.glcLowColor, r.getString(R.string.tts_result_blood_mgdl, "40"), R.raw.ah);
		r = open("mg/dL", 700);
		assertShown(r, "HIGH", R.color.glcHighColor, r.getString(R.string.tts_high_glc_result), R.raw.ah);
		// 126 mg/dL shows as 126 / 18 = 7.0 mmol/L.
		r = open("mmol/L", 126);
		assertShown(r, "7.0", R.color.glcGeneralColor, r.getString(R.string.tts_result_blood_mmol, "7.0"), R.raw.cheers);
		// In mmol/L, 15 mg/dL reads LOW rather than a number, just as 700 mg/dL reads HIGH.
		r = open("mmol/L", 15);
		assertShown(r, "LOW", R.color.glcLowColor, r.getString(R.string.tts_low_glc_result), R.raw.ah);
	}

	/** With the range 75..165 mg/dL, 73 is low and 163 normal in mmol/L too, as the list shows them. */
	@Test
	public void mmolReadingsAreMeasuredAgainstTheExactBounds() {
		Readings.pref().edit().putInt("LowGlcRange", 75).putInt("HighGlcRange", 165).commit();
		// 73 lies below 75 and so is low, although 73 / 18 = 4.06 and 75 / 18 = 4.17 are close;
		// 163 lies below 165 and so is normal.
		TextView glc = open("mmol/L", 73).findViewById(R.id.glcResult);
		assertEquals(glc.getResources().getColor(R.color.glcLowColor), glc.getCurrentTextColor());
		glc = open("mmol/L", 163).findViewById(R.id.glcResult);
		assertEquals(glc.getResources().getColor(R.color.glcGeneralColor), glc.getCurrentTextColor());
	}

	@Test
	public void nextStoresTheRowOnceWithTheChosenEventAndCommentAndGoesToMain() throws Exception {
		ResultActivity r = open("mg/dL", 130);
		r.findViewById(R.id.resultStressBtn).performClick();
		((EditText) r.findViewById(R.id.commantEditText)).setText("after lunch");
		r.findViewById(R.id.resultNextBtn).performClick();

		// Only one row, though the event was chosen and the comment typed before next was pressed.
		assertEquals(1, Readings.count());
		// The row's datetime is the screen's private field, read by reflection, so the lookup
		// finds exactly this row.
		long time = (Long) MainScreenTest.field(r, "lCurrentDateTime");
		assertEquals("glc=130 commantimage=STRESS commant=after lunch advalue=777 tempvalue=23 fwver=0 serialnum=0",
				Readings.row(time));
		assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		assertTrue(r.isFinishing());
	}

	@Test
	public void withAutomaticSmsNextAsksAndYesSendsTheReading() {
		Readings.pref().edit().putString("PhoneNumber", "5550000").putBoolean("SENDSMS", true).commit();
		ResultActivity r = open("mg/dL", 98);
		r.findViewById(R.id.resultNextBtn).performClick();
		// Yes on the SMS question; the looper is drained so the SMS intent gets started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent sms = shadowOf(r).getNextStartedActivity();
		assertEquals("smsto:5550000", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(" : 98 mg/dL"));
	}
}
