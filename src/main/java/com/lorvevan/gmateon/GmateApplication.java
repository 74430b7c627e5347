package com.lorvevan.gmateon;

import android.app.Application;

import com.lorvevan.gmateon.co.PHCommon;

/**
 * Gives PHCommon the application Context once, at process start.
 */
public class GmateApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		PHCommon.init(this);
	}
}
