package com.lorvevan.gmateon.co;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.lorvevan.gmateon.R;
import com.lorvevan.libmicrocom.LibCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PHCommonTest {
	private Context context;
	private SharedPreferences pref;
	private Locale locale;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		pref = context.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
		locale = Locale.getDefault();
		country("", "");
	}

	@After
	public void tearDown() {
		LibCommon.fixedUnitInfo = "0";
		Locale.setDefault(locale);
	}

	private void country(String sim, String network) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso(sim);
		shadowOf(tm).setNetworkCountryIso(network);
	}

	@Test
	public void unitFollowsTheMeterThenTheCountryThenTheStoredChoice() {
		assertEquals("mg/dL", PHCommon.getUniSetInfo());

		country("gb", "us");
		PHCommon.unitSet();
		assertEquals("mmol/L", PHCommon.getUniSetInfo());

		LibCommon.fixedUnitInfo = "1";
		PHCommon.unitSet();
		assertEquals("mg/dL", PHCommon.getUniSetInfo());

		LibCommon.fixedUnitInfo = "0";
		pref.edit().putBoolean("autoUnitSet", false).putString("UnitSet", "mg/dL").commit();
		PHCommon.unitSet();
		assertEquals("mg/dL", PHCommon.getUniSetInfo());
	}

	@Test
	public void autoSetUnitOffersAutoNothingOrTheMetersUnit() {
		country("", "kr");
		assertEquals("kr", PHCommon.checkCountryCode(context));
		assertEquals("auto", PHCommon.getAutoSetUnit(true));

		LibCommon.fixedUnitInfo = "2";
		assertEquals("mmol/L", PHCommon.getAutoSetUnit(true));

		LibCommon.fixedUnitInfo = "0";
		country("", "");
		Locale.setDefault(new Locale("en"));
		assertEquals("", PHCommon.getAutoSetUnit(true));
	}

	@Test
	public void countriesMapToTheirUnit() {
		assertEquals("mg/dL", PHCommon.checkInternational("us"));
		assertEquals("mg/dL", PHCommon.checkInternational("KR"));
		assertEquals("mmol/L", PHCommon.checkInternational("gb"));
	}

	@Test
	public void labelsAndAttachmentOrder() {
		assertEquals(context.getString(R.string.POSTMEAL), PHCommon.getEventString("POSTMEAL"));
		assertEquals(context.getString(R.string.CONTROLTEST), PHCommon.getEventString("CONTROL"));
		assertEquals("", PHCommon.getEventString(""));
		assertArrayEquals(new String[] { "CSV", "PDF", "Excel" }, PHCommon.getAttatchOptions());
	}

	@Test
	public void suppliesAreKeptAcrossARestart() {
		PHCommon.nTotalStripCnt = 25;
		PHCommon.nTotalLancetCnt = 999;
		PHCommon.setManageSuppliesInfo();
		PHCommon.nTotalStripCnt = 0;
		PHCommon.nTotalLancetCnt = 0;
		PHCommon.getManageSuppliesInfo();
		assertEquals(25, PHCommon.nTotalStripCnt);
		assertEquals(999, PHCommon.nTotalLancetCnt);
	}
}
