/*
 * Reads glucose records from a local SQLite table and draws five time charts, one per tab,
 * spanning 1, 7, 14, 30 and 60 days that end at the local midnight after the newest blood record.
 * onPostCreate first picks the unit string and y-axis range, then builds the tabs, then calls
 * openChart for each tab index 0 to 4. Each openChart call queries the table, fills one time
 * series, asks getBloodGLCAverage for the window's mean to put in the title, and adds the chart
 * view to that tab's layout. The unit and y-axis fields must be set before any chart is built,
 * because openChart reads them.
 */
package com.lorvevan.gmateon;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Tab indexes 0 to 4 are used throughout as the chart type passed to openChart, getBloodCountRange
 * and getBloodGLCAverage.
 */
public class ChartActivity extends BaseActivity {
	private GraphicalView mChart;
	TabHost tabHost;
	/**
	 * Replaced with a new helper by every query method and closed at the end of that method, so it
	 * is never kept open between calls.
	 */
	SmartDBHelper glcHelper;
	/**
	 * Set in onPostCreate from the unit setting, and used both as the y-axis bounds and as the y
	 * part of the pan and zoom limits.
	 */
	double yAxisMinValue, yAxisMaxValue;

	/**
	 * Milliseconds in one day, 86,400,000; every window length is a multiple of it.
	 */
	final long one_day = 24 * 60 * 60 * 1000;
	/**
	 * The leading space lets the string be appended straight after a number in chart titles, and
	 * openChart compares against " mmol/L" with the space to decide which unit to plot.
	 */
	String mainUnitStr = "";
	String averageValueStr = "";

	/**
	 * Column positions matter: queries select date, time, glc, commantimage, commant, datetime,
	 * unit, ... in that order, so index 2 is the glucose text, 5 is the datetime read as epoch
	 * milliseconds, and 6 is the unit column that is compared to "blood".
	 */
	class SmartDBHelper extends SQLiteOpenHelper {
		public static final String DB_NAME = "GMATESMARTDB.db";
		public static final int DB_VERSION = 1;

		public SmartDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE glcTable ( "
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "date TEXT, " 
					+ "time TEXT," 
					+ "glc TEXT,"
					+ "commantimage TEXT," 
					+ "commant TEXT," 
					+ "datetime REAL," 
					+ "unit TEXT," 
					+ "advalue TEXT," 
					+ "tempvalue TEXT,"
					+ "fwver TEXT,"
					+ "serialnum TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops every stored row before recreating the empty table.
			db.execSQL("DROP TABLE IF EXISTS glcTable");
			onCreate(db);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// set Unit string
		if (PHCommon.getUniSetInfo().equals("mmol/L")) {
			// 33.3 mmol/L is 600 mg/dL divided by 18, so both units get the same top of the y
			// axis.
			yAxisMinValue = 0;
			yAxisMaxValue = 33.3;
			mainUnitStr = " mmol/L";
		} else {
			yAxisMinValue = 0;
			yAxisMaxValue = 600;
			mainUnitStr = " mg/dL";
		}
		// set tabs
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id instead of being hosted
		// by a TabActivity.
		tabHost.setup();
		
		// Tab for Day
		TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(getResources().getString(
				R.string.CHART_1DAY_TITLE));
		tabHost.addTab(spec);

		// Tab for Week
		spec = tabHost.newTabSpec("tag2");
		spec.setContent(R.id.tab2);
		spec.setIndicator(getResources().getString(
				R.string.CHART_7DAY_TITLE));
		tabHost.addTab(spec);

		// Tab for 2Week
		spec = tabHost.newTabSpec("tag3");
		spec.setContent(R.id.tab3);
		spec.setIndicator(getResources().getString(
				R.string.CHART_14DAY_TITLE));
		tabHost.addTab(spec);

		// Tab for 30Days
		spec = tabHost.newTabSpec("tag4");
		spec.setContent(R.id.tab4);
		spec.setIndicator(getResources().getString(
				R.string.CHART_30DAY_TITLE));
		tabHost.addTab(spec);

		// Tab for 60Days
		spec = tabHost.newTabSpec("tag5");
		spec.setContent(R.id.tab5);
		spec.setIndicator(getResources().getString(
				R.string.CHART_60DAY_TITLE));
		tabHost.addTab(spec);

		// initialize to first Tab
		tabHost.setCurrentTab(0);

		// Create Chart
		openChart(0);
		// Each call opens the database twice, once for its own query and once through
		// getBloodGLCAverage; types 0 to 4 map to the layouts tab1 to tab5.
		openChart(1);
		openChart(2);
		openChart(3);
		openChart(4);

	}

