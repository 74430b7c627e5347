/*
 * Lets the user pick the blood glucose unit, mg/dL or mmol/L, either fixed by hand or set
 * automatically from the device's country. onCreate decides once whether automatic mode is
 * offered, then sets the switch, radio buttons and title from the stored GMATESMART preferences.
 * The switch listener and refreshUnitSelec keep the visible rows and the checked radio in step
 * with each other. The choice is written back only in onPause, so every way of leaving the screen
 * stores it.
 */
package com.lorvevan.gmateon.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;
import com.lorvevan.gmateon.co.PHCommon;

public class Setting_Unit extends BaseActivity
{
	/**
	 * Manual unit choice. The listeners below keep the two buttons mutually exclusive, and onPause
	 * reads only mgdlRadioBtn to decide which unit to save.
	 */
	RadioButton mgdlRadioBtn;
	RadioButton mmolRadioBtn;
	TextView autoSetTitle;
	
	LinearLayout autoUnitLayout;
	Switch autoUnitSwitch;
	LinearLayout linearLayout_ActSettingUnit_AutoSet ;
	
	LinearLayout linearLayout_ActSettingUnit_mgdl ;
	LinearLayout linearLayout_ActSettingUnit_mmoll ;
	
	Typeface robo_regular;
	Typeface robo_condensed;
	Typeface robo_light;
	Typeface robo_italic;

	int unitDialogIndexItem = 0;
	int unitDialogSelectIndex = 0;
	
