/*
 * Edits the phone number used for automatic SMS and an on/off switch for sending it, both kept in
 * the "GMATESMART" preferences under "PhoneNumber" and "SENDSMS". onCreate loads both into the
 * views and opens the keyboard on the number field. Only the save button writes them back, through
 * saveSMSAddress, before returning to the Setting screen; Up and Back return without saving.
 * Turning the switch on reloads the stored number into the field.
 */
package com.lorvevan.gmateon.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;

public class Setting_MessageNum extends BaseActivity {
	EditText SMSTextview;
	Button saveBtn;
	Switch autoSMSSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__message_num);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		Typeface robo_regular = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");
		Typeface robo_condensed = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Condensed.ttf");
		Typeface robo_light = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");

		saveBtn = (Button) findViewById(R.id.button1);
		saveBtn.setTypeface(robo_regular);
		saveBtn.setOnClickListener(mClickListener);
		SharedPreferences prefs = getSharedPreferences("GMATESMART",
				MODE_PRIVATE);
		// A missing key reads as false, so automatic SMS starts off on first use.
		Boolean autoSMSON = prefs.getBoolean("SENDSMS", false);
		autoSMSSwitch = (Switch) findViewById(R.id.switch1);
		if (autoSMSON)
			autoSMSSwitch.setChecked(true);
		else
			autoSMSSwitch.setChecked(false);
		// The initial state is set before this listener is attached, so loading it does not fire
		// the callback. That order matters because SMSTextview is still unassigned at this point.
		autoSMSSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences prefs = getSharedPreferences(
								"GMATESMART", MODE_PRIVATE);
						// Only switching on acts. It replaces whatever is typed with the last
						// saved number, discarding unsaved edits; switching off leaves the field
						// unchanged.
						if (isChecked) {
							SMSTextview
									.setText(prefs.getString("PhoneNumber", ""));
						}

					}

				});

		SMSTextview = (EditText) findViewById(R.id.editText1);
		SMSTextview.setTypeface(robo_regular);
		SMSTextview.setText(prefs.getString("PhoneNumber", ""));
		// Puts the cursor after the loaded number, so typing appends. An empty stored number gives
		// position 0.
		SMSTextview.setSelection(prefs.getString("PhoneNumber", "").length());
		SMSTextview.requestFocus();
		// Asks for the keyboard to be shown when the window appears, so the focused field can be
		// edited at once.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Saving happens before navigation, so the values are committed when Setting is brought back
	 * to the front.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button1: {
				saveSMSAddress();
				Intent intent = new Intent(Setting_MessageNum.this,
						Setting.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				break;
			}
			}
		}
	};

	/**
	 * Up, menu_search and menu_info all fall through to the superclass after their handling. Up
	 * also navigates, without saving; the two menu items do nothing here. Any other id returns
	 * false.
	 */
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
			break;
		case R.id.menu_search:
			break;
		case R.id.menu_info:
			break;
		default:
			return false;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Stores the switch state and the field text exactly as they are, with no format check, so an
	 * empty or partial number is saved as well. commit writes synchronously.
	 */
	public void saveSMSAddress() {
		SharedPreferences prefs = getSharedPreferences("GMATESMART",
				MODE_PRIVATE);
		SharedPreferences.Editor editor;

		editor = prefs.edit();
		if (autoSMSSwitch.isChecked())
			editor.putBoolean("SENDSMS", true);
		else
			editor.putBoolean("SENDSMS", false);

		editor.putString("PhoneNumber", SMSTextview.getText().toString());
		editor.commit();
	}

	/**
	 * Null or empty input returns false. Otherwise the whole text must match the platform's phone
	 * pattern, because matches() rejects a match that covers only part of the text.
	 */
	public final static boolean isValidPhoneNumber(CharSequence target) {
		if (target == null || TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.PHONE.matcher(target).matches();
		}
	}

    /**
     * Back returns to Setting without calling saveSMSAddress, so unsaved edits are lost. Volume
     * keys are consumed after logging.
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
            Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
          return true;
        }
        case KeyEvent.KEYCODE_VOLUME_UP: {
            Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
          return true;
        }
      }
      return false;
    }	
}
