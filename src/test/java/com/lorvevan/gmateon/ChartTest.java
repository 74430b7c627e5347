/*
 * Checks the chart screen against ten blood readings at noon, placed on the last day inside and
 * the first day outside each window, plus two control readings. For each of the five tabs, check
 * works out the expected average from the readings younger than the window and compares it with
 * the chart title. It also checks that the x axis covers the window's days up to the next local
 * midnight, and that every blood reading is drawn oldest first. The chart's renderer and dataset
 * are read through MainScreenTest.field.
 */
package com.lorvevan.gmateon;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
	/** Blood readings at noon, this many days back: the last day in and the first day out of each window. */
	private static final int[] DAYS = { 0, 1, 6, 7, 13, 14, 29, 30, 59, 60 };
	/**
	 * GLC[i] is the reading DAYS[i] days back; the 7-day window averages 101, 180 and 95 to 125 by
	 * integer division.
	 */
	private static final int[] GLC = { 101, 180, 95, 250, 130, 77, 310, 64, 142, 205 };
	private static final int[] WINDOWS = { 1, 7, 14, 30, 60 };
	private static final int[] TABS = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 };
	private static final int[] TITLES = { R.string.CHART_1DAY_AVERAGE_TITLE, R.string.CHART_7DAY_AVERAGE_TITLE,
			R.string.CHART_14DAY_AVERAGE_TITLE, R.string.CHART_30DAY_AVERAGE_TITLE, R.string.CHART_60DAY_AVERAGE_TITLE };
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Not final: the time zone test replaces it with a calendar in the new zone before calling
	 * setUp again.
	 */
	private Calendar noon = Calendar.getInstance();

	@Before
	public void setUp() {
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		noon.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < DAYS.length; i++)
			Readings.insert(time(i), GLC[i], "PREMEAL", "", "blood");
		// Control readings, the newest row among them, count in no average and are not drawn.
		Readings.insert(noon.getTimeInMillis() + 3600000, 590, "CONTROL", "", "control");
		// This one falls six days and one hour back, inside every window from 7 days on, so an
		// average that counted it would change.
		Readings.insert(time(2) + 3600000, 20, "CONTROL", "", "control");
	}

	@After
	public void tearDown() {
		// The default zone is JVM-wide, so the zone the Kiritimati test sets would otherwise carry
		// into later tests.
		TimeZone.setDefault(zone);
	}

	private long time(int i) {
		return noon.getTimeInMillis() - DAYS[i] * Readings.DAY;
	}

	@Test
	public void fiveTabsChartTheBloodReadingsUnderTheAverageOfTheirWindow() throws Exception {
		check(false);
	}

	@Test
	public void inMmolTheAveragesAndPointsAreDividedBy18() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE).edit()
				.putString("UnitSet", "mmol/L").commit();
		check(true);
	}

	/** Fourteen hours ahead of UTC, noon is 22:00 UTC the day before; each window still ends at the next local midnight. */
	@Test
	public void aheadOfUtcTheWindowsEndAtTheNextLocalMidnight() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
		// Drops the rows setUp wrote under the old zone, so only readings placed at the new zone's
		// noon remain.
		Readings.db().delete("glcTable", null, null);
		noon = Calendar.getInstance();
		setUp();
		check(false);
	}

	@Test
	public void withOnlyControlReadingsTheChartsOpenEmpty() throws Exception {
		Readings.db().delete("glcTable", "unit = ?", new String[] { "blood" });
		ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
		for (int tab : TABS) {
			ViewGroup view = chart.findViewById(tab);
			// Each tab's chart still has its series, only with no points.
			assertEquals(0, ((XYMultipleSeriesDataset) MainScreenTest.field(view.getChildAt(0), "dataset")).getSeriesAt(0).getItemCount());
		}
	}

	private void check(boolean mmol) throws Exception {
		ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
		assertEquals(0, ((TabHost) chart.findViewById(android.R.id.tabhost)).getCurrentTab());
		Calendar end = (Calendar) noon.clone();
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.set(Calendar.HOUR_OF_DAY, 0);
		for (int t = 0; t < TABS.length; t++) {
			int sum = 0, n = 0;
			for (int i = 0; i < DAYS.length; i++)
				if (DAYS[i] < WINDOWS[t]) {
					sum += GLC[i];
					n++;
				}
			// The int average is taken before formatting: the 7-day window gives 125 mg/dL, or 125
			// / 18 = 6.94, shown as 6.9 mmol/L.
			String average = mmol ? String.format("%.1f mmol/L", sum / n / 18f) : sum / n + " mg/dL";

			ViewGroup tab = chart.findViewById(TABS[t]);
			assertEquals(1, tab.getChildCount());
			XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) MainScreenTest.field(tab.getChildAt(0), "renderer");
			assertEquals(chart.getString(TITLES[t]) + average, renderer.getChartTitle());
			// For the 1-day window the axis runs from today's local midnight to tomorrow's, so the
			// day-0 reading is inside and the day-1 reading is not.
			assertEquals(end.getTimeInMillis() - WINDOWS[t] * Readings.DAY, renderer.getXAxisMin(), 0);
			assertEquals(end.getTimeInMillis(), renderer.getXAxisMax(), 0);

			TimeSeries series = ((XYMultipleSeriesDataset) MainScreenTest.field(tab.getChildAt(0), "dataset")).getSeriesAt(0);
			// Every tab draws all ten blood readings whatever its window; the control readings are
			// not among them.
			assertEquals(DAYS.length, series.getItemCount());
			for (int k = 0; k < DAYS.length; k++) {
				int i = DAYS.length - 1 - k; // oldest first
				assertEquals(time(i), series.getX(k), 0);
				// Points keep one decimal in mmol/L: 101 / 18 = 5.611, times 10 rounds to 56,
				// giving 5.6.
				assertEquals(mmol ? Math.round(GLC[i] / 18.0 * 10) / 10.0 : GLC[i], series.getY(k), 0);
			}
		}
	}
}