	/**
	 * Plots every blood row in the table, but sets the visible x range to the nType window that
	 * ends at lastDateTime; if the table has no blood rows, the series stays empty and
	 * lastDateTime stays 0.
	 */
	private void openChart(int nType) {
		TimeSeries dataset1 = null;
		dataset1 = new TimeSeries("glucose result");

		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		// Ascending order lets the backward scan start at the newest row and the forward pass add
		// points in time order.
		Cursor cursor = db.rawQuery(
				"SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable "
						+ "order by datetime asc", null);

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		long lastDateTime = 0;
		long timeOfDay;
		long currentTime = calendar.getTimeInMillis();
		// The zone offset is taken once for the current instant and applied to every row when
		// finding local midnight.
		int diff = calendar.getTimeZone().getOffset(currentTime);

		// find the latest blood record and take the end of its day
		if (cursor.moveToLast()) do {
			// Walks back from the newest row until a row's unit column is "blood"; rows of other
			// units are skipped.
			if (cursor.getString(6).equals("blood")) {
				long longTime = cursor.getLong(5);
				timeOfDay = (longTime + diff) % one_day;
				Log.d("My Tag", "temp: " + timeOfDay);
				// Adds the rest of the local day, which gives the next local midnight. Example:
				// with a UTC+9 offset, a reading at 20:00 UTC is 05:00 local, and adding 19 h
				// gives 15:00 UTC, which is 00:00 local the next day.
				lastDateTime = longTime + (one_day - timeOfDay);
				Log.d("My Tag", "lastDateTime: " + new Date(lastDateTime));
				// Rewinds so the next loop starts at the oldest row. If no row is "blood",
				// lastDateTime stays 0 and nothing is plotted.
				cursor.moveToFirst();
				break;
			}
			cursor.moveToPrevious();
		} while (!cursor.isBeforeFirst());

		// Starts from the first row because the scan above rewound the cursor before breaking.
		if (lastDateTime != 0) do {

			if (cursor.getString(6).equals("blood")) {
				long longTime = cursor.getLong(5);
				// The glucose column is text and must hold an integer; any other content throws
				// NumberFormatException.
				int glcvalue = Integer.parseInt(cursor.getString(2));
				double dGLCvalue = glcvalue;
				// Rounds to one decimal: 100 mg/dL gives 5.555, then 55.55 after scaling, which
				// rounds to 56, giving 5.6 mmol/L.
				double dMMOLvalue = ((double) Math
						.round((float) (dGLCvalue / 18.0) * 10)) / 10;
				Date timeDA = new Date(longTime);
				if (mainUnitStr.equals(" mmol/L")) {
					dataset1.add(timeDA, dMMOLvalue);
				} else {
					dataset1.add(timeDA, dGLCvalue);
				}
				Log.d("My Tag", "Date: " + timeDA);
				Log.d("My Tag", "glcvalue: " + glcvalue);
			}
		} while (cursor.moveToNext() && !cursor.isAfterLast());

		cursor.close();
		glcHelper.close();

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(dataset1);

		XYSeriesRenderer renderer1 = new XYSeriesRenderer();
		renderer1.setColor(Color.WHITE);
		renderer1.setPointStyle(PointStyle.CIRCLE);
		renderer1.setFillPoints(true);
		renderer1.setDisplayChartValues(true);
		renderer1.setChartValuesTextSize(PHLib.convertDpToPixel(10,
				this));
		renderer1.setLineWidth(PHLib.convertDpToPixel(0.5f, this));

		// 위, 왼쪽, 아래, 오른쪽의 여백을 지정한다.
		int top = 60;
		// Only the left margin is converted from dp; top, bottom and right are raw pixels.
		int left = (int) PHLib.convertDpToPixel(40, this);
		int bottom = 0;
		int right = 30;

		int margins[] = { top, left, bottom, right };

		// 상세 그래프 optional 정의 섹션
		XYMultipleSeriesRenderer mRenderer1 = new XYMultipleSeriesRenderer();
		mRenderer1.setMargins(margins); // 여백 설정함
		// The average is always returned in mg/dL and converted here for display: 100 becomes
		// "5.6" via 100 / 18 = 5.555.
		int averageValue = getBloodGLCAverage(nType);
		if (mainUnitStr.equals(" mmol/L")) {
			double mgdlAverage = averageValue;
			averageValueStr = String.format("%.1f", (float) (mgdlAverage / 18))
					.toString();
		} else {
			averageValueStr = Integer.toString(averageValue);
		}
		String format_str;
		double xMinValue, xMaxValue;
		LinearLayout layout=null;
		// Each case sets the title, the x window ending at lastDateTime, the label format and the
		// target tab, so nType 1 shows [lastDateTime - 7 days, lastDateTime] in tab2. The default
		// case is reached only for values outside 0 to 4, which onPostCreate never passes; it uses
		// the one-day window with its own format and does not set the label count.
		switch(nType){
			case 0:
				mRenderer1.setChartTitle(getResources().getString(
						R.string.CHART_1DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
				xMaxValue = lastDateTime; // set the maximum X value to be
											// displayed
				xMinValue = lastDateTime - one_day; // set the minimum X value to
													// be displayed
				mRenderer1.setXLabels(6);
				layout = (LinearLayout) findViewById(R.id.tab1);
				format_str = "E HH:mm";
				break;
			case 1:
				mRenderer1
						.setChartTitle(getResources().getString(
								R.string.CHART_7DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
				xMaxValue = lastDateTime; // set the maximum X value to be
											// displayed
				xMinValue = lastDateTime - 7 * one_day; // set the minimum X value to
													// be displayed
				mRenderer1.setXLabels(6);
				layout = (LinearLayout) findViewById(R.id.tab2);
				format_str = "dd E HH:mm";
				break;
				
			case 2:
				mRenderer1.setChartTitle(getResources().getString(
						R.string.CHART_14DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
				xMaxValue = lastDateTime; // set the maximum X value to be
											// displayed
				xMinValue = lastDateTime - 14 * one_day; // set the minimum X value to
													// be displayed
				mRenderer1.setXLabels(6);
				layout = (LinearLayout) findViewById(R.id.tab3);
				format_str = "dd E HH:mm";
				break;
				
			case 3:
				mRenderer1.setChartTitle(getResources().getString(
						R.string.CHART_30DAY_AVERAGE_TITLE) + averageValueStr + mainUnitStr);
				xMaxValue = lastDateTime; // set the maximum X value to be
											// displayed
				xMinValue = lastDateTime - 30 * one_day; // set the minimum X value to
													// be displayed
				mRenderer1.setXLabels(6);
				layout = (LinearLayout) findViewById(R.id.tab4);
				format_str = "MMM/dd E HH:mm";
				break;
				
			case 4:
				mRenderer1.setChartTitle(getResources().getString(
						R.string.CHART_60DAY_AVERAGE_TITLE)+ averageValueStr + mainUnitStr);
				xMaxValue = lastDateTime; // set the maximum X value to be
											// displayed
				xMinValue = lastDateTime - 60 * one_day; // set the minimum X value to
													// be displayed
				mRenderer1.setXLabels(6);
				layout = (LinearLayout) findViewById(R.id.tab5);
				format_str = "MMM/dd E HH:mm";
				break;
				
			default:
				mRenderer1.setChartTitle(getResources().getString(
						R.string.CHART_1DAY_AVERAGE_TITLE)+ averageValueStr + mainUnitStr);
				xMaxValue = lastDateTime; // set the maximum X value to be
											// displayed
				layout = (LinearLayout) findViewById(R.id.tab1);
				format_str = "dd-MMM-yyyy hh:mmaa";
				xMinValue = lastDateTime - one_day; // set the minimum X value to
													// be displayed
				break;
		}
		
		mRenderer1.setChartTitleTextSize(PHLib.convertDpToPixel(10,
				this));
		mRenderer1.setAxesColor(Color.YELLOW);
		mRenderer1.setAxisTitleTextSize(PHLib.convertDpToPixel(10,
				this));

		mRenderer1.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer1.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer1.setYLabelsPadding(PHLib.convertDpToPixel(3, this));

		mRenderer1.setYLabelsVerticalPadding(PHLib
				.convertDpToPixel(-3, this));

		mRenderer1.setLabelsTextSize(PHLib.convertDpToPixel(10,
				this));
		mRenderer1.setYAxisMin(yAxisMinValue);
		mRenderer1.setYAxisMax(yAxisMaxValue);
		mRenderer1.setYLabels(10);

		mRenderer1.setXAxisMax(xMaxValue);
		mRenderer1.setXAxisMin(xMinValue);

		mRenderer1.setZoomButtonsVisible(true); // 줌 버튼
		mRenderer1.setShowGrid(true); // 백그라운드 그리드 온/오프

		mRenderer1.setZoomRate(1);
		// Order is minimum x, maximum x, minimum y, maximum y: panning and zooming may go from
		// epoch 0 to lastDateTime and stay within the unit's y range.
		double[] panLimits = { 0, lastDateTime, yAxisMinValue, yAxisMaxValue };
		mRenderer1.setPanLimits(panLimits);
		mRenderer1.setZoomLimits(panLimits);

		mRenderer1.setShowLegend(false); // 레전드 온/오프
		mRenderer1.setExternalZoomEnabled(true);
		mRenderer1.setZoomEnabled(true); // 줌 기능 온/오프

		mRenderer1.addSeriesRenderer(renderer1);

		// Creating a Time Chart
		mChart = ChartFactory.getTimeChartView(
				getBaseContext(), dataset, mRenderer1, format_str);

		mRenderer1.setClickEnabled(true);
		mRenderer1.setSelectableBuffer(100);

		mRenderer1.setPanEnabled(true, true);

		mChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// The chart is appended to the tab's layout, so calling openChart again for the same type
		// adds a second chart below the first.
		layout.addView(mChart);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and finishes the
			// activities above it instead of stacking a new one.
			Intent objIntent = new Intent(this, MainActivity.class);
			objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(objIntent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);
			return true;
		// Returning true for the volume keys consumes them, so pressing them here only logs and
		// leaves the volume unchanged.
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!"); //NON-NLS
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!"); //NON-NLS
			return true;
		default:
			return false;
		}
	}

	protected static TabHost getTabHost(){
		return null;
	}

	/**
	 * Counts blood rows that fall strictly after the window start. The window ends at the local
	 * midnight after the newest row of any unit, not just the newest blood row; for example, with
	 * nType 1 and a newest row on a Friday, it counts blood rows after the midnight that opens the
	 * previous Saturday.
	 */
	public int getBloodCountRange(int nType) {

		/* Init count value. */
		int bloodCount = 0;
		/* Initiate DB */
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery(
				"SELECT date, time,glc ,commantimage , commant , datetime, unit"
						+ " ,advalue , tempvalue ,fwver , serialnum FROM glcTable "
						+ "order by datetime desc", null);
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		long lastDateTime = 0;
		long windowLength;
		long oneWeek, twoWeek, oneMonth, twoMonth;
		long currentTime = calendar.getTimeInMillis();
		int diff = calendar.getTimeZone().getOffset(currentTime);

		oneWeek = 7 * one_day;
		twoWeek = 14 * one_day;
		oneMonth = 30 * one_day;
		twoMonth = 60 * one_day;

		// Any nType outside 0 to 4 gives a zero-length window; because lastDateTime is always
		// later than the newest row, no row passes the test and the result is 0.
		switch (nType) {
		case 0:
			windowLength = one_day;
			break;

		case 1:
			windowLength = oneWeek;
			break;

		case 2:
			windowLength = twoWeek;
			break;

		case 3:
			windowLength = oneMonth;
			break;

		case 4:
			windowLength = twoMonth;
			break;

		default:
			windowLength = 0;
		}

		while (cursor.moveToNext()) {
			// In descending order the first row is the newest, so lastDateTime is computed once,
			// before any row is tested.
			if (cursor.isFirst()) {
				long longTime = cursor.getLong(5);
				long timeOfDay = (longTime + diff) % one_day;
				lastDateTime = longTime + (one_day - timeOfDay);
			}
			if (cursor.getString(6).equals("blood")) {
				long longtime = cursor.getLong(5);
				// A row exactly at the window start is excluded because the comparison is strict.
				if (lastDateTime - windowLength < longtime) {
					bloodCount++;
				}
			}
		}
		cursor.close();
		glcHelper.close();
		return bloodCount;
	}

	/**
	 * Uses the same window rule as getBloodCountRange, but sums the glucose values and returns
	 * their mean in mg/dL, truncated by integer division: 95, 100 and 106 sum to 301, and 301 / 3
	 * gives 100.
	 */
	public int getBloodGLCAverage(int nType) {
		long result_value = 0;
		int bloodCount = 0;
		/* Initiate DB */
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery(
				"SELECT date, time,glc ,commantimage , commant , datetime, unit"
						+ " ,advalue , tempvalue ,fwver , serialnum FROM glcTable"
						+ " order by datetime desc", null);
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		long lastDateTime = 0;
		long windowLength;
		long oneWeek, twoWeek, oneMonth, twoMonth;
		long currentTime = calendar.getTimeInMillis();
		int diff = calendar.getTimeZone().getOffset(currentTime);

		oneWeek = 7 * one_day;
		twoWeek = 14 * one_day;
		oneMonth = 30 * one_day;
		twoMonth = 60 * one_day;

		switch (nType) {
		case 0:
			windowLength = one_day;
			break;

		case 1:
			windowLength = oneWeek;
			break;

		case 2:
			windowLength = twoWeek;
			break;

		case 3:
			windowLength = oneMonth;
			break;

		case 4:
			windowLength = twoMonth;
			break;

		default:
			windowLength = 0;
		}

		while (cursor.moveToNext()) {
			if (cursor.isFirst()) {
				long longTime = cursor.getLong(5);
				long timeOfDay = (longTime + diff) % one_day;
				lastDateTime = longTime + (one_day - timeOfDay);
			}
			if (cursor.getString(6).equals("blood")) {
				long longtime = cursor.getLong(5);
				if (lastDateTime - windowLength < longtime) {

					result_value += Integer.parseInt(cursor.getString(2));
					bloodCount++;
				}
			}
		}
		// With no rows in the window the average is 0, which also avoids dividing by zero.
		if (bloodCount != 0) {
			result_value = result_value / bloodCount;
		}
		else{
			result_value = 0;
		}
		cursor.close();
		glcHelper.close();
		return (int) result_value;
	}
}
