/*
 * Screen shown while a sample is awaited: a two-page ViewPager lets the user pick whole blood or
 * control solution, and each page shows the strip code. The choice is saved under
 * bloodControlStats in the GMATESMART preferences. The intent extras blood and glc pick the mode.
 * Both zero starts a text-to-speech sequence that reads the code and then the apply prompt. blood
 * 1 with glc 0 opens a progress dialog that fills for about five seconds and then shows a
 * communication error. Timers, the dialog and the speech engine are released in onStop and
 * onDestroy, and the back key is ignored.
 */
package com.lorvevan.gmateon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.libmicrocom.LibComOnParser;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BloodInActivity extends FragmentActivity implements TextToSpeech.OnInitListener {

	private static final String TAG = "BloodInActivity";

    /**
     * Measuring dialog built in onCreateDialog; it is dismissed and cleared by the teardown in
     * handler, onStop and onDestroy.
     */
    AlertDialog alertDialog;
    
	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	ProgressBar progressbar;
	ProgressThread progressThread = null;
	Timer timer = null;
	ProgressbarTask progressTask = null;
	Timer	progressBarTimer = null; 

	/**
	 * Static so that the static DummySectionFragment can read it when building each page.
	 */
	private static int 		stripCode = 0;
	private TextToSpeech 	m_tts = null;
	int blood, glc;
	
	/**
	 * Which utterance is playing: 0 for the strip code, 1 for the apply prompt; onDone uses it so
	 * the chain advances only once.
	 */
	private int nTTSStep = 0;
	private ttsHandler mTTSHandler = null;
	/**
	 * Holds the utterance id, so speak calls that pass this map trigger the
	 * UtteranceProgressListener callbacks.
	 */
	private HashMap<String, String> mTTSMap = new HashMap<String, String>();
	
	boolean bloodControlStats;
	
	static final int PROGRESS_DIALOG = 0;

	/**
	 * Worker that sends handler a message every 100 ms carrying total 0 through 50. After total
	 * passes 50 it sends no more, but it keeps looping while mState is STATE_RUNNING.
	 */
	private class ProgressThread extends Thread {
		Handler mHandler;
		final static int STATE_RUNNING = 1;
		int mState;
		int total;
		
		ProgressThread(Handler h) {
			mHandler = h;
		}

		public void run() {
			mState = STATE_RUNNING;
			total = 0;
			while (mState == STATE_RUNNING) {
				try { Thread.sleep(100); } 
				catch (InterruptedException e) {}
				
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total",total);
				msg.setData(b);
				if(total <= 50) {
					mHandler.sendMessage(msg);
					total++;
				}			
			}
		}
	}
	
	/**
	 * Main-looper handler that ProgressbarTask posts to from the Timer thread, so the error dialog
	 * is built on the UI thread.
	 */
	final  Handler althanler = new Handler(Looper.getMainLooper())
	{
        public void handleMessage(Message msg) 
        {
        	comCheckErrorDialog();
		}
	};
	
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			
			progressbar.setProgress(total);
			// At 50, the progress maximum, every timer, task, dialog and thread tied to the
			// measuring dialog is stopped and released before the communication error is shown.
			if(total == 50) {
				if(timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
				}
				
				if(progressBarTimer != null) {
					progressBarTimer.cancel();
					progressBarTimer.purge();
					progressBarTimer = null;
				}
				
				if(progressTask != null) {
					progressTask.cancel();
					progressTask = null;
				} 

				if(alertDialog != null) {
					if(alertDialog.isShowing()) 
						alertDialog.dismiss();
					alertDialog = null;
				}
				
				if(progressbar != null) {
					progressbar = null;
				}
				
				if(progressThread != null) {
					if(progressThread.isAlive()) {
						progressThread.interrupt();
					}
				}
				
				progressThread = null;
				
				comCheckErrorDialog();
			}
		}
	};
	
	// 활동 수명주기 관련 함수 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_blood_in);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.d("My Tag", "BloodInActivity onCreate");
		
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Intent intent = getIntent();		
		blood = intent.getIntExtra("blood", 0);
		glc = intent.getIntExtra("glc", 0);

		// Strip code is fixed at 51 for the intl package. Otherwise it is the code extra, raised
		// by 8 on GEN0 meters, so code 3 becomes 11.
		if(getPackageName().equals("com.lorvevan.twoinone_micro_intl"))
			stripCode = 51;
		else {
			stripCode = intent.getIntExtra("code", 0);
			if(LibComOnParser.nMeterType == LibComOnParser.METER_TYPE_GEN0) {
				stripCode += 8;
			}
		}
		
		if ( m_tts == null )
			m_tts = new TextToSpeech(this, this);

		// Both extras zero selects whole blood and saves it, so the page chosen below is page 0;
		// blood 1 with glc 0 instead opens the measuring dialog.
		if(blood == 0 && glc == 0) {

			bloodControlStats = true;			
	        SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("bloodControlStats", bloodControlStats);
			Log.d("My Tag", "1. bloodControlStats :" + bloodControlStats);
			edit.commit();
			
		}
		else if (blood == 1 && glc == 0)
			onCreateDialog(PROGRESS_DIALOG);
		
	
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		  
		SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
		

		// The saved choice picks the starting page, defaulting to whole blood: true is page 0,
		// false is page 1.
		if(pref.getBoolean("bloodControlStats", true))
			mViewPager.setCurrentItem(0);
		else
			mViewPager.setCurrentItem(1);
			
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				
				// Page 0 is whole blood and page 1 control solution. The choice is spoken when
				// tts_onoff is on (default true) and saved, so the next launch opens on the same
				// page.
				if(pos == 0)
					bloodControlStats = true;
				else 
					bloodControlStats = false;
				
				SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
				
				if(pref.getBoolean("tts_onoff", true)) {
					if(bloodControlStats){
						String Line = getResources().getString(R.string.tts_apply_blood);
						m_tts.speak(Line, TextToSpeech.QUEUE_FLUSH, null);
					}
					else {
						String Line = getResources().getString(R.string.tts_apply_control);
						m_tts.speak(Line, TextToSpeech.QUEUE_FLUSH, null);
					}
				}
				
		        SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("bloodControlStats", bloodControlStats);
				Log.d("My Tag", "2. bloodControlStats :" + bloodControlStats);
				edit.commit();				


			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

		
	}
	
	@Override 
	public void onInit(int status) {
		if(status == TextToSpeech.SUCCESS){
			// Setting the utterance id makes onDone fire for speak calls that pass mTTSMap.
			mTTSMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unique_id");
			
			// The code announcement starts only when PHCommon.setTTSConfigDef returns true, both
			// extras are zero and tts_onoff is on; with it off, mTTSHandler stays null and onDone
			// does nothing.
			if ( PHCommon.setTTSConfigDef(m_tts) && blood == 0 && glc == 0 ){
				SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
				if(pref.getBoolean("tts_onoff", true)){

					mTTSHandler = new ttsHandler();
					mTTSHandler.sendEmptyMessage(0);
				}

				m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

					@Override
					public void onDone(String utteranceId) {
						// Chaining works like this: the code utterance ends with nTTSStep 0, so
						// message 1 speaks the apply prompt and sets the step to 1. When that
						// prompt ends, nothing more is sent.
						if ( mTTSHandler != null )
							if (nTTSStep == 0) mTTSHandler.sendEmptyMessage(1);
					}

					@Override
					public void onError(String utteranceId) {
						
					}

					@Override
					public void onStart(String utteranceId) {
						
					}					
				});
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops any speech in progress when the screen leaves the foreground; the engine is kept
		// until onDestroy shuts it down.
		if (m_tts != null)
			m_tts.stop();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		
	}	

	@Override
	public void onStop() {
		super.onStop();
		Log.d("My Tag", "BloodInActivity onStop");

		// Timers and the task are cancelled before the dialog is dismissed and progressbar
		// cleared, so no further ProgressbarTask runs are scheduled against a cleared progress
		// bar.
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		if(progressBarTimer != null) {
			progressBarTimer.cancel();
			progressBarTimer.purge();
			progressBarTimer = null;
		}
		
		if(progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		} 

		if(alertDialog != null)
		{
			if(alertDialog.isShowing()) alertDialog.dismiss();
			alertDialog = null;
		}
		
		if(progressbar != null)
		{
			progressbar = null;
		}
		
		if(progressThread != null) 
		{
			if(progressThread.isAlive()) {
				progressThread.interrupt();;
			}
		}

		progressThread = null;		
		
	}	

	@Override
    public void onDestroy() {
		
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		if(progressBarTimer != null) {
			progressBarTimer.cancel();
			progressBarTimer.purge();
			progressBarTimer = null;
		}
		
		if(progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		} 

		if(alertDialog != null)
		{
			if(alertDialog.isShowing()) alertDialog.dismiss();
			alertDialog = null;
		}
		
		if(progressbar != null)
		{
			progressbar = null;
		}
		
		if(progressThread != null) 
		{
			if(progressThread.isAlive()) {
				progressThread.interrupt();;
			}
		}

		progressThread = null;		
		
		// Clears drawables and detaches child views across the window's view tree before the
		// speech engine is shut down and super.onDestroy runs.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    	System.gc();
    	
		Log.d("My Tag", "BloodInActivity onDestroy");

		if (m_tts != null) {

			m_tts.stop();
			m_tts.shutdown();
		}
		
    	super.onDestroy();
    }
	
	public void comCheckErrorDialog() {

		// Not cancelable, so only OK closes it.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(getResources().getString(R.string.COM_ERROR_MESSAGE))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();							

							}

					});
		
		alt_bld.setTitle(getResources().getString(R.string.COM_ERROR_TITLE));
		alt_bld.show();

	}	

	@Override
	protected Dialog onCreateDialog(int id) {


		switch (id) {
        case PROGRESS_DIALOG: 
        {        	
        	// 다이얼로그 레이아웃 추가 
        	LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.resultdialog, null);
        	// 다이얼로그 생성    
        	String Msg = getResources().getString(R.string.Msg_MeasureDialog);
			// onCreate calls this method directly, so the dialog is shown here rather than by the
			// framework, and is also returned.
			alertDialog = new AlertDialog.Builder(this).setTitle(Msg)
				  .setCancelable(false)
				  .setView(layout) 
				  .show();
			// 다이얼로그 프로그램바  
			progressbar = (ProgressBar) layout.findViewById(R.id.progressBar1);
            // Max 50 matches ProgressbarTask's count: 50 ticks of 100 ms after a 100 ms delay fill
            // the bar in about five seconds.
            progressbar.setMax(50);
            // 타이머 설정 
    		progressTask = new ProgressbarTask();
            progressBarTimer = new Timer();
            progressBarTimer.schedule(progressTask, 100, 100);
        	return alertDialog;
        }
      } 
		return null;
	}
	
	class ProgressbarTask extends TimerTask {

		int count = 0;
		
		public void run() {

			// Runs on the Timer thread. On reaching 50 it posts to althanler once, which shows the
			// communication error, and stops.
			if(count<50)
				progressbar.setProgress(count++);
			else {
				cancel();
				althanler.sendEmptyMessage(0);
			}
			
		}
	}

	@Override
	public void onBackPressed() {
		// Returning without calling super ignores the back key.
		return;
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items added, so the menu stays empty.
		return true;
	}
	
    public static class RecycleUtils {  
        private RecycleUtils(){  
        }  
      
        /**  
         * 递归回收所有子View背景  
         */  
        public static void recursiveRecycle(View view) {  
            if (view == null) {    
                return;  
            }  
            // 首先回收背景  
            view.setBackgroundDrawable(null);  
            // Children are recycled depth-first before removeAllViews; AdapterView is skipped
            // there because it does not support removeAllViews.
            if (view instanceof ViewGroup) {      
                ViewGroup vg = (ViewGroup) view;  
                int count = vg.getChildCount();    
                for (int i = 0; i < count; ++i) {  
                    recursiveRecycle(vg.getChildAt(i));  
                }        
                if (!(view instanceof AdapterView)) {  
                    vg.removeAllViews();    
                }          
            }  
            if (view instanceof ImageView) {  
                ((ImageView) view).setImageDrawable(null);  
            }  
        }
         
    }
	
	public static class DummySectionFragment extends Fragment {
		public static final String ARG_SECTION_NUMBER = "section_number";

		public DummySectionFragment() {
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Section 1 is whole blood and section 2 control solution; both show stripCode, and
			// any other number yields no view.
			int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			TextView tv;
			
			switch(sectionNumber){
			case 1:				
				View blood_rootview = inflater.inflate(
						R.layout.activity_blood_in_blood, container,
						false);
				tv = (TextView) blood_rootview.findViewById(R.id.textView_CodeNo);
				tv.setText(String.format("%d", stripCode));
				return blood_rootview;
			case 2:
				View control_rootview = inflater.inflate(
						R.layout.activity_blood_in_control, container,
						false);
				tv = (TextView) control_rootview.findViewById(R.id.textView_CodeNo);
				tv.setText(String.format("%d", stripCode));
				return control_rootview;
			}
			
			return null;
			
		}
		
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter{
		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// Sections are numbered from 1, so page 0 maps to section 1.
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
			fragment.setArguments(args);
			
			return fragment;
		}
		
		@Override
		public int getCount()
		{
			return 2;

		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position){
			case 0:
				return BloodInActivity.this.getString(R.string.WHOLEBLOOD);
			case 1:
				return BloodInActivity.this.getString(R.string.CONTROLSOLUTION);
			}
			return null;
		}
	}
	
	
	class ttsHandler extends Handler {
		 
	    @Override        
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        // Message 0 speaks the strip code and message 1 the apply prompt for the current
	        // choice. Both recheck the extras and tts_onoff, and QUEUE_FLUSH drops anything still
	        // playing.
	        switch(msg.what){
	            case 0:                    
	        		nTTSStep = 0;
	        		if(blood == 0 && glc == 0) {
		                SharedPreferences preferences = getSharedPreferences("GMATESMART", MODE_PRIVATE);
		                boolean isSound = preferences.getBoolean("tts_onoff", true);
						if(isSound) {
							String Line = getResources().getString(R.string.tts_code)+String.valueOf(stripCode);
							m_tts.speak(Line, TextToSpeech.QUEUE_FLUSH, mTTSMap);
							
						}
	        		}
	                break;        
	            case 1:    
	            	nTTSStep = 1;
	        		if(blood == 0 && glc == 0) {
		                SharedPreferences preferences = getSharedPreferences("GMATESMART", MODE_PRIVATE);
		                boolean isSound = preferences.getBoolean("tts_onoff", true);
						if(isSound) {
							if(bloodControlStats){
								String Line = getResources().getString(R.string.tts_apply_blood);
								m_tts.speak(Line, TextToSpeech.QUEUE_FLUSH, mTTSMap);
							}
							
							else {
								String Line = getResources().getString(R.string.tts_apply_control);
								m_tts.speak(Line, TextToSpeech.QUEUE_FLUSH, mTTSMap);
							}
							
						}
	        		}
	    		
	                break;  
	        }
	    }
	} 	
}
