/*
 * Shows the app's settings as a list and sends each tapped row to its editing screen. Rows are
 * rebuilt in initListData, which onResume calls, from the "GMATESMART" preferences, PHCommon and
 * the meter data in LibComOnParser, so values changed in child screens appear on return. The
 * SETTING_ROW_ constants are list positions and must match the order in which initListData adds
 * rows. A TextToSpeech engine started in onCreate makes the TTS row's switch usable once it
 * reports success; the switch then writes "tts_onoff". The reset row asks for confirmation,
 * rewrites the stored preferences and supply counts, and rebuilds the list.
 */
package com.lorvevan.gmateon.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvevan.gmateon.MainActivity;
import com.lorvevan.gmateon.R;
import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;
import com.lorvevan.gmateon.guide.TroubleShootActivity;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libmicrocom.LibCommon;

import java.util.ArrayList;
import java.util.List;

public class Setting extends ListActivity implements TextToSpeech.OnInitListener {
	/**
	 * Each value is a row position; the footer added in onCreate sits after the last row at
	 * position 11 and matches no case in onListItemClick.
	 */
	private static final int SETTING_ROW_USERINFO = 0;
	private static final int SETTING_ROW_STATISTICS = 1;
	private static final int SETTING_ROW_UNIT = 2;
	private static final int SETTING_ROW_DOCTOREMAIL = 3;
	private static final int SETTING_ROW_MESSAGENUM = 4;
	private static final int SETTING_ROW_MEASURESET = 5;
	/**
	 * The TTS row has no case in onListItemClick; it is changed only through its switch in
	 * settingAdapter.getView.
	 */
	private static final int SETTING_ROW_TTS = 6;
	private static final int SETTING_ROW_PRODUCTINFO = 7;
	private static final int SETTING_ROW_TROUBLESHOOT = 8;
	private static final int SETTING_ROW_MANAGESUPPLIES = 9;
	private static final int SETTING_ROW_SETDEFAULT = 10;
	private ListView list = null;

	/**
	 * Position of the last tapped row, used by initListData to scroll back to it after returning
	 * from a child screen.
	 */
	private int nSelectedListIdx = 0;

	private static final String TAG = "Setting";

	Typeface robo_condensed;
	Typeface robo_light;
	Typeface robo_italic;
	Typeface robo_regular;

	ArrayList<listData> settingList;
	settingAdapter setAdapter;

	TextToSpeech m_tts1 = null;

	/**
	 * Set only by onInit on success; until then getView shows the TTS switch disabled and off.
	 */
	private boolean bTTSEable = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// The screen stays on while this activity's window is showing.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		list = (ListView) findViewById(android.R.id.list);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = inflater.inflate(R.layout.setting_footer_layout, null, false);
		list.addFooterView(footer);

		robo_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		robo_condensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
		robo_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		robo_italic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");

