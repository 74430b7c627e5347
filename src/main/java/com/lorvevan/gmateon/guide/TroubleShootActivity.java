/*
 * Shows a help screen whose text comes entirely from its layout. Up and Back both route through
 * backToSetting, which brings Setting forward and plays the reverse slide.
 */
package com.lorvevan.gmateon.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;
import com.lorvevan.gmateon.settings.Setting;

/**
 * Shows the troubleshooting guide, a text kept in string resources. Up and Back both return to
 * Setting.
 */
public class TroubleShootActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trouble_shoot);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			backToSetting();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here. Other keys return false, which leaves them unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToSetting();
			return true;
		}
		return false;
	}

	private void backToSetting() {
		Intent intent = new Intent(this, Setting.class);
		// Reuses the Setting instance below and finishes this screen, instead of stacking a new
		// Setting on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// The mirror of right_in/left_out, which MainActivity plays when opening Setting.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
