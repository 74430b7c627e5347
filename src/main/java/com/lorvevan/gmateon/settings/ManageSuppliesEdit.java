/*
 * Lets the user edit one supply count, either test strips or lancets, chosen by the "type" extra
 * of the launching intent. onCreate reads the extras once into p_bundle. It then fills the title,
 * prompt, hint and current value from the static counts in PHCommon. The Save listener reads
 * p_bundle again to decide which count to write. A valid value goes straight into PHCommon's
 * static field, then PHCommon.setManageSuppliesInfo is called and the screen closes through
 * onBackPressed.
 */
package com.lorvevan.gmateon.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;
import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;

public class ManageSuppliesEdit extends BaseActivity {

	private EditText editText_ActManageSupplies_Input;
	private TextView textView_ActManageSupplies_Text;
	/**
	 * Kept as a field because the Save listener, created in onCreate, runs later and needs the
	 * same "type" extra.
	 */
	private Bundle p_bundle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		p_bundle = getIntent().getExtras();

		this.setContentView(R.layout.activity_managesupplies_edit);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		textView_ActManageSupplies_Text = (TextView) findViewById(R.id.textView_ActManageSupplies_Text);
		editText_ActManageSupplies_Input = (EditText) findViewById(R.id.editText_ActManageSupplies_Input);

		// Only the exact strings "strip" and "lancet" set up the screen; any other type leaves the
		// layout's default text and no prefilled value.
		if (PHLib.getNullCheck(p_bundle.getString("type")).equals("strip")) {
			this.getActionBar().setTitle(getResources().getString(R.string.setting__blood_glucose_test_strips));
			textView_ActManageSupplies_Text.setText(getResources().getString(R.string.setting__strips_edit_text));
			editText_ActManageSupplies_Input.setHint(getResources().getString(R.string.setting__stripss_edit_limit));
			// Prefills the box with the current count, e.g. 25 becomes "25", so pressing Save
			// without editing keeps the same value.
			editText_ActManageSupplies_Input.setText(String.format("%d", PHCommon.nTotalStripCnt));
		} else {
			if (PHLib.getNullCheck(p_bundle.getString("type")).equals("lancet")) {
				this.getActionBar().setTitle(getResources().getString(R.string.setting__sterile_lancets));
				textView_ActManageSupplies_Text.setText(getResources().getString(R.string.setting__lancets_edit_text));
				editText_ActManageSupplies_Input.setHint(getResources().getString(R.string.setting__lancets_edit_limit));
				editText_ActManageSupplies_Input.setText(String.format("%d", PHCommon.nTotalLancetCnt));
			}
		}

		((Button) this.findViewById(R.id.button_ActManageSupplies_Save)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int value = PHLib.convertToInt(editText_ActManageSupplies_Input.getText().toString());

				if (PHLib.getNullCheck(p_bundle.getString("type")).equals("strip")) {
					// Both limits are inclusive: 0 and 999 are stored, while -1 or 1000 shows the
					// limit text and returns, leaving the screen open and the count unchanged.
					if (value < 0 || value > 999) {
						PHLib.showMessageDialog(getResources().getString(R.string.setting__stripss_edit_limit), ManageSuppliesEdit.this);
						return;
					} else {
						PHCommon.nTotalStripCnt = value;
					}
				} else {
					if (PHLib.getNullCheck(p_bundle.getString("type")).equals("lancet")) {
						if (value < 0 || value > 999) {
							PHLib.showMessageDialog(getResources().getString(R.string.setting__lancets_edit_limit), ManageSuppliesEdit.this);
							return;
						} else {
							PHCommon.nTotalLancetCnt = value;
						}
					}
				}

				// Reached for either type and also when the type matches neither, in which case no
				// count has changed before this call.
				PHCommon.setManageSuppliesInfo();

				onBackPressed();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_setting, menu);
		// Returning false keeps the inflated menu from being shown, so the action bar offers only
		// the Up button.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			Intent intent = new Intent(this, Setting_ManageSupplies.class);
			// With CLEAR_TOP and SINGLE_TOP, an instance of Setting_ManageSupplies already in the
			// task is brought forward and the screens above it are finished, rather than a second
			// copy being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);
			return true;

		}
		return false;
	}
}