		// The activity is passed as the listener, so onInit runs when the engine is ready,
		// possibly after onResume has already drawn the list.
		if (m_tts1 == null) {
			m_tts1 = new TextToSpeech(this, this);
		}
		// Only attaches an empty adapter here; rows are filled by initListData from onResume.
		initSettingList();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_tts1 != null) {
			// Stops any speech and releases the engine when the activity is destroyed.
			m_tts1.stop();
			m_tts1.shutdown();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_setting, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			Intent intent = new Intent(this, MainActivity.class);
			// If MainActivity is already in the task, CLEAR_TOP with SINGLE_TOP brings it forward
			// and finishes the screens above it instead of starting a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			this.overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);
			return true;

		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Both volume keys break to the final return false, leaving them unconsumed;
				// super.onKeyDown is not called for any key.
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			// Back goes to MainActivity the same way as the Up button, with the same zoom
			// transition.
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				this.overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);
				return true;
		}
		return false;
	}

	private void initSettingList() {
		settingList = new ArrayList<listData>();
		// settingList is the adapter's backing list, so initListData can clear and refill it in
		// place, and notifyDataSetChanged then redraws the rows.
		setAdapter = new settingAdapter(this, R.layout.listview_setting_item, settingList);
		setListAdapter(setAdapter);

	}

	private void initListData() {
		// Clearing first keeps repeated onResume calls from appending a second set of rows.
		settingList.clear();

		SharedPreferences sharedPref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);

		// The default "User" applies only while the key is absent; after resetToDefault stores "",
		// the row shows an empty name.
		String userName = sharedPref.getString("UserName", "User");
		listData userName_Data = new listData(getResources().getString(R.string.USERINFO), userName);

		//////////////////////////////////////////////////////////////////////////////////////////

		listData statisticmodel = new listData(getResources().getString(R.string.STATISTICS), "");

		//////////////////////////////////////////////////////////////////////////////////////////

		///////////// Unit ///////////////////////////
		PHCommon.unitSet();

		String unit = PHCommon.getUniSetInfo();
		String sUnitTitle = getResources().getString(R.string.UNIT);
		String sSMSTitle = getResources().getString(R.string.SMS);
		String sSMSOff = getResources().getString(R.string.SMSAUTOSETOFF);

		String aAuto = PHCommon.getAutoSetUnit(true);
		boolean bAutoSet = sharedPref.getBoolean("autoUnitSet", true);

		PHLib.LOGe(TAG, "UnitTitle:" + sUnitTitle + " Unit:" + unit + " autoUnitSet:" + bAutoSet + " aAuto:" + aAuto);

		listData unitModel;
		// Shows an automatic label only when the "autoUnitSet" preference (true if absent) is on
		// and PHCommon reports "auto"; the label then follows the current unit, mmol/L or, for any
		// other unit, mg/dL. Otherwise the unit string itself is shown.
		if (bAutoSet == true && aAuto.equals("auto") == true) {
			PHLib.LOGe(TAG, "자동으로 단위 설정 ON");
			if (unit.equals("mmol/L"))
				unitModel = new listData(sUnitTitle, getResources().getString(R.string.AutomaticSetMMOL));
			else
				unitModel = new listData(sUnitTitle, getResources().getString(R.string.AutomaticSetMGDL));
		} else {
			PHLib.LOGe(TAG, "자동으로 단위 설정 OFF");
			unitModel = new listData(sUnitTitle, unit);
		}

		///////////////////////////////////////////////

		String strEmail = sharedPref.getString("emailAddress", getResources().getString(R.string.EmailHintText));
		String strEmailTitle = getResources().getString(R.string.title_activity_setting__doctor_email);

		// The hint text is the fallback only while "emailAddress" is absent; a stored empty string
		// shows as a blank value.
		listData gmatoDostorEmail = new listData(strEmailTitle, strEmail);

		//////////////////////////////////////////////////////////////////////////////////////////////////////
		String strPreSMS = sharedPref.getString("PhoneNumber", "");

		listData sendMessageNum;
		boolean bSendSMS = sharedPref.getBoolean("SENDSMS", false);

		// When SMS sending is off, the row shows the off label instead of the stored number, which
		// stays saved.
		if (bSendSMS == true) {
			sendMessageNum = new listData(sSMSTitle, strPreSMS);
		} else {
			sendMessageNum = new listData(sSMSTitle, sSMSOff);
		}

		/////////////////////////////////////////////////////////////////////////////////////////////////////

		String strTitle = getResources().getString(R.string.title_activity_setting__measure_display);

		listData measureDisplay = new listData(strTitle, "");

		//////////////////////////////////////////////////////////////////////////////

		String strTTSTitle = getResources().getString(R.string.TTSTitle);

		String strTTS = getResources().getString(R.string.ON);
		String strOffTTS = getResources().getString(R.string.OFF);

		listData ttsonoff;
		// This text is overwritten in getView, which reads "tts_onoff" again and shows OFF while
		// the engine is not ready.
		boolean bTTS = sharedPref.getBoolean("tts_onoff", true);

		if (bTTS == true) {
			ttsonoff = new listData(strTTSTitle, strTTS);
		} else {
			ttsonoff = new listData(strTTSTitle, strOffTTS);
		}

		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		String productInfoTitle = getResources().getString(R.string.PRODUCTINFORMATION);
		String productInfoText = null;

		String versionName = null;

		PackageInfo pInfo = null;

		try {
			// Flag 0 asks only for basic package data, enough for the app's versionName.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = getResources().getString(R.string.APPVERSION) + " " + pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e1) {

		}

		// The product ID is appended only when LibCommon.igInsertStatus is true. An EFM meter
		// shows firmware, PCB and unit joined by dots. Other meters show the firmware followed by
		// ".000.0", or "000.000.0" when sFWVersion is empty; e.g. firmware "105" gives
		// "105.000.0".
		if (LibCommon.igInsertStatus == true) {
			if (LibComOnParser.nMeterType == LibComOnParser.METER_TYPE_EFM) {
				productInfoText = versionName + " / " + getResources().getString(R.string.PRODUCTID) + " " + LibComOnParser.sFWVersion + "."
						+ LibComOnParser.sPCBVersion + "." + LibComOnParser.sUnit;
			} else {
				if (LibComOnParser.sFWVersion.length() == 0) {
					productInfoText = versionName + " / " + getResources().getString(R.string.PRODUCTID) + " 000.000.0";
				} else {
					productInfoText = versionName + " / " + getResources().getString(R.string.PRODUCTID) + " " + LibComOnParser.sFWVersion + ".000.0";
				}
			}
		} else {
			productInfoText = versionName;
		}

		listData productInfo = new listData(productInfoTitle, productInfoText);
		listData troubleshoot = new listData(getResources().getString(R.string.TroubleShoot), "");
		listData manageSuppllies = new listData(getResources().getString(R.string.MANAGESUPPLIES), "");
		listData setDefault = new listData(getResources().getString(R.string.SET_DEFAULT), "");

		// Add order defines the row positions and must stay in step with the SETTING_ROW_
		// constants, e.g. the unit row is third, at position 2.
		settingList.add(userName_Data);
		settingList.add(statisticmodel);

		settingList.add(unitModel);
		settingList.add(gmatoDostorEmail);
		settingList.add(sendMessageNum);
		settingList.add(measureDisplay);

		settingList.add(ttsonoff);
		settingList.add(productInfo);
		settingList.add(troubleshoot);
		settingList.add(manageSuppllies);
		settingList.add(setDefault);

		//////

		if (nSelectedListIdx >= 0 && nSelectedListIdx < settingList.size()) {
			list.setSelection(nSelectedListIdx);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with the stopActivityTransitionTimer call in onResume.
		PHCommon.startActivityTransitionTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rows are rebuilt on every resume, so edits made in child screens such as
		// Setting_DoctorEmail appear when they return here.
		PHCommon.checkBackgroud();
		PHCommon.stopActivityTransitionTimer();

		initListData();


		// Needed because initListData changes the backing list directly.
		setAdapter.notifyDataSetChanged();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Saved before navigating so the list can scroll back to this row on resume.
		nSelectedListIdx = position;

		switch (position) {
			case SETTING_ROW_USERINFO:
				startActivity(new Intent(this, Setting_UserInfomation.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case SETTING_ROW_STATISTICS:
				startActivity(new Intent(this, Setting_Statistics.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case SETTING_ROW_UNIT:
				startActivity(new Intent(this, Setting_Unit.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case SETTING_ROW_DOCTOREMAIL:
				startActivity(new Intent(this, Setting_DoctorEmail.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case SETTING_ROW_MESSAGENUM:
				startActivity(new Intent(this, Setting_MessageNum.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case SETTING_ROW_MEASURESET:
				startActivity(new Intent(this, Setting_MeasureDisplay.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case SETTING_ROW_PRODUCTINFO:
				startActivity(new Intent(this, Setting_ProductInfo.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case SETTING_ROW_TROUBLESHOOT:
				startActivity(new Intent(this, TroubleShootActivity.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;

			case SETTING_ROW_MANAGESUPPLIES:
				startActivity(new Intent(this, Setting_ManageSupplies.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case SETTING_ROW_SETDEFAULT:
				// The reset runs from the listener handed to PHLib.showYesNoDialog, not directly
				// from the tap.
				PHLib.showYesNoDialog(getString(R.string.SET_DEFAULT_MESSAGE), this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetToDefault();
					}
				});
				break;
		}
	}

	private void resetToDefault() {
		SharedPreferences sharedPref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Values are overwritten rather than removed, so the reads in initListData return what is
		// written here: an empty name and email, SMS off, automatic unit off and TTS on.
		editor.putString("UserName", "");

		PHCommon.unitSet();
		editor.putBoolean("autoUnitSet", false);
		editor.putString("emailAddress", "");
		editor.putString("PhoneNumber", "");
		editor.putBoolean("SENDSMS", false);
		editor.putBoolean("tts_onoff", true);

		// Writes the default glucose range bounds, low 50 and high 250.
		editor.putInt("LowGlcRange", 50);
		editor.putInt("HighGlcRange", 250);
		// commit writes synchronously, so initListData below reads the new values.
		editor.commit();

		// Supply counts are zeroed in PHCommon's static fields and then passed on through
		// setManageSuppliesInfo, the same call ManageSuppliesEdit makes after a save.
		PHCommon.nTotalStripCnt = 0;
		PHCommon.nTotalLancetCnt = 0;
		PHCommon.setManageSuppliesInfo();

		initListData();
		setAdapter.notifyDataSetChanged();
	}

	/**
	 * Title and value pair for one row; the inner class is non-static, so each instance holds a
	 * reference to the activity.
	 */
	class listData {
		private String titleString;
		private String dataString;

		public listData(String _title, String _data) {
			titleString = _title;
			dataString = _data;

		}

		public String getTitle() {
			return this.titleString;
		}

		public String getData() {
			return this.dataString;
		}

	}

	@Override
	public void onInit(int status) {
		// Any other status leaves bTTSEable false, so the TTS switch stays disabled and shows OFF.
		if (status == TextToSpeech.SUCCESS) {
			bTTSEable = true;
			// Redraws so getView enables the switch now that the engine is ready.
			setAdapter.notifyDataSetChanged();
		}

	}

	private class settingAdapter extends ArrayAdapter<listData> {

		private ArrayList<listData> items;

		public settingAdapter(Context context, int viewResourceId, List<listData> objects) {
			super(context, viewResourceId, objects);
			// The cast holds because the only caller passes settingList, an ArrayList; items is
			// the same list the adapter holds.
			this.items = (ArrayList<listData>) objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A recycled row view is reused; only a null one is inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listview_setting_item, null);
			}

			listData setdata = items.get(position);

			if (setdata != null) {

				TextView titleView = (TextView) v.findViewById(R.id.settingTitle);
				titleView.setTypeface(robo_regular);

				final TextView dataView = (TextView) v.findViewById(R.id.settingData);
				dataView.setTypeface(robo_regular);

				if (titleView != null) {
					titleView.setText(setdata.getTitle());
				}

				if (dataView != null) {
					dataView.setText(setdata.getData());
				}

				final Switch stOnOff = (Switch) v.findViewById(R.id.switch_Settings_Item);
				if (stOnOff != null) {
					// Rows are recycled, so the switch must be hidden on every other row, not only
					// shown on this one.
					if (position == SETTING_ROW_TTS) {
						stOnOff.setVisibility(View.VISIBLE);
						if (bTTSEable) {
							stOnOff.setEnabled(true);
							// Reads the preference on each bind, so the row reflects the last
							// value the switch wrote.
							boolean bTTS = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE).getBoolean("tts_onoff", true);
							if (bTTS == true) {
								stOnOff.setChecked(true);
								dataView.setText(getResources().getString(R.string.ON));
							} else {
								stOnOff.setChecked(false);
								dataView.setText(getResources().getString(R.string.OFF));
							}
						} else {
							stOnOff.setEnabled(false);
							stOnOff.setChecked(false);
							dataView.setText(getResources().getString(R.string.OFF));
						}

					} else {
						stOnOff.setVisibility(View.GONE);
					}
					// The listener is attached on every bound row, though the switch is visible
					// only on the TTS row; each change is written with commit.
					stOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences sharedPref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
							if (isChecked) {
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putBoolean("tts_onoff", true);
								editor.commit();
							} else {
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putBoolean("tts_onoff", false);
								editor.commit();
							}
							// Redrawing rebinds the row so the ON or OFF text next to the switch
							// matches the new value.
							setAdapter.notifyDataSetChanged();
						}
					});
				}
			}

			return v;
		}

	}
}
