/*
 * Drives the settings list by row position. open() taps a row, checks the screen it asked for and
 * builds that screen from the intent; back() destroys it and restarts the list so the rows show
 * the new values. Tests read rows through the adapter, read preferences and the glucose table
 * through Readings, and set meter state directly on the static fields of PHCommon, LibCommon and
 * LibComOnParser. Those statics, the default locale and time zone, and the system property named
 * by TREE are shared across tests, so tearDown restores each one.
 */
package com.lorvevan.gmateon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.guide.TroubleShootActivity;
import com.lorvevan.gmateon.settings.ManageSuppliesEdit;
import com.lorvevan.gmateon.settings.Setting;
import com.lorvevan.gmateon.settings.Setting_DoctorEmail;
import com.lorvevan.gmateon.settings.Setting_ManageSupplies;
import com.lorvevan.gmateon.settings.Setting_MeasureDisplay;
import com.lorvevan.gmateon.settings.Setting_MessageNum;
import com.lorvevan.gmateon.settings.Setting_ProductInfo;
import com.lorvevan.gmateon.settings.Setting_Statistics;
import com.lorvevan.gmateon.settings.Setting_Unit;
import com.lorvevan.gmateon.settings.Setting_UserInfomation;
import com.lorvevan.gmateon.util.RangeSeekBar;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libmicrocom.LibCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Names the system property that banner() points at its JSON file; the value it had before the
	 * test is kept so tearDown can restore it.
	 */
	private static final String TREE = "firebase.database.file";
	private final String tree = System.getProperty(TREE);
	/**
	 * Captured when the test instance is made, before any test changes them, and restored in
	 * tearDown.
	 */
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Each banner() call writes a new file here, and the files go when the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<Setting> setting;
	/**
	 * The screen open() last started; back() and count() work on it.
	 */
	private ActivityController<? extends Activity> shown;
	private ListView list;
	/**
	 * The same preferences file the app uses, for seeding values and reading saved ones directly.
	 */
	private SharedPreferences pref;

	@Before
	public void setUp() {
		setting = Robolectric.buildActivity(Setting.class).setup();
		list = setting.get().findViewById(android.R.id.list);
		pref = setting.get().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		PHCommon.nTotalStripCnt = PHCommon.nTotalLancetCnt = 0;
		PHCommon.bBlockBackgroudMode = false;
		LibCommon.igInsertStatus = false;
		LibCommon.fixedUnitInfo = "0";
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
		LibComOnParser.nMeterType = LibComOnParser.nMeterUse = 0;
		LibComOnParser.sSerialNo = LibComOnParser.sFWVersion = LibComOnParser.sPCBVersion = LibComOnParser.sUnit = "";
		if (tree == null)
			System.clearProperty(TREE);
		else
			System.setProperty(TREE, tree);
	}

	/** Taps the row, which must ask for that screen, and starts it in front of Setting. */
	private Activity open(int row, Class<? extends Activity> screen) {
		// The tap only records the started intent on the Setting shadow, so the test takes that
		// intent and builds the screen itself, pausing and stopping Setting as if it had gone
		// behind.
		shadowOf(list).performItemClick(row);
		Intent next = shadowOf(setting.get()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		setting.pause().stop();
		shown = Robolectric.buildActivity(screen, next).setup();
		return shown.get();
	}

	/** Closes that screen and brings Setting back to the front. */
	private void back() {
		shown.pause().stop().destroy();
		// Restarting and resuming Setting lets it refresh its rows from the saved values before
		// they are read.
		setting.restart().resume();
	}

	private String row(int position) {
		// Builds a fresh row view from the adapter, so it shows the adapter's current data rather
		// than a stale view from the screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.settingData)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int shows(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private static boolean checked(Activity screen, int id) {
		return ((CompoundButton) screen.findViewById(id)).isChecked();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void dialog(int button) {
		// Idling after the click lets any work the button posted finish before the assertions run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves the text on the row's screen: the row shows it, and so does the screen opened again. */
	private void save(int row, Class<? extends Activity> screen, int field, String text) {
		type(open(row, screen), field, text);
		click(shown.get(), R.id.saveButton);
		back();
		assertEquals(text, row(row));
		assertEquals(text, text(open(row, screen), field));
		back();
	}

	@Test
	public void nameEmailAndSmsNumberAreKept() {
		save(0, Setting_UserInfomation.class, R.id.User_Name_Textview, "Kim");
		save(3, Setting_DoctorEmail.class, R.id.DoctorEmailTextview, "dr@example.com");

		// Row 4 is the SMS screen: switch1 turns sending on, editText1 takes the number and
		// button1 saves; turning the switch off again makes the row read Off.
		Activity sms = open(4, Setting_MessageNum.class);
		click(sms, R.id.switch1);
		type(sms, R.id.editText1, "5551234");
		click(sms, R.id.button1);
		back();
		assertEquals("5551234", row(4));
		sms = open(4, Setting_MessageNum.class);
		assertTrue(checked(sms, R.id.switch1));
		assertEquals("5551234", text(sms, R.id.editText1));
		click(sms, R.id.switch1);
		click(sms, R.id.button1);
		back();
		assertEquals("Off", row(4));
	}

	@Test
	public void unitIsKeptByHandOrByCountryUnlessTheMeterFixesIt() {
		TelephonyManager phone = (TelephonyManager) setting.get().getSystemService(Context.TELEPHONY_SERVICE);
		// With a network country of gb, the automatic unit is on and gives mmol/L, and the manual
		// choices stay hidden.
		shadowOf(phone).setNetworkCountryIso("gb");
		Activity unit = open(2, Setting_Unit.class);
		assertTrue(checked(unit, R.id.switch1));
		assertEquals(View.GONE, shows(unit, R.id.AutoUnitLayout));
		back();
		assertEquals("Automatic (mmol/L)", row(2));

		unit = open(2, Setting_Unit.class);
		// Switching automatic off starts from the unit it had chosen, mmol/L, and then mg/dL is
		// picked by hand.
		click(unit, R.id.switch1);
		assertTrue(checked(unit, R.id.radioButton2));
		click(unit, R.id.radioButton1);
		back();
		assertEquals("mg/dL", row(2));
		unit = open(2, Setting_Unit.class);
		assertFalse(checked(unit, R.id.switch1));
		assertTrue(checked(unit, R.id.radioButton1));
		back();

		LibCommon.fixedUnitInfo = "2"; // the meter reports mmol/L only
		unit = open(2, Setting_Unit.class);
		// A unit fixed by the meter hides both the automatic and the mg/dL choices and leaves
		// mmol/L checked.
		assertEquals(View.GONE, shows(unit, R.id.linearLayout_ActSettingUnit_AutoSet));
		assertEquals(View.GONE, shows(unit, R.id.linearLayout_ActSettingUnit_mgdl));
		assertTrue(checked(unit, R.id.radioButton2));
		back();
		assertEquals("mmol/L", row(2));

		LibCommon.fixedUnitInfo = "0";
		shadowOf(phone).setNetworkCountryIso("");
		Locale.setDefault(new Locale("en")); // no SIM, no network and no country in the locale: no automatic unit
		unit = open(2, Setting_Unit.class);
		assertEquals(View.GONE, shows(unit, R.id.linearLayout_ActSettingUnit_AutoSet));
	}

	private static void drag(View bar, float from, float to) {
		// Touches at the bar's vertical middle, down then move then up at 0, 10 and 20 ms, so the
		// bar takes them as one drag.
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
	}

	@SuppressWarnings("unchecked")
	private RangeSeekBar<Integer> bar() {
		// The range bar is the first child the display screen puts into DPLayout.
		return (RangeSeekBar<Integer>) ((ViewGroup) open(5, Setting_MeasureDisplay.class).findViewById(R.id.DPLayout)).getChildAt(0);
	}

	@Test
	public void glucoseRangeIsDraggedAndKeptLowNeverAboveHigh() {
		RangeSeekBar<Integer> bar = bar();
		// The defaults are 50 to 250 mg/dL.
		assertEquals(50, (int) bar.getSelectedMinValue());
		assertEquals(250, (int) bar.getSelectedMaxValue());
		drag(bar, bar.getWidth(), bar.getWidth() / 2f); // the upper thumb is nearer the right end
		// A drag that stays at the left end.
		drag(bar, 0, 0);
		back();

		bar = bar();
		// Reopened, the screen shows the saved range of 0 to 300.
		assertEquals(0, (int) bar.getSelectedMinValue());
		assertEquals(300, (int) bar.getSelectedMaxValue());
		// Dragging the lower thumb across the whole bar stops it at the upper value, so both ends
		// read 300.
		drag(bar, 0, bar.getWidth());
		assertEquals(300, (int) bar.getSelectedMinValue());
		assertEquals(300, (int) bar.getSelectedMaxValue());
	}

	private CompoundButton speech() {
		return list.getAdapter().getView(6, null, list).findViewById(R.id.switch_Settings_Item);
	}

	@Test
	public void speechSwitchIsKeptAndResetRestoresDefaultsAfterYes() {
		// The switch stays disabled until the speech engine reports ready through onInit.
		assertFalse(speech().isEnabled());
		setting.get().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
		assertTrue(speech().isEnabled() && speech().isChecked());
		speech().performClick();
		// Destroying Setting and building it again through setUp checks that the switch was saved,
		// not just toggled in the view.
		setting.pause().stop().destroy();
		setUp();
		setting.get().onInit(TextToSpeech.SUCCESS);
		assertFalse(speech().isChecked());
		assertEquals("Off", row(6));

		// Every value is set away from its default, so the reset's effect shows on each one.
		pref.edit().putString("UserName", "Kim").putString("emailAddress", "dr@example.com").putBoolean("SENDSMS", true)
				.putString("PhoneNumber", "555").putInt("LowGlcRange", 0).putInt("HighGlcRange", 300)
				.putInt("TotalStripCnt", 5).putInt("TotalLancetCnt", 7).commit();
		// Row 10 asks before resetting; No leaves the name as it was.
		shadowOf(list).performItemClick(10);
		dialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Kim", pref.getString("UserName", ""));
		shadowOf(list).performItemClick(10);
		dialog(DialogInterface.BUTTON_POSITIVE);
		// Yes clears the name and email, turns SMS off and speech on, restores the 50 to 250 range
		// and sets both supply counts to zero.
		assertEquals("", row(0) + row(3));
		assertEquals("Off", row(4));
		assertEquals("On", row(6));
		assertEquals(50, pref.getInt("LowGlcRange", -1));
		assertEquals(250, pref.getInt("HighGlcRange", -1));
		assertEquals(0, pref.getInt("TotalStripCnt", -1) + pref.getInt("TotalLancetCnt", -1));
	}

	@Test
	public void statisticsCountAndAverageBloodAndInitializeEmptiesAfterYes() {
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		int[] days = { 0, 6, 7, 20, 40, 100, 400 };
		int[] glc = { 120, 95, 200, 150, 88, 175, 300 };
		// Seven blood readings, each at noon the given number of days back.
		for (int i = 0; i < days.length; i++)
			Readings.insert(noon.getTimeInMillis() - days[i] * Readings.DAY, glc[i], "PREMEAL", "", "blood");
		// A reading with the control unit two days back; it counts in the total and the control
		// figures but not among the blood readings.
		Readings.insert(noon.getTimeInMillis() - 2 * Readings.DAY, 500, "CONTROL", "", "control");

		Activity stats = open(1, Setting_Statistics.class);
		// 8 readings in all: 7 blood and 1 control.
		assertEquals("8 times", text(stats, R.id.textView2));
		assertEquals("7 times", text(stats, R.id.textView4));
		assertEquals("1 time", text(stats, R.id.textView6));
		int[] windows = { 7, 14, 30, 60, 365 };
		int[] ids = { R.id.textView9, R.id.textView10, R.id.textView12, R.id.textView13, R.id.textView15,
				R.id.textView16, R.id.textView18, R.id.textView19, R.id.textView21, R.id.textView22 };
		// Each window counts the blood readings fewer than that many days back and shows their
		// integer average. For 7 days that is days 0 and 6, (120 + 95) / 2 = 107 mg/dL. The 14-day
		// window adds day 7, 415 / 3 = 138, and the day-400 reading falls in no window.
		for (int w = 0; w < windows.length; w++) {
			int n = 0, sum = 0;
			for (int i = 0; i < days.length; i++)
				if (days[i] < windows[w]) {
					n++;
					sum += glc[i];
				}
			assertEquals(n + " times", text(stats, ids[2 * w]));
			assertEquals(sum / n + " mg/dL", text(stats, ids[2 * w + 1]));
		}

		// With mmol/L chosen by hand, a newly built screen shows the 7-day average as the integer
		// 107 divided by 18, so 5.9 mmol/L.
		pref.edit().putBoolean("autoUnitSet", false).putString("UnitSet", "mmol/L").commit();
		assertEquals(String.format("%.1f mmol/L", (120 + 95) / 2 / 18f),
				text(Robolectric.buildActivity(Setting_Statistics.class).setup().get(), R.id.textView10));

		// Initialize asks first: No keeps all 8 rows, and Yes deletes every row and closes the
		// screen.
		click(stats, R.id.button1);
		dialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(8, Readings.count());
		click(stats, R.id.button1);
		dialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Readings.count());
		assertTrue(stats.isFinishing());
	}

	/** Fourteen hours ahead of UTC, noon is 22:00 UTC the day before; the week still ends at the next local midnight. */
	@Test
	public void statisticsWindowsEndAtTheNextLocalMidnightAheadOfUtc() {
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		Readings.insert(noon.getTimeInMillis(), 120, "PREMEAL", "", "blood");
		// Seven days before noon falls outside the week that ends at the next local midnight, so
		// only the 120 reading counts.
		Readings.insert(noon.getTimeInMillis() - 7 * Readings.DAY, 200, "PREMEAL", "", "blood");
		Activity stats = open(1, Setting_Statistics.class);
		assertEquals("1 time", text(stats, R.id.textView9));
		assertEquals("120 mg/dL", text(stats, R.id.textView10));
	}

	@Test
	public void productInformationShowsAppPhoneAndConnectedMeter() {
		Activity info = open(7, Setting_ProductInfo.class);
		assertEquals("2.2.6", text(info, R.id.textView2));
		assertEquals(Build.VERSION.RELEASE, text(info, R.id.textView_ActSettingProductInfo_OSVer));
		assertEquals(Build.MODEL, text(info, R.id.textView_ActSettingProductInfo_DevModel));
		// The meter details stay hidden until a meter is inserted.
		assertEquals(View.GONE, shows(info, R.id.InfoLinearLayout));

		// A meter of the newer protocol answers its device information.
		LibCommon.igInsertStatus = true;
		LibComOnParser.nMeterType = 200;
		LibComOnParser.nMeterUse = 110;
		LibComOnParser.sSerialNo = "1100012345";
		LibComOnParser.sFWVersion = "123";
		LibComOnParser.sPCBVersion = "045";
		LibComOnParser.sUnit = "1";
		// Back on the list, row 7 joins the firmware, the PCB version and the unit with dots:
		// 123.045.1.
		back();
		assertEquals("App version 2.2.6 / Meter firmware 123.045.1", row(7));
		info = open(7, Setting_ProductInfo.class);
		assertEquals(View.VISIBLE, shows(info, R.id.InfoLinearLayout));
		assertEquals("USB glucose meter", text(info, R.id.textView5));
		assertEquals("1100012345", text(info, R.id.textView7));
		assertEquals("123.045.1", text(info, R.id.textView9));

		back();
		// One of the older protocol, a ketone meter that sent no firmware.
		LibComOnParser.nMeterType = 100;
		LibComOnParser.nMeterUse = 112;
		LibComOnParser.sFWVersion = "";
		info = open(7, Setting_ProductInfo.class);
		// With the older type, textView5 shows the serial number, and an empty firmware reads as
		// 000.000.0.
		assertEquals("1100012345", text(info, R.id.textView5));
		assertEquals("000.000.0", text(info, R.id.textView9));
	}

	/** Saves the count on the supply row's screen: the limit message, or null when it was taken. */
	private String count(int row, String count) {
		// The supplies screen is stopped while the edit screen runs and restarted afterwards, so
		// its counts refresh from what was saved.
		click(shown.get(), row);
		Intent next = shadowOf(shown.get()).getNextStartedActivity();
		shown.pause().stop();
		Activity edit = Robolectric.buildActivity(ManageSuppliesEdit.class, next).setup().get();
		type(edit, R.id.editText_ActManageSupplies_Input, count);
		click(edit, R.id.button_ActManageSupplies_Save);
		shown.restart().resume();
		return edit.isFinishing() ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void suppliesTake0To999AndReorderOpensItsAddress() {
		pref.edit().putInt("TotalStripCnt", 5).putInt("TotalLancetCnt", 7).commit();
		Activity supplies = open(9, Setting_ManageSupplies.class);
		assertEquals(supplies.getString(R.string.setting__stripss_edit_limit),
				count(R.id.linearLayout_ManageSupplies_Item01, "1000"));
		assertEquals("5", text(supplies, R.id.textView_ManageSupplies_ItemCnt01));
		assertNull(count(R.id.linearLayout_ManageSupplies_Item01, "999"));
		assertEquals("999", text(supplies, R.id.textView_ManageSupplies_ItemCnt01));
		assertNull(count(R.id.linearLayout_ManageSupplies_Item02, "0"));
		assertEquals("0", text(supplies, R.id.textView_ManageSupplies_ItemCnt02));
		// A lancet count of 0 makes textView_ManageSupplies_Item02 invisible.
		assertEquals(View.INVISIBLE, shows(supplies, R.id.textView_ManageSupplies_Item02));

		click(supplies, R.id.linearLayout_ManageSupplies_Item03);
		Intent web = shadowOf(supplies).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The third item opens the reorder address as a view intent.
		assertEquals(PHCommon.getReorderUrl(), web.getDataString());
	}

	@Test
	public void troubleshootingShowsItsGuide() {
		Activity guide = open(8, TroubleShootActivity.class);
		// The guide text is the first child of the scroll view that fills the content frame.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(guide.getString(R.string.troubleshoot_guide), ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	/** The banner's visibility once the database, saying so, answered the supplies screen. */
	private int banner(String isBannerOn) throws Exception {
		String json = "{\"banner\": {\"isBannerOn\": " + isBannerOn + "}}";
		// Each call writes a fresh JSON file and points the TREE property at it, so the screen
		// built next reads this answer.
		System.setProperty(TREE, Files.write(folder.newFile().toPath(), json.getBytes()).toString());
		Activity supplies = Robolectric.buildActivity(Setting_ManageSupplies.class).setup().get();
		// Idling runs the database answer the screen posted before the banner is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shows(supplies, R.id.iv_banner);
	}

	@Test
	public void bannerShowsInKoreaOnlineWhenTheDatabaseSaysSo() throws Exception {
		TelephonyManager phone = (TelephonyManager) setting.get().getSystemService(Context.TELEPHONY_SERVICE);
		// The banner shows only when all three hold: SIM country kr, a connected network and
		// isBannerOn true. Dropping any one of them hides it.
		shadowOf(phone).setSimCountryIso("kr");
		ConnectivityManager net = (ConnectivityManager) setting.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertEquals(View.VISIBLE, banner("true"));
		assertEquals(View.GONE, banner("false"));
		shadowOf(phone).setSimCountryIso("us");
		assertEquals(View.GONE, banner("true"));
		shadowOf(phone).setSimCountryIso("kr");
		shadowOf(net).setActiveNetworkInfo(null);
		assertEquals(View.GONE, banner("true"));
	}
}
