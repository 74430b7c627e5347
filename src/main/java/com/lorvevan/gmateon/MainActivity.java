/*
 * Keeps the reading list current and routes meter events to screens. The adapter reloads its data
 * on every resume, and tapping a row opens DisclosureActivity with that row's list position.
 * LibComOnParser is created in onCreate and released in onDestroy. Its statuses arrive through a
 * main-looper Handler into onMeterStatus, which reads values from msg.obj or the parser's static
 * fields. The status then picks the screen: DeviceInActivity, BloodInActivity or ResultActivity,
 * or a return to this list with an error dialog.
 */
package com.lorvevan.gmateon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;
import com.lorvevan.gmateon.settings.Setting;
import com.lorvevan.gmateon.util.PinnedHeaderListView;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libmicrocom.LibCommon;

/**
 * The main screen: the stored readings newest first in monthly sections. It owns the meter
 * library for the app's life and turns the meter's statuses into the measuring screens.
 */
public class MainActivity extends BaseActivity {

	private PinnedHeaderListView listView;
	private PinnedListViewAdapter adapter;
	private LibComOnParser libComOnParser;

	/**
	 * Bound to the main looper, so onMeterStatus runs on the UI thread whichever thread posts to
	 * it, and it can start activities directly.
	 */
	private final Handler meterHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onMeterStatus(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Cleared in onDestroy in the same step that releases the parser, so the flag is true only
		// while this screen and its meter library exist.
		PHCommon.bAppCreated = true;

		adapter = new PinnedListViewAdapter(this, 0);
		listView = (PinnedHeaderListView) findViewById(R.id.listView_Main);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, DisclosureActivity.class);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});

		libComOnParser = new LibComOnParser(this);
		// The handler is attached before initialisation, so statuses the library sends from then
		// on reach onMeterStatus.
		libComOnParser.setReceiveDataHandler(meterHandler);
		libComOnParser.initLibComOnParser(LibComOnParser.VENDER_TYPE_GMATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Readings added, edited or deleted on other screens show on return.
		adapter.readDB();
	}

	@Override
	protected void onDestroy() {
		// Paired with initLibComOnParser in onCreate, and done before super.onDestroy while the
		// Activity is still valid.
		libComOnParser.unInitLibComOnParser(this);
		PHCommon.bAppCreated = false;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_chart) {
			startActivity(new Intent(this, ChartActivity.class));
			return true;
		} else if (id == R.id.menu_setting) {
			startActivity(new Intent(this, Setting.class));
			// Slides in from the right; TroubleShootActivity's return to Setting plays the
			// mirrored left_in/right_out.
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			return true;
		}
		return false;
	}

	/**
	 * Turns the meter library's statuses (msg.arg1, both protocols) into the measuring screens.
	 */
	private void onMeterStatus(Message msg) {
		// Statuses with no case here are ignored. Pairs of cases map each protocol's status to the
		// same screen.
		switch (msg.arg1) {
		case LibCommon.APP_STAT_PR_INFO:
		case LibCommon.APP_STAT_CONNECT_7:
		case LibCommon.APP_STAT_CONNECT_8:
			// Meter identified: ResultActivity stores its serial number and firmware with each reading.
			getSharedPreferences("GMATESMART", MODE_PRIVATE).edit()
					.putString("serialNumber", LibComOnParser.sSerialNo)
					.putString("fwversion", LibComOnParser.sFWVersion).commit();
			// Must precede unitSet, because PHCommon.getAutoSetUnit(true) reads fixedUnitInfo to
			// let the meter's own unit win.
			LibCommon.fixedUnitInfo = LibComOnParser.sUnit;
			PHCommon.unitSet();
			break;
		case LibCommon.APP_STAT_PR_QC_ERR: // 1001, sent when the older meter is ready for a strip
		case LibCommon.APP_STAT_WAIT_STRIP_1:
		case LibCommon.APP_STAT_WAIT_STRIP_2:
			// SINGLE_TOP reuses DeviceInActivity when it is already on top, so repeated strip-wait
			// statuses do not stack copies.
			startActivity(new Intent(this, DeviceInActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			break;
		case LibCommon.APP_STAT_PR_READY_BLOOD:
			// Blood flag 0 means waiting for blood and 1 means blood detected or measuring. This
			// protocol sends the code in msg.obj; the other reads it from sCodeNo.
			startBloodIn(PHLib.convertToInt((String) msg.obj), 0);
			break;
		case LibCommon.APP_STAT_WAIT_BLOOD:
			startBloodIn(PHLib.convertToInt(LibComOnParser.sCodeNo), 0);
			break;
		case LibCommon.APP_STAT_PR_DETECTING_BLOOD:
			startBloodIn(PHLib.convertToInt((String) msg.obj), 1);
			break;
		case LibCommon.APP_STAT_MEASURING_1:
		case LibCommon.APP_STAT_MEASURING_2:
		case LibCommon.APP_STAT_MEASURING_3:
		case LibCommon.APP_STAT_MEASURING_4:
		case LibCommon.APP_STAT_MEASURING_5:
			startBloodIn(PHLib.convertToInt(LibComOnParser.sCodeNo), 1);
			break;
		case LibCommon.APP_STAT_PR_RESULT_GLC:
			// obj is "code|temperature|humidity|glucose"
			startResult(PHLib.convertToInt(((String) msg.obj).split("\\|")[1]), LibComOnParser.glucoseResultAD);
			break;
		case LibCommon.APP_STAT_MEASURE_RESULT:
			// The two result statuses differ only in the raw value passed as glcad: sADValue here,
			// sAValue in the next case.
			startResult(PHLib.convertToInt(LibComOnParser.sTemperature), PHLib.convertToInt(LibComOnParser.sADValue));
			break;
		case LibCommon.APP_STAT_MEASURE_RESULT_A:
			startResult(PHLib.convertToInt(LibComOnParser.sTemperature), PHLib.convertToInt(LibComOnParser.sAValue));
			break;
		case LibCommon.APP_STAT_PR_PULL_OUT_STRIP:
		case LibCommon.APP_STAT_USB_DISCONNECTED:
			// A pulled strip or lost USB link returns to the list, closing any measuring screen
			// above it.
			backToMain();
			break;
		case LibCommon.APP_STAT_PR_CODE_ERR:
			showMeterError(R.string.meter_error_code);
			break;
		case LibCommon.APP_STAT_PR_TEMP_ERR_MSG_HIGH:
		case LibCommon.APP_STAT_WAIT_STRIP_E4H:
			showMeterError(R.string.meter_error_temp_high);
			break;
		case LibCommon.APP_STAT_PR_TEMP_ERR_MSG_LOW:
		case LibCommon.APP_STAT_WAIT_STRIP_E4L:
			showMeterError(R.string.meter_error_temp_low);
			break;
		case LibCommon.APP_STAT_PR_USED_STRIP:
			showMeterError(R.string.meter_error_used_strip);
			break;
		case LibCommon.APP_STAT_PR_WRONG_STRIP:
			showMeterError(R.string.meter_error_wrong_strip);
			break;
		case LibCommon.APP_STAT_WAIT_STRIP_E1:
		case LibCommon.APP_STAT_WAIT_STRIP_E2:
		case LibCommon.APP_STAT_WAIT_STRIP_E3:
			showMeterError(R.string.meter_error_strip);
			break;
		case LibCommon.APP_STAT_WAIT_BLOOD_E1:
			showMeterError(R.string.meter_error_blood);
			break;
		case LibCommon.APP_STAT_MEASURING_E1:
		case LibCommon.APP_STAT_MEASURING_E2:
			showMeterError(R.string.meter_error_measuring);
			break;
		}
	}

	/**
	 * Each start replaces the BloodInActivity already open, as it ignores Back.
	 */
	private void startBloodIn(int code, int blood) {
		Intent intent = new Intent(this, BloodInActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("code", code);
		intent.putExtra("blood", blood);
		// No glucose value exists yet at this stage; it is first passed in startResult.
		intent.putExtra("glc", 0);
		startActivity(intent);
	}

	private void startResult(int temperature, int adValue) {
		Intent intent = new Intent(this, ResultActivity.class);
		// Read from the parser's static field at call time, not from the message.
		intent.putExtra("glc", LibComOnParser.glucoseResult);
		intent.putExtra("temp", temperature);
		intent.putExtra("glcad", adValue);
		startActivity(intent);
	}

	private void backToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP keeps the existing list instance and finishes the screens
		// above it, instead of creating a second list.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void showMeterError(int message) {
		// The dialog is shown after the return, on this Activity, so it appears over the list
		// rather than over a measuring screen being closed.
		backToMain();
		PHLib.showMessageDialog(getString(message), this);
	}
}
