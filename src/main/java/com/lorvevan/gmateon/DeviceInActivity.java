/*
 * Shows the strip-insert screen, keeps the display on while it is visible, and speaks an
 * insert-strip prompt through text-to-speech once the engine reports ready. onCreate creates the
 * engine with this activity as its init listener, so the prompt is spoken later in onInit, and
 * only if PHCommon.setTTSConfigDef accepts the engine and the tts_onoff preference (default true)
 * is on. Speech is stopped on pause, and on destroy the timer is cancelled, view drawables are
 * released through RecycleUtils and the engine is shut down. The back key and the action-bar home
 * button both return to MainActivity.
 */
package com.lorvevan.gmateon;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;

import java.util.Timer;

public class DeviceInActivity extends BaseActivity implements
		TextToSpeech.OnInitListener {

	ImageView stripInImage;
	Timer timer = null;

	TextToSpeech m_tts1 = null;

	private static final String TAG = "DeviceInActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_in);
		// The flag keeps the screen from sleeping only while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		DisplayMetrics metrics= new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int screenWidthpercent = screenWidth/100;
		int screenHeightpercent = screenHeight/100;
		float widthDP = getWindowManager().getDefaultDisplay().getWidth()/metrics.density;
		float heightDP = getWindowManager().getDefaultDisplay().getHeight()/metrics.density;
		double densityDpi = metrics.densityDpi;
		float DP = (float) (720/densityDpi);

		Log.d("My Tag","screenWidth:"+screenWidth);
		Log.d("My Tag","screenHeight:"+screenHeight);
		Log.d("My Tag","densityDpi:"+metrics.densityDpi);
		Log.d("My Tag","density:"+metrics.density);
		Log.d("My Tag","widthDP:"+widthDP);
		Log.d("My Tag","heightDP:"+heightDP);
		Log.d("My Tag","DP:"+DP);
		int widthPerDpi = getWindowManager().getDefaultDisplay().getWidth()/ metrics.densityDpi;


		// The null check keeps this instance to a single engine.
		if (m_tts1 == null) {
			m_tts1 = new TextToSpeech(this, this);
		}

		PHLib.LOGe(TAG, "onCreate DeviceInDetect");
	}


	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// The preference is read only when the configuration call returns true, because of
			// short-circuit evaluation.
			if (PHCommon.setTTSConfigDef(m_tts1)
					&& getSharedPreferences("GMATESMART", MODE_PRIVATE).getBoolean("tts_onoff", true)) {
				String prompt = getResources().getString(R.string.tts_insert_strip);
				// QUEUE_FLUSH drops any speech still pending.
				m_tts1.speak(prompt, TextToSpeech.QUEUE_FLUSH, null);
			}
		} else {
			PHLib.LOGe(TAG, "TTS not supported!!!!: " + status);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			// Navigation starts first; the super call then supplies the return value.
			return super.onOptionsItemSelected(item);

		default:
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(m_tts1 != null){
			// Stopping on pause keeps the prompt from being spoken after the screen is left, while
			// keeping the engine for reuse.
			m_tts1.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("My Tag", "DeviceInActivity onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("My Tag", "DeviceInActivity onStop");
	}

	@Override
	public void onDestroy() {
		// Cancel stops scheduled tasks, and purge drops them from the queue before the reference
		// is cleared.
		if(timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	
		/* 이미지 Memory 해제 코드 */
		stripInImage = null;
		// Drawables are detached from the whole view tree before the collector is asked to run.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		

		Log.d("My Tag", "DeviceInActivity onDestroy");
		if (m_tts1 != null) {
			m_tts1.stop();
			// After shutdown the engine cannot be used again, so this is the last use of it.
			m_tts1.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent objIntent = new Intent(this, MainActivity.class);
			objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(objIntent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);
			return true;
		default:
			return false;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_device_in, menu);
		// Returning false keeps the inflated menu from being displayed.
		return false;
	}


	/**
	 * 이미지를 메모리에서 제거하기 위한 Class.
	 *
	 */
	public static class RecycleUtils {

		private RecycleUtils() {

		}

		/**
		 * Works depth first: it clears a view's background, then each child, then detaches the
		 * children, so every descendant is cleared before the tree is emptied.
		 */
		public static void recursiveRecycle(View root) {
			if (root == null)
				return;
			root.setBackgroundDrawable(null);

			if (root instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) root;
				int count = group.getChildCount();
				for (int i = 0; i < count; i++) {
					recursiveRecycle(group.getChildAt(i));
				}

				// AdapterView does not support removeAllViews and throws
				// UnsupportedOperationException, so its children are left attached.
				if (!(root  instanceof AdapterView)) {
					group.removeAllViews();
				}
			}

			// Clearing the image drawable releases the view's reference to its bitmap.
			if (root instanceof ImageView) {
				((ImageView) root).setImageDrawable(null);
			}
		}
	}
}
