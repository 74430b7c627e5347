/*
 * Shows app and device information, and, when a meter is connected, its model, serial number and
 * firmware string. All meter values are read once in onCreate from static fields of LibComOnParser
 * and LibCommon, so the screen does not update if the connection changes while it is open. The
 * firmware string is built differently for meter types 200 and 100. Up and Back both return to
 * Setting.
 */
package com.lorvevan.gmateon.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libmicrocom.LibCommon;

public class Setting_ProductInfo extends BaseActivity {

	TextView appVersion, serialNumberText, productIDText, modelText;
	Typeface robo_regular;
	Typeface robo_condensed;
	Typeface robo_light;
	Typeface robo_italic;
	TextView textView_ActSettingProductInfo_OSVer;
	TextView textView_ActSettingProductInfo_DevModel;
	LinearLayout igConectionLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__product_info);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		robo_regular = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");
		robo_condensed = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Condensed.ttf");
		robo_light = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		robo_italic = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Italic.ttf");

		appVersion = (TextView) findViewById(R.id.textView2);
		modelText = (TextView) findViewById(R.id.textView5);
		serialNumberText = (TextView) findViewById(R.id.textView7);
		productIDText = (TextView) findViewById(R.id.textView9);

		igConectionLayout = (LinearLayout) findViewById(R.id.InfoLinearLayout);

		// The OS release and device model come from the platform and are shown whatever the meter
		// state.
		textView_ActSettingProductInfo_OSVer = (TextView) findViewById(R.id.textView_ActSettingProductInfo_OSVer);
		textView_ActSettingProductInfo_OSVer
				.setText(Build.VERSION.RELEASE);

		textView_ActSettingProductInfo_DevModel = (TextView) findViewById(R.id.textView_ActSettingProductInfo_DevModel);
		textView_ActSettingProductInfo_DevModel.setText(Build.MODEL);

		getSharedPreferences("GMATESMART", MODE_PRIVATE);

		String sVersion = "";
		String sSerialNum = "";
		String sFWVersion = "";

		// Type 200 joins firmware, PCB version and unit with dots, for example "1.2", "3" and "A"
		// give "1.2.3.A". Any type other than 200 or 100 leaves the serial and firmware strings
		// empty.
		if (LibComOnParser.nMeterType == LibComOnParser.METER_TYPE_EFM) {
			sSerialNum = LibComOnParser.sSerialNo;
			sFWVersion = LibComOnParser.sFWVersion + "."
					+ LibComOnParser.sPCBVersion + "." + LibComOnParser.sUnit;
		} else if (LibComOnParser.nMeterType == LibComOnParser.METER_TYPE_GEN0) {
			sSerialNum = LibComOnParser.sSerialNo;
			sFWVersion = (LibComOnParser.sFWVersion.length() == 0) ? "000.000.0"
					: LibComOnParser.sFWVersion + ".000.0";
		}

		// Looking up this app's own package should succeed. If it throws, the version stays empty
		// and an empty label is shown.
		try {
			sVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		appVersion.setText(sVersion);

		// With no meter inserted, the whole meter section is removed from the layout (GONE), and
		// the computed serial and firmware strings are not used.
		if (LibCommon.igInsertStatus == false) {
			igConectionLayout.setVisibility(View.GONE);
		} else {
			igConectionLayout.setVisibility(View.VISIBLE);
			// Meter use METER_USE_GMATE shows a fixed model name from resources; any other value shows the
			// serial number in the model field as well.
			if (LibComOnParser.nMeterUse == LibComOnParser.METER_USE_GMATE) {
				modelText.setText(getResources()
						.getString(R.string.DevNameGmateSmart));
			} else {
				modelText.setText(sSerialNum);
			}
			serialNumberText.setText(sSerialNum);

			productIDText.setText(sFWVersion);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			Intent intent = new Intent(this, Setting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return false;
	}

	/**
	 * Back behaves like Up, and both volume keys are consumed silently, so they do not change the
	 * system volume on this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			Intent intent = new Intent(this, Setting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			return true;
		}
		case KeyEvent.KEYCODE_VOLUME_UP: {
			return true;
		}
		}
		return false;
	}

}
