/*
 * Entry screen that asks for storage and then phone-state permission in turn. Once both are
 * granted, or at once on versions below Android 6.0, it opens MainActivity half a second later and
 * closes itself. If PHCommon.bAppCreated is already set, it closes at once without asking. A
 * denied or cancelled request also closes it, so MainActivity is not started.
 */
package com.lorvevan.gmateon;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;

public class IntroActivity extends BaseActivity {
    private LinearLayout linearLayout_ActIntro_Base;
    private static final String TAG = "IntroActivity";

    /**
     * Distinct request codes tell which step of the permission chain a result belongs to;
     * doAfterAuthCheck uses them to choose the next step.
     */
    private static final int APP_PERMISSIONS_REQ_STORAGE = 1100;
    private static final int APP_PERMISSIONS_REQ_PHONE = 1400;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		setContentView(R.layout.act_intro);

        linearLayout_ActIntro_Base = (LinearLayout)findViewById(R.id.linearLayout_ActIntro_Base);

        if(PHCommon.bAppCreated) {
            finish();

        } else {
            linearLayout_ActIntro_Base.setVisibility(View.VISIBLE);

            checkAppAuth(WRITE_EXTERNAL_STORAGE, APP_PERMISSIONS_REQ_STORAGE);
        }
	}


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PHLib.LOGe(TAG, "###################### onNewIntent");
    }

	
	private void goAppStart(){
        createMainActivity();
    }

    private void createMainActivity() {
        Handler mHandler = new Handler();
        // After 500 ms it starts MainActivity and finishes this screen; CLEAR_TOP with SINGLE_TOP
        // reuses a MainActivity already in the task instead of adding another.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(IntroActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
        }, 500);
    }

    /**
     * From Android 6.0 on, a missing permission triggers a system request whose answer arrives in
     * onRequestPermissionsResult, while a held one moves straight to the next step. Earlier
     * versions grant permissions at install, so the chain is skipped.
     */
    private void checkAppAuth(String sAuth, int nAuthReqId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(sAuth) == PackageManager.PERMISSION_DENIED) {
                if (shouldShowRequestPermissionRationale(sAuth)) {
                    requestPermissions(new String[]{sAuth}, nAuthReqId);
                } else {
                    requestPermissions(new String[]{sAuth}, nAuthReqId);
                }
            } else {
                doAfterAuthCheck(nAuthReqId);
            }
        } else {
            goAppStart();
        }
    }

    private void doAfterAuthCheck(int nAuthReqId) {
        Log.e(TAG, "doAfterAuthCheck:" + nAuthReqId);

        // Storage comes first, then phone state; any other code is ignored.
        if (nAuthReqId == APP_PERMISSIONS_REQ_STORAGE)
        {
            checkAppAuth(READ_PHONE_STATE, APP_PERMISSIONS_REQ_PHONE);
        }
        else if (nAuthReqId == APP_PERMISSIONS_REQ_PHONE)
            goAppStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as denied and closes the
        // screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doAfterAuthCheck(requestCode);
        } else {
            finish();
        }
    }
}
