package com.lorvevan.gmateon.co;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.lorvevan.gmateon.R;
import com.lorvevan.libmicrocom.LibCommon;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State and rules shared by every screen: the unit, the supplies counts, labels, speech and the
 * background timer. It holds the application Context, given once at process start.
 */
public class PHCommon {

	private static final String TAG = "PHCommon";

	public static boolean bAppCreated = false;
	/**
	 * Set just before the app hands the user to SMS, mail or the browser.
	 */
	public static boolean bBlockBackgroudMode = false;
	public static String SMS_MSG = "";
	public static int nTotalStripCnt = 0;
	public static int nTotalLancetCnt = 0;

	private static Context appContext;

	/**
	 * Countries whose meters report blood glucose in mg/dL; every other country uses mmol/L.
	 */
	private static final List<String> MGDL_COUNTRIES = Arrays.asList("us", "kr", "jp", "tw", "fr",
			"it", "es", "pt", "be", "at", "de", "gr", "pl", "il", "eg", "in", "id", "th", "ph", "vn",
			"mx", "br", "ar", "cl", "co", "pe", "ve", "ec", "uy", "do");

	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	private static Timer mActivityTransitionTimer;
	private static TimerTask mActivityTransitionTimerTask;
	private static boolean wasInBackground = false;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	private static SharedPreferences getPref() {
		return appContext.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
	}

	public static String getUniSetInfo() {
		return getPref().getString("UnitSet", "mg/dL");
	}

	/**
	 * A meter that fixes its unit wins; else, with "autoUnitSet" on, the country's unit; else the
	 * stored choice stays.
	 */
	public static void unitSet() {
		String unit = getAutoSetUnit(true);
		if (unit.equals("auto")) {
			if (!getPref().getBoolean("autoUnitSet", true))
				return;
			unit = checkInternational(checkCountryCode(appContext));
		} else if (unit.length() == 0) {
			return;
		}
		getPref().edit().putString("UnitSet", unit).commit();
	}

	/**
	 * The meter's fixed unit when bMeterUnit is set and a meter fixes one, else "auto" when the
	 * country is known and "" when it is not.
	 */
	public static String getAutoSetUnit(boolean bMeterUnit) {
		if (bMeterUnit) {
			if (LibCommon.fixedUnitInfo.equals(String.valueOf(LibCommon.UNIT_TYPE_MG)))
				return "mg/dL";
			if (LibCommon.fixedUnitInfo.equals(String.valueOf(LibCommon.UNIT_TYPE_MMol)))
				return "mmol/L";
		}
		return checkCountryCode(appContext).length() > 0 ? "auto" : "";
	}

	/**
	 * The device's two-letter country, lower case: SIM, then network, then locale.
	 */
	public static String checkCountryCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm == null ? null : tm.getSimCountryIso();
		if (country == null || country.length() != 2)
			country = tm == null ? null : tm.getNetworkCountryIso();
		if (country == null || country.length() != 2)
			country = Locale.getDefault().getCountry();
		return country == null ? "" : country.toLowerCase(Locale.US);
	}

	public static String checkInternational(String country) {
		return MGDL_COUNTRIES.contains(country.toLowerCase(Locale.US)) ? "mg/dL" : "mmol/L";
	}

	/**
	 * Sets the speech language to the app's locale; true when the engine has that language.
	 */
	public static boolean setTTSConfigDef(TextToSpeech tts) {
		int result = tts.setLanguage(appContext.getResources().getConfiguration().locale);
		return result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
	}

	/**
	 * The attachment choices: 0 CSV, 1 PDF, 2 Excel.
	 */
	public static String[] getAttatchOptions() {
		return new String[] { "CSV", "PDF", "Excel" };
	}

	public static String getEventString(String key) {
		if (key.equals("PREMEAL"))
			return appContext.getString(R.string.PREMEAL);
		if (key.equals("POSTMEAL"))
			return appContext.getString(R.string.POSTMEAL);
		if (key.equals("EXERCISE"))
			return appContext.getString(R.string.EXERCISE);
		if (key.equals("STRESS"))
			return appContext.getString(R.string.STRESS);
		if (key.equals("MEDICINE"))
			return appContext.getString(R.string.MEDICINE);
		if (key.equals("CONTROL"))
			return appContext.getString(R.string.CONTROLTEST);
		return key;
	}

	public static void getManageSuppliesInfo() {
		nTotalStripCnt = getPref().getInt("TotalStripCnt", 0);
		nTotalLancetCnt = getPref().getInt("TotalLancetCnt", 0);
	}

	public static void setManageSuppliesInfo() {
		getPref().edit().putInt("TotalStripCnt", nTotalStripCnt)
				.putInt("TotalLancetCnt", nTotalLancetCnt).commit();
	}

	public static String getReorderUrl() {
		return appContext.getString(R.string.reorder_url);
	}

	/**
	 * Started on pause: unless a resume stops it first, the app is marked as gone to the
	 * background.
	 */
	public static void startActivityTransitionTimer() {
		mActivityTransitionTimer = new Timer();
		mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				wasInBackground = true;
			}
		};
		mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public static void stopActivityTransitionTimer() {
		if (mActivityTransitionTimerTask != null)
			mActivityTransitionTimerTask.cancel();
		if (mActivityTransitionTimer != null)
			mActivityTransitionTimer.cancel();
		wasInBackground = false;
	}

	public static void checkBackgroud() {
		if (wasInBackground)
			PHLib.LOGe(TAG, "returned from background, blocked:" + bBlockBackgroudMode);
		bBlockBackgroudMode = false;
	}
}
