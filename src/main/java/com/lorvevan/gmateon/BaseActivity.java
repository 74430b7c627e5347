/*
 * Base activity that reads the installed version name at creation and brackets each pause and
 * resume with PHCommon's activity-transition timer and background check. It also holds an upgrade
 * prompt: setAppUpgrade stores getAppUpgrade's result in returnCode and posts returnRes to the UI
 * thread. returnRes then reads the upgrade version, force flag and download URL from the static
 * p_bundle to choose a dialog.
 */
package com.lorvevan.gmateon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;

public class BaseActivity extends Activity {

	private static final String TAG = "BaseActivity";

	/**
	 * Static, so every subclass instance shares it; onCreate resets it to an empty string.
	 */
	protected static String szActTag = "";
	/**
	 * Static bundle shared by all instances; returnRes reads the keys upgradever, forceupdateyn
	 * and downloadurl from it.
	 */
	private static Bundle p_bundle = new Bundle();
	/**
	 * Negative means the check threw, zero means nothing to report, and positive means compare
	 * versions in returnRes.
	 */
	private int returnCode = 0;
	private long nActID = 0;
	public String sAppVersion = "";
	
	private Runnable returnRes = new Runnable() {
		public void run() {
			if (returnCode >= 0) {
				if (returnCode != 0 ) {
					Log.i(TAG, "upgrade check:" + sAppVersion
							+ " upver:"+p_bundle.getString("upgradever"));
					
					// String comparison: with sAppVersion "2.2.6" and upgradever "2.2.7",
					// compareTo is positive and a dialog is shown; equal strings give 0 and
					// nothing is shown.
					if ( p_bundle.getString("upgradever").compareTo(sAppVersion) > 0 ) {

						// Forced upgrade when the flag is exactly "Y": the dialog offers only Ok,
						// so it cannot be declined from there.
						if ( p_bundle.getString("forceupdateyn").matches("Y") ) {
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							builder.setTitle(getString(R.string.app_name));
							builder.setMessage(getString(R.string.app_name) + 
									  "앱이 업그레이드 되었습니다. \n\n업그레이드를 진행합니다.");
							builder.setPositiveButton("Ok",
							  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                  int which) {
	                                // An empty download URL falls back to the market details page
	                                // for this package; otherwise the given URL is opened with
	                                // ACTION_VIEW.
	                                if ( PHLib.getNullCheck(p_bundle.getString("downloadurl")).length()==0 ) {
	                                  	Uri uri = Uri.parse("market://details?id=" + getPackageName());
	                        			Intent it = new Intent(Intent.ACTION_VIEW, uri);
	                        			startActivity(it);
	                                }
	                                else {
	                        			Intent it = new Intent(Intent.ACTION_VIEW);
	                        			it.setData(Uri.parse(p_bundle.getString("downloadurl")));
	                        			startActivity(it);
	                                }
                                } });
							builder.show();
						}
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							builder.setTitle(getString(R.string.app_name));
							builder.setMessage(getString(R.string.app_name) + 
									  "앱이 업그레이드 되었습니다. \n\n확인하시기 바랍니다.");
							builder.setPositiveButton("Ok",
							  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                  int which) {
	                                if ( PHLib.getNullCheck(p_bundle.getString("downloadurl")).length()==0 ) {
	                                  	Uri uri = Uri.parse("market://details?id=" + getPackageName());
	                        			Intent it = new Intent(Intent.ACTION_VIEW, uri);
	                        			startActivity(it);
	                                }
	                                else {
	                        			Intent it = new Intent(Intent.ACTION_VIEW);
	                        			it.setData(Uri.parse(p_bundle.getString("downloadurl")));
	                        			startActivity(it);
	                                }
                                } });
							// Cancel only dismisses the dialog, which the optional upgrade allows.
							builder.setNegativeButton("Cancel",
  	                          	new DialogInterface.OnClickListener() {
  		                            public void onClick(DialogInterface dialog,
  		                              int which) {
  	                            } }); 								
							builder.show();
						}
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// versionName is compared against upgradever in returnRes; if the package lookup fails
			// it stays the empty string.
			sAppVersion = this.getPackageManager().getPackageInfo(this.getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		
		szActTag = "";
		// Creation time in milliseconds identifies this activity instance.
		nActID = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with onPause: the transition timer started there is stopped here, after the
		// background check.
		PHCommon.checkBackgroud();
		PHCommon.stopActivityTransitionTimer();
	}

	@Override
	protected void onPause() {
	    super.onPause();

		PHCommon.startActivityTransitionTimer();
	}

	@Override	
	protected void onDestroy() {
		super.onDestroy();
	}

	
	// 최신 버전 확인
    private void setAppUpgrade(){
    	try{
    		returnCode = getAppUpgrade();
    	} catch ( Exception e ) {
    		// Any exception from the check becomes -1, so returnRes shows no dialog.
    		returnCode = -1;
    	}    	
    	
    	// 결과 업데이트
    	runOnUiThread(returnRes);
    }	

	private int getAppUpgrade() throws Exception{
		return 0;
	}
}
