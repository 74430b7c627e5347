/*
 * Edits the doctor's email address stored under "emailAddress" in the "GMATESMART" preferences.
 * onCreate loads the saved value into the text box and shows the soft keyboard. The Save button
 * writes the box back through saveDoctorEmailAddress and then returns to Setting, while Up and
 * Back return without saving. Each way back uses CLEAR_TOP with SINGLE_TOP, so a Setting instance
 * already in the task is brought forward and, through its onResume, shows the new value.
 */
package com.lorvevan.gmateon.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;

public class Setting_DoctorEmail extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__doctor_email);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Typeface robo_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface robo_condensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
		Typeface robo_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		Button savebtn = (Button) findViewById(R.id.saveButton);
		savebtn.setTypeface(robo_regular);
		savebtn.setOnClickListener(mClickListener);

		EditText editEmail = (EditText) findViewById(R.id.DoctorEmailTextview);
		editEmail.setTypeface(robo_regular);
		editEmail.requestFocus();

		SharedPreferences sharedPref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
		String strEmail = sharedPref.getString("emailAddress", "");
		// An empty stored value leaves the box blank so the layout's hint shows; otherwise the
		// cursor goes after the last character, e.g. index 15 for a 15-character address.
		if (strEmail.length() != 0) {
			editEmail.setText(strEmail);
			editEmail.setSelection(strEmail.length());
		}

		// Asks for the keyboard to be open when the window gets focus, matching the requestFocus
		// on the email box.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The info and search items break out to the superclass handler, Up navigates first and
		// then also reaches it, and any other item returns false.
		switch (id) {
			case R.id.menu_info:
				break;
			case R.id.menu_search:
				break;

			case android.R.id.home:

				Intent intent = new Intent(this, Setting.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.right_out);

				break;

			default:
				return false;
		}

		return super.onOptionsItemSelected(item);
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.saveButton:
					saveDoctorEmailAddress();
					Intent intent = new Intent(Setting_DoctorEmail.this, Setting.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
					break;
			}
		}
	};

	public void saveDoctorEmailAddress() {
		EditText editEmail = (EditText) findViewById(R.id.DoctorEmailTextview);

		SharedPreferences sharedPref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		// Stores the text exactly as typed, with no format check; an empty box stores an empty
		// string, which Setting then shows instead of its hint.
		editor.putString("emailAddress", editEmail.getText().toString());
		// commit writes synchronously, so the value is saved before Save starts Setting.
		editor.commit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			// Both volume keys return true, consuming them so they have no effect while this
			// screen is in front.
			case KeyEvent.KEYCODE_VOLUME_UP:
				Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
				return true;

			case KeyEvent.KEYCODE_BACK:

				Intent intent = new Intent(this, Setting.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.right_out);

				return true;
		}
		return false;
	}

}