	// controls whether the automatic unit option is offered
	private boolean bUseAutoSet				 = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__unit);

		// Keeps the display awake only while this activity's window is shown.
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		robo_regular = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
		robo_condensed = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Condensed.ttf");
		robo_light = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		robo_italic = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Italic.ttf");
		
		// Automatic mode is offered only when the returned string is exactly "auto". Any other
		// value hides the auto-set row, and bUseAutoSet is not reassigned later.
		String auotUnitSetStr = PHCommon.getAutoSetUnit(true);
		if( auotUnitSetStr.equals("auto") ) {
			bUseAutoSet = true; 
		}else{
			bUseAutoSet = false; 
		}
		
		linearLayout_ActSettingUnit_AutoSet = (LinearLayout)findViewById(R.id.linearLayout_ActSettingUnit_AutoSet);
		if( bUseAutoSet )
			linearLayout_ActSettingUnit_AutoSet.setVisibility(View.VISIBLE);
		else
			linearLayout_ActSettingUnit_AutoSet.setVisibility(View.GONE);
			
		autoUnitLayout = (LinearLayout) findViewById(R.id.AutoUnitLayout);
		
		linearLayout_ActSettingUnit_mgdl = (LinearLayout) findViewById(R.id.linearLayout_ActSettingUnit_mgdl);
		linearLayout_ActSettingUnit_mmoll = (LinearLayout) findViewById(R.id.linearLayout_ActSettingUnit_mmoll);
		
		
		autoSetTitle = (TextView)findViewById(R.id.textView1);
		autoSetTitle.setTypeface(robo_regular);

		// The listener is attached before the radio buttons are looked up. It works only because
		// the first setChecked on the switch comes at the end of onCreate, after both radio fields
		// are assigned.
		autoUnitSwitch = (Switch)findViewById(R.id.switch1);
		autoUnitSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) 
			{
				SharedPreferences settings = getSharedPreferences("GMATESMART", MODE_PRIVATE);
				// Auto mode needs both the switch on and bUseAutoSet. With the switch on but auto
				// not offered, the else branch runs and the manual choice stays visible.
				if(isChecked && bUseAutoSet)
				{
					 // the unit follows the device's country
					 if( PHCommon.checkInternational(PHCommon.checkCountryCode(getApplicationContext())).equals("mg/dL") )
						 autoSetTitle.setText(getString(R.string.AutomaticSetMGDL));
					 else
						 autoSetTitle.setText(getString(R.string.AutomaticSetMMOL));
					 
					 autoUnitLayout.setVisibility(View.GONE);
				}
				else
				{
					// The title and radios follow the unit PHCommon.getUniSetInfo() returns, and
					// any value other than "mg/dL" is treated as mmol/L.
					String uniSetStr = PHCommon.getUniSetInfo();
					
					autoUnitLayout.setVisibility(View.VISIBLE);
					if( uniSetStr.equals("mg/dL") ) {
						autoSetTitle.setText(getString(R.string.AutomaticSetMGDL));
						mgdlRadioBtn.setChecked(true);
						mmolRadioBtn.setChecked(false);
					}
					else {
						autoSetTitle.setText(getString(R.string.AutomaticSetMMOL));
						mgdlRadioBtn.setChecked(false);
						mmolRadioBtn.setChecked(true);
					}
				}
				
				refreshUnitSelec();
			}
		});
		mgdlRadioBtn = (RadioButton)findViewById(R.id.radioButton1);
		// The other button is unchecked only when this one becomes checked. That nested
		// setChecked(false) reaches the other listener with false, which does nothing, so the two
		// listeners never loop.
		mgdlRadioBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
			
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					mmolRadioBtn.setChecked(false);
				}
					
			}
		});
		mmolRadioBtn = (RadioButton)findViewById(R.id.radioButton2);
		mmolRadioBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
		
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
					mgdlRadioBtn.setChecked(false);
			}
		});
	
		PHCommon.unitSet();
		
		SharedPreferences settings = getSharedPreferences("GMATESMART", MODE_PRIVATE);
		String uniSetStr = PHCommon.getUniSetInfo();
		// A missing autoUnitSet key defaults to true, so a first visit starts with the switch on.
		boolean bAutoUnitSet = settings.getBoolean("autoUnitSet", true);
		
		if(bAutoUnitSet)
		{
			if( uniSetStr.equals("mg/dL") ) 
				autoSetTitle.setText(getString(R.string.AutomaticSetMGDL));
			else
				autoSetTitle.setText(getString(R.string.AutomaticSetMMOL));
			
			autoUnitSwitch.setChecked(true);
		}
		else
		{
			if( uniSetStr.equals("mg/dL") ) {
				autoSetTitle.setText(getString(R.string.AutomaticSetMGDL));
				mgdlRadioBtn.setChecked(true);
				mmolRadioBtn.setChecked(false);
			}
			else {
				autoSetTitle.setText(getString(R.string.AutomaticSetMMOL));
				mgdlRadioBtn.setChecked(false);
				mmolRadioBtn.setChecked(true);
			}
			
			autoUnitSwitch.setChecked(false);
		}
		
		// Called explicitly because setChecked does not notify the switch listener when the state
		// is unchanged, so the rows would otherwise stay as the layout left them.
		refreshUnitSelec();
			 
	}

	/**
	 * Shows both unit rows when the auto-set string is empty or "auto", otherwise only the row
	 * matching the stored unit. For example, a fixed value with stored "mg/dL" shows only the
	 * mg/dL row, checked. In that branch the other radio is cleared through the mutual-exclusion
	 * listeners.
	 */
	private void refreshUnitSelec()
	{
		SharedPreferences settings = getSharedPreferences("GMATESMART", MODE_PRIVATE);
		String uniSetStr = PHCommon.getUniSetInfo();
		
		String autoUnitSet = PHCommon.getAutoSetUnit(true);
		if( autoUnitSet.length() == 0 || autoUnitSet.equals("auto") )
		{
			linearLayout_ActSettingUnit_mgdl.setVisibility(View.VISIBLE);
			linearLayout_ActSettingUnit_mmoll.setVisibility(View.VISIBLE);
			
			if( uniSetStr.equals("mg/dL") )
			{
				mgdlRadioBtn.setChecked(true);
				mmolRadioBtn.setChecked(false);
			}
			else
			{
				mgdlRadioBtn.setChecked(false);
				mmolRadioBtn.setChecked(true);
			}
		}
		else
		{
			// a fixed unit: only the matching option is shown
			if( uniSetStr.equals("mg/dL") )
			{
				mgdlRadioBtn.setChecked(true);
				linearLayout_ActSettingUnit_mgdl.setVisibility(View.VISIBLE);
				linearLayout_ActSettingUnit_mmoll.setVisibility(View.GONE);
			}
			else
			{
				mmolRadioBtn.setChecked(true);
				linearLayout_ActSettingUnit_mgdl.setVisibility(View.GONE);
				linearLayout_ActSettingUnit_mmoll.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	
	/**
	 * Up navigation returns to Setting. CLEAR_TOP with SINGLE_TOP reuses an existing Setting
	 * instance and finishes the activities above it, this one included. Other items return false
	 * unhandled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	            Intent intent = new Intent(this, Setting.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				return true;
	    }

	    return false;
	}

	
	/**
	 * Runs on every pause, so leaving by Up, Back or Home all save. With the switch on and auto
	 * offered, autoUnitSet is true and UnitSet is the country's unit, e.g. "mg/dL". Otherwise
	 * autoUnitSet is false and UnitSet is "mg/dL" when that radio is checked, else "mmol/L".
	 */
	public void onPause()
	{
		super.onPause();
		
		SharedPreferences settings = getSharedPreferences("GMATESMART", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if(autoUnitSwitch.isChecked()  && bUseAutoSet)
		{
			editor.putBoolean("autoUnitSet", true);
			editor.putString("UnitSet", PHCommon.checkInternational(PHCommon.checkCountryCode(getApplicationContext())));
			editor.commit();
		}
		else
		{
			editor.putBoolean("autoUnitSet", false);
			if(mgdlRadioBtn.isChecked())
			{
				editor.putString("UnitSet", "mg/dL");
				editor.commit();			
			}
			else
			{
				editor.putString("UnitSet", "mmol/L");
				editor.commit();
			}		
		}
	}
	
	public void onResume()
	{
		super.onResume();
	}
	
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Volume keys are consumed, so they change nothing on this screen. Back navigates exactly as
	 * Up does, and onPause then saves the unit.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

	    switch(keyCode)
	    {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            Log.d("My Tag","KEYCODE_VOLUME_UP Clicked!");
	            return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            Log.d("My Tag","KEYCODE_VOLUME_DOWN Clicked!");
	            return true;
	        case KeyEvent.KEYCODE_BACK:
	            Intent intent = new Intent(this, Setting.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				return true;
	        default:
	            return false;
	    }
	}
}
