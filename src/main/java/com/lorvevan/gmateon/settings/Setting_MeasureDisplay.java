/*
 * Lets the user choose a low and high glucose range on a two-thumb slider, built in code and added
 * to a layout from XML. The pair is loaded from the "GMATESMART" preferences in onCreate and
 * written back in onPause, so any way of leaving the screen, whether up navigation, the back key
 * or the system, saves the current thumbs. Moving the slider only logs the new values; nothing is
 * stored until the pause.
 */
package com.lorvevan.gmateon.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;
import com.lorvevan.gmateon.util.RangeSeekBar;

public class Setting_MeasureDisplay extends BaseActivity {

	Typeface robo_regular;
	Typeface robo_condensed;
	Typeface robo_light;
	Typeface robo_italic;
	RangeSeekBar<Integer> seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__measure_display);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();

		robo_regular = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf");
		robo_condensed = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Condensed.ttf");
		robo_light = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		robo_italic = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Italic.ttf");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		TextView currentText = (TextView) this.findViewById(R.id.textView1);
		currentText.setTypeface(robo_regular);
		currentText.setTextColor(Color.argb(255, 127, 127, 127));

		SharedPreferences prefs = getSharedPreferences("GMATESMART",
				MODE_PRIVATE);
		// When the keys are absent, as on first use, the slider starts at 50 and 250.
		int Low = prefs.getInt("LowGlcRange", 50);
		int High = prefs.getInt("HighGlcRange", 250);

		// The slider covers 0 to 600. The stored values are applied as the selected thumbs after
		// construction, and the slider must exist before onPause runs, because onPause reads it
		// without a null check.
		seekBar = new RangeSeekBar<Integer>(0, 600, getBaseContext());
		seekBar.setSelectedMinValue(Low);
		seekBar.setSelectedMaxValue(High);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(
					RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				// handle changed range values
				Log.i("My Tag", "User selected new range values: MIN="
						+ minValue + ", MAX=" + maxValue);
			}
		});
		// Rotated 270 degrees so the slider stands vertically, with the minimum at the bottom.
		seekBar.setRotation(270);
		ViewGroup layout = (ViewGroup) findViewById(R.id.DPLayout);
		layout.addView(seekBar);
	}

	/**
	 * Up returns to the Setting screen, reusing its existing instance through CLEAR_TOP with
	 * SINGLE_TOP. Leaving this way still goes through onPause, so the range is saved.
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
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * commit writes synchronously, so the new range is on disk before this returns and before the
	 * next screen reads it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("GMATESMART",
				MODE_PRIVATE);
		int low = seekBar.getSelectedMinValue();
		int high = seekBar.getSelectedMaxValue();
		SharedPreferences.Editor editor;
		editor = prefs.edit();
		editor.putInt("LowGlcRange", low);
		editor.putInt("HighGlcRange", high);
		editor.commit();

	}

	/**
	 * Back is handled like Up: it starts Setting with a matching slide-out transition instead of
	 * the default finish. Returning true consumes the key.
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
        // Both volume keys are consumed after logging, so the system volume does not change while
        // this screen is in front.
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
