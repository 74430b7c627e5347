/*
 * Shows the glucose-meter supply screen: stored strip and lancet counts, the reorder link, and,
 * for users in Korea, a promotional banner. onResume calls initViewData, which refills the counts
 * and reorder text from PHCommon's static data every time the screen returns to the front, so
 * edits made in ManageSuppliesEdit appear on return. One shared click listener handles the three
 * rows and the banner, telling them apart by view id. The banner starts with a one-time Firebase
 * read, runs only when there is a network connection and the country code is "kr", and stays
 * hidden unless the remote flag is the Boolean true.
 */
package com.lorvevan.gmateon.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;
import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;

import java.util.Map;

public class Setting_ManageSupplies extends BaseActivity {

	private LinearLayout linearLayout_ManageSupplies_Item01;
	private LinearLayout linearLayout_ManageSupplies_Item02;
	private LinearLayout linearLayout_ManageSupplies_Item03;
	private TextView textView_ManageSupplies_Item01;
	private TextView textView_ManageSupplies_Item02;
	private TextView textView_ManageSupplies_Item03;
	private TextView textView_ManageSupplies_ItemCnt01;
	private TextView textView_ManageSupplies_ItemCnt02;
	private ImageView iv_banner;

	/**
	 * Shared by all clickable views on this screen. The banner branch can only be reached after
	 * showBanner has attached this listener to the image.
	 */
	private View.OnClickListener onItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == (R.id.linearLayout_ManageSupplies_Item01)) {
				// Both supply rows open the same editor screen. The only difference is the "type"
				// extra, "strip" for the first row and "lancet" for the second, which
				// ManageSuppliesEdit reads to decide what it edits.
				Intent it = new Intent(Setting_ManageSupplies.this,
						ManageSuppliesEdit.class);
				Bundle b = new Bundle();
				b.putString("type", "strip");
				it.putExtras(b);
				startActivity(it);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else if (v.getId() == (R.id.linearLayout_ManageSupplies_Item02)) {
				Intent it = new Intent(Setting_ManageSupplies.this,
						ManageSuppliesEdit.class);
				Bundle b = new Bundle();
				b.putString("type", "lancet");
				it.putExtras(b);
				startActivity(it);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else if (v.getId() == (R.id.linearLayout_ManageSupplies_Item03)) {
				// The URL is read again at click time rather than taken from the label set in
				// initViewData. An empty string shows the "unavailable" dialog and never launches
				// a browser.
				String purl = PHCommon.getReorderUrl();
				if (purl.length() > 0) {
					// The flag is raised before the external browser activity starts, so it is
					// already set when this app goes to the background.
					PHCommon.bBlockBackgroudMode = true;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(purl));
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				} else {
					PHLib.showMessageDialog(
							getString(R.string.setting__reorder_unavailable),
							Setting_ManageSupplies.this);
				}
			}else if (v.getId() == (R.id.iv_banner)) {
				// The banner opens a fixed web address in the browser. Unlike the reorder row, it
				// neither sets bBlockBackgroudMode nor applies a transition.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("http://shop.example/product/list_thumb.html?cate_no=47"));
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__managesupplies);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// iv_banner is not looked up here. It stays null until showBanner runs with true, so
		// nothing else may touch it before then.
		linearLayout_ManageSupplies_Item01 = (LinearLayout) findViewById(R.id.linearLayout_ManageSupplies_Item01);
		linearLayout_ManageSupplies_Item02 = (LinearLayout) findViewById(R.id.linearLayout_ManageSupplies_Item02);
		linearLayout_ManageSupplies_Item03 = (LinearLayout) findViewById(R.id.linearLayout_ManageSupplies_Item03);

		textView_ManageSupplies_Item01 = (TextView) findViewById(R.id.textView_ManageSupplies_Item01);
		textView_ManageSupplies_Item02 = (TextView) findViewById(R.id.textView_ManageSupplies_Item02);
		textView_ManageSupplies_Item03 = (TextView) findViewById(R.id.textView_ManageSupplies_Item03);

		textView_ManageSupplies_ItemCnt01 = (TextView) findViewById(R.id.textView_ManageSupplies_ItemCnt01);
		textView_ManageSupplies_ItemCnt02 = (TextView) findViewById(R.id.textView_ManageSupplies_ItemCnt02);

		linearLayout_ManageSupplies_Item01.setOnClickListener(onItemClick);
		linearLayout_ManageSupplies_Item02.setOnClickListener(onItemClick);
		linearLayout_ManageSupplies_Item03.setOnClickListener(onItemClick);

		// The banner is only offered to Korean users with a network connection
		if(isNetworkAvailable(getApplicationContext())){
			// The network check comes first, so the remote lookup is only tried while connected.
			// The country comparison ignores case, so "KR" also matches.
			if (PHCommon.checkCountryCode(getApplicationContext())
					.equalsIgnoreCase("kr")) {
				checkBannerOn();
			}
		}
	}

	/**
	 * Reads the "banner" node once, with no lasting listener, so later remote changes do not
	 * affect an open screen. The result arrives asynchronously, after onCreate has returned.
	 */
	private void checkBannerOn() {
		FirebaseDatabase database = FirebaseDatabase.getInstance();
		DatabaseReference ref = database.getReference().child("banner");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				if (snapshot != null) {
					Map<String, Object> map = (Map<String, Object>) snapshot
							.getValue();
					// The value must be present and exactly a Boolean. A missing key, a null map,
					// or a value such as the string "true" falls through silently, and the banner
					// stays as the layout defines it.
					if (map != null && map.containsKey("isBannerOn")
							&& map.get("isBannerOn").getClass()
									.equals(Boolean.class)) {
						boolean isBannerOn = (boolean) map.get("isBannerOn");
						showBanner(isBannerOn);
					}
				}
			}

			@Override
			public void onCancelled(DatabaseError error) {
				// A cancelled read passes false, which showBanner ignores, so the banner is simply
				// not shown.
				showBanner(false);
			}
		});
	}

	/**
	 * Only the true case acts: it finds the image, makes it visible and attaches the click
	 * listener. False does nothing, so this never hides a banner that is already showing.
	 */
	private void showBanner(boolean isBannerOn) {
		if (isBannerOn) {
			iv_banner = (ImageView) findViewById(R.id.iv_banner);
			iv_banner.setVisibility(View.VISIBLE);
			iv_banner.setOnClickListener(onItemClick);
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. With no active
	 * network, getActiveNetworkInfo returns null, and the method returns false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connectivityManagerNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return connectivityManagerNetworkInfo != null
				&& connectivityManagerNetworkInfo.isConnected();
	}

	/**
	 * Refreshes on every resume, not only on creation, so counts changed in the edit screen show
	 * up after returning here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initViewData();
	}

	private void initViewData() {
		// Called before the static counts and reorder URL are read below.
		PHCommon.getManageSuppliesInfo();

		textView_ManageSupplies_ItemCnt01.setText(String.format("%d",
				PHCommon.nTotalStripCnt));
		textView_ManageSupplies_ItemCnt02.setText(String.format("%d",
				PHCommon.nTotalLancetCnt));

		// A count of 0 still prints "0" in the count field but hides the item's own label.
		// INVISIBLE keeps the label's space, so the row layout does not shift.
		if (PHCommon.nTotalStripCnt > 0) {
			textView_ManageSupplies_Item01.setVisibility(View.VISIBLE);
		} else {
			textView_ManageSupplies_Item01.setVisibility(View.INVISIBLE);
		}

		if (PHCommon.nTotalLancetCnt > 0) {
			textView_ManageSupplies_Item02.setVisibility(View.VISIBLE);
		} else {
			textView_ManageSupplies_Item02.setVisibility(View.INVISIBLE);
		}

		// A non-empty URL is shown as the third row's text. An empty one hides the label while the
		// row stays clickable and shows the dialog when tapped.
		String reorderUrl = PHCommon.getReorderUrl();
		if (reorderUrl.length() > 0) {
			textView_ManageSupplies_Item03.setVisibility(View.VISIBLE);
			textView_ManageSupplies_Item03.setText(reorderUrl);
		} else {
			textView_ManageSupplies_Item03.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * The menu is inflated, but returning false tells the framework not to display it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_setting, menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Up navigation returns to the Setting screen. CLEAR_TOP with SINGLE_TOP reuses an
		// existing Setting instance and removes the activities above it, instead of stacking a new
		// copy.
		case android.R.id.home:
			Intent intent = new Intent(this, Setting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);
			return true;
		}
		return false;
	}

}
