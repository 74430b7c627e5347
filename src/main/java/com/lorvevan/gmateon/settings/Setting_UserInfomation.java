/*
 * Lets the user enter a name and stores it under "UserName" in the GMATESMART preferences.
 * onCreate prefills the field from the stored name, opens the keyboard and marks initUserSetting.
 * The Save button stores the text through saveUserName and then leaves with onBackPressed. Leaving
 * by Back or Up stores nothing, so unsaved edits are dropped.
 */
package com.lorvevan.gmateon.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;

public class Setting_UserInfomation extends BaseActivity
{
	private static final String TAG = "Setting_UserInfomation";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__user_infomation);

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		Typeface robo_regular = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
		
		Button saveBtn = (Button)findViewById(R.id.saveButton);
		saveBtn.setTypeface(robo_regular);
		saveBtn.setOnClickListener(mClickListener);
		
		EditText nameTextView = (EditText) findViewById(R.id.User_Name_Textview);
		nameTextView.setTypeface(robo_regular);
		nameTextView.requestFocus();
		
		// This is the same file Setting_Unit reads and writes.
		SharedPreferences settings = getSharedPreferences("GMATESMART", MODE_PRIVATE);

		String strName = settings.getString("UserName", "");
		// An empty stored name leaves the field blank. Otherwise the cursor goes after the last
		// character, so typing appends.
		if (strName.length() != 0) 
		{
			nameTextView.setText(strName);
			nameTextView.setSelection(strName.length());
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		SharedPreferences.Editor editor = settings.edit();
		
		// initUserSetting is set as soon as the screen opens, before any save, so just visiting
		// this screen marks it true.
		editor.putBoolean("initUserSetting", true);
		editor.commit();		
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener(){
		public void onClick(View v) 
		{
			if (v.getId() == R.id.saveButton) 
			{
				saveUserName();
				onBackPressed();
			}
		}
	};

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// After starting Setting, control falls through to super.onOptionsItemSelected, as the
		// search and info items also do. Any other item returns false.
		case android.R.id.home:
			Intent intent = new Intent(this, Setting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			// falls through

		case R.id.menu_search:
		case R.id.menu_info:
			
			return super.onOptionsItemSelected(item);
		}
		
		return false;
	}
	
	/**
	 * Stores the field text as it is, so an empty field saves an empty name, which onCreate then
	 * treats as no name.
	 */
	public void saveUserName()
	{
		EditText nameTextView = (EditText) findViewById(R.id.User_Name_Textview);
		
		SharedPreferences settings = getSharedPreferences("GMATESMART", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("UserName", nameTextView.getText().toString());
		editor.putBoolean("initUserSetting", true);
		editor.commit();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

	    switch(keyCode)
	    {
	        // Back finishes the screen through onBackPressed without calling saveUserName.
	        case KeyEvent.KEYCODE_BACK:
	        	onBackPressed();
	            return true;
	        
	        default:
	            return false;
	    }
	}

}
