/*
 * Shows one glucose measurement passed in through intent extras, stores it as a row in a local
 * SQLite table, and lets the user annotate it, share it or leave the screen. onCreate reads the
 * extras and preferences, picks the result's text, colour and status, and fixes a single
 * timestamp. It then inserts the row with saveDB and starts text-to-speech; onInit posts a message
 * to soundHandler, which speaks a phrase chosen from the status. Every later exit path (pause,
 * Next, save, SMS, email) calls upadteDB, which rewrites the same row found by that timestamp, so
 * saveDB must run first. The event key in commantImage and the comment box feed the database row,
 * the SMS text kept in PHCommon.SMS_MSG, and the CSV, PDF and Excel exports.
 */
package com.lorvevan.gmateon;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;
import com.lorvevan.gmateon.co.PHPDF;
import com.lorvevan.gmateon.util.SoftKeyboard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ResultActivity extends BaseActivity implements TextToSpeech.OnInitListener {

	private static final String TAG = "ResultActivity";

	/**
	 * Result classes set in onCreate by the clamp checks and read by soundHandler to choose which
	 * phrase to speak; NORMAL is the starting value.
	 */
	private static final int TEST_RESULT_STAT_LOW  = 100; 
	private static final int TEST_RESULT_STAT_HIGH = 200;
	private static final int TEST_RESULT_STAT_NORMAL = 300;

	/**
	 * Set false in onResume and true in onPause and onResultNextClick; sound_out plays a clip only
	 * while it is false. Being static, the value is shared by every instance of this activity.
	 */
	static boolean b_cheers;
	/**
	 * True only when the reading lies between the low bound (inclusive) and the high bound
	 * (exclusive); sound_out uses it to choose the cheers clip over the other one.
	 */
	static boolean glc_sound;
	TextView glcResult, unitText;
	ImageView bcIcon;
	private Button resultNextBtn;
	TextView resultTitleText;
	TextView timeText, dateText;
	TextView commantText;
	ImageView commantIcon;

	ImageButton resultMBCIconDel;		//Delete a Button

	EditText commentEditText;

	String noon = "";
	String dayOfWeekStr = "";
	String monthOfYear = "";
	String commantImage = "";

	/**
	 * Milliseconds of the moment the result was shown, taken once in onCreate. It is stored in the
	 * dateTime column and is the only key upadteDB uses to find the row again, and every exported
	 * date and time is formatted from it.
	 */
	long lCurrentDateTime;

	// DB Fields
	public static final String TABLE_NAME = "GLCTABLE";

	/**
	 * Column names used as ContentValues keys; SQLite matches column names without regard to case,
	 * so COMMANTIMAGE and the others find the lower-case columns created in SmartDBHelper.
	 */
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String UNIT = "unit";
	public static final String GLC = "glc";
	public static final String ADVALUE = "advalue";
	public static final String TEMPVALUE = "tempvalue";
	public static final String COMMANTIMAGE = "commantImage";
	public static final String COMMANT = "commant";
	public static final String DATETIME = "dateTime";
	public static final String SERIALNUM = "serialNum";
	public static final String FWVER = "fwver";

	Calendar calendar;
	int curYear;
	int curMonth;
	int curDay;
	int curHour;
	int curMinute;
	int curSecond;
	int curNoon;
	int curWeek;
	Date curMillis;

	/**
	 * Raw values from the intent extras glc, temp and glcad, each 1 when the extra is missing;
	 * sampleGlcData is in mg/dL and is what gets stored, whatever unit is displayed.
	 */
	int sampleGlcData;
	int sampleTempData;
	int sampleGlcADData;

	String TempData = "";
	String GlcADData = "";

	String serialNumber = "";
	String fwversion = "";

	SmartDBHelper glcHelper;
	/**
	 * Sentence spoken for a normal reading, built in onCreate; static, so it is shared by all
	 * instances.
	 */
	static String sResult;
	/**
	 * Either blood or control, written to the unit column of the row.
	 */
	String bloodControlString = "";

	private boolean bloodControlStats;

	private SharedPreferences pref;

	private LinearLayout linearLayout_ActResult_Base;
	private SoftKeyboard softKeyboard;

	/**
	 * Defaults for the LowGlcRange and HighGlcRange preferences, in mg/dL.
	 */
	final int displayLowWarningRange = 50;
	final int displayHighWarningRange = 250;
	
	soundHandler mSoundHandler = null;
	TextToSpeech m_tts = null;
	HashMap<String, String> mTTSMap = new HashMap<String, String>();
	/**
	 * Reset to 0 each time soundHandler handles message 0; onDone counts the finished utterances.
	 */
	private int nTTSStep = 0;
	private int nTestResultStatus = TEST_RESULT_STAT_NORMAL;

	private Menu menuMain = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		// Keeps the display on while the result is visible.
		getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);

		pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);

		/* Start : soft keyboard management */
		linearLayout_ActResult_Base = (LinearLayout) findViewById(R.id.linearLayout_ActResult_Base);

		InputMethodManager _InputMethodManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
		softKeyboard = new SoftKeyboard(linearLayout_ActResult_Base, _InputMethodManager);
		// While the soft keyboard is up, the SMS and email items are hidden, the save item is
		// shown and the Next button is hidden; hiding the keyboard reverses this. Save goes
		// through onResultNextClick, so the typed comment is stored before leaving.
		softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {

			@Override
			public void onSoftKeyboardHide(){
				// Posted to the main looper so the menu items and the button are changed on the UI
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MenuItem sms = menuMain.findItem(R.id.menu_sms);
						MenuItem email = menuMain.findItem(R.id.menu_email);
						MenuItem save = menuMain.findItem(R.id.menu_item_save);
						sms.setVisible(true);
						email.setVisible(true);
						save.setVisible(false);
						resultNextBtn.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override public void onSoftKeyboardShow() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The menu exists only after onCreateOptionsMenu has run, so this branch
						// does nothing until then.
						if(menuMain != null) {
							MenuItem sms = menuMain.findItem(R.id.menu_sms);
							MenuItem email = menuMain.findItem(R.id.menu_email);
							MenuItem save = menuMain.findItem(R.id.menu_item_save);
							sms.setVisible(false);
							email.setVisible(false);
							save.setVisible(true);
							resultNextBtn.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		});
		/* End */

		Typeface fontMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface fontCond = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
		Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		Typeface fontItalic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");

		resultNextBtn = (Button)findViewById(R.id.resultNextBtn);
		resultNextBtn.setTypeface(fontMedium);

		((Button) findViewById(R.id.resultNextBtn)).setTypeface(fontMedium);

		((TextView) findViewById(R.id.glcResult)).setTypeface(fontLight);
		((TextView) findViewById(R.id.unitText)).setTypeface(fontItalic);
		((TextView) findViewById(R.id.timeText)).setTypeface(fontMedium);
		((TextView) findViewById(R.id.dateText)).setTypeface(fontCond);
		((TextView) findViewById(R.id.textView1)).setTypeface(fontMedium);
		((TextView) findViewById(R.id.TextView2)).setTypeface(fontMedium);
		((TextView) findViewById(R.id.TextView3)).setTypeface(fontMedium);

		commentEditText = (EditText)findViewById(R.id.commantEditText);
		commentEditText.setTypeface(fontLight);
		// Rebuilds the SMS text after every edit so PHCommon.SMS_MSG always holds the current
		// comment.
		commentEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateSmsMsg();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		commantIcon = (ImageView)findViewById(R.id.resultMBCIcon);
		resultMBCIconDel = (ImageButton)findViewById(R.id.resultMBCIconDel);
		resultMBCIconDel.setVisibility(View.INVISIBLE);
		commantText = (TextView)findViewById(R.id.commant);
		commantText.setTypeface(fontLight);
		commantText.setSelected(true);

		// vibrate when the result activity is shown.
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(200);

		// show Actionbar back button
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Get the measurement data from the intent
		sampleGlcData = getIntent().getIntExtra("glc", 1);
		sampleTempData = getIntent().getIntExtra("temp", 1);
		sampleGlcADData = getIntent().getIntExtra("glcad", 1);

		Log.d("My Tag", "sampleGlcData:" + sampleGlcData);
		Log.d("My Tag", "sampleGlcData:" + sampleGlcData);

		// Kept as decimal strings because the advalue and tempvalue columns are TEXT.
		TempData = String.format("%d", sampleTempData);
		GlcADData = String.format("%d", sampleGlcADData);

		glcResult = (TextView)findViewById(R.id.glcResult);
		unitText = (TextView)findViewById(R.id.unitText);

		// set unit (mg/dL or mmol/L)
		String sUinfo = PHCommon.getUniSetInfo();
		unitText.setText(sUinfo);

		// Check Blood test modes (Control or not)
		bcIcon = (ImageView)findViewById(R.id.resultBCIcon);
		// Defaults to true, so a missing preference means a blood test. In control mode the event
		// is fixed to CONTROL and the layout for choosing an event is hidden.
		bloodControlStats = pref.getBoolean("bloodControlStats", true);
		if(bloodControlStats == true) {
			bcIcon.setBackgroundResource(R.drawable.bloodtesticon);
			bloodControlString = "blood";
		} else {
			bcIcon.setBackgroundResource(R.drawable.controltesticon);
			bloodControlString = "control";
			commantImage = "CONTROL";
			commantIcon.setBackgroundResource(R.drawable.controltesticon2);
			commantText.setText(R.string.CONTROLTEST);

			LinearLayout ll = (LinearLayout)findViewById(R.id.resultCommentImgLayout);
			ll.setVisibility(View.GONE);
		}

		// The warning bounds come from preferences in mg/dL and default to 50 and 250.
		int _low = pref.getInt("LowGlcRange", displayLowWarningRange);
		int _high = pref.getInt("HighGlcRange", displayHighWarningRange);

		// local copy; clamping it only affects the spoken result, not the stored value
		int glcValue = sampleGlcData;

		if(sUinfo.equals("mmol/L")) {
			// Converts mg/dL to mmol/L by dividing by 18.0; for example 126 gives 7.0.
			float mmolGLC = (float) (sampleGlcData/18.0);

			// The bounds are converted the same way, keeping their fractions. At or above the high
			// bound the high colour is used.
			if(mmolGLC < _low/18.0f) {
				glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
				glc_sound = false;
			} else if (mmolGLC < _high/18.0f) {
				glcResult.setTextColor(getResources().getColor(R.color.glcGeneralColor));
				glc_sound = true;
			} else {
				glcResult.setTextColor(getResources().getColor(R.color.glcHighColor));
				glc_sound = false;
			}

			// Readings outside 1.2 to 33.3 mmol/L are shown as HIGH or LOW and clamped to the
			// limit, so sResult never carries a value outside that range. The LOW branch sets the
			// low colour again, overriding whatever the range check chose.
			if(mmolGLC > 33.3) {
				mmolGLC = (float) 33.3;
				glcResult.setText("HIGH");
				nTestResultStatus = TEST_RESULT_STAT_HIGH;
			} else if(mmolGLC < 1.2) {
				mmolGLC = (float) 1.2;
				glcResult.setText("LOW");
				nTestResultStatus = TEST_RESULT_STAT_LOW;
				glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
			} else {
				glcResult.setText(String.format("%.1f", mmolGLC));
				nTestResultStatus = TEST_RESULT_STAT_NORMAL;
			}

			// Phrase for a normal reading; for HIGH or LOW status soundHandler speaks a fixed
			// phrase instead, so the clamped number is not heard.
			if (bloodControlStats == true)
				sResult = getString(R.string.tts_result_blood_mmol, String.format("%.1f", mmolGLC));
			else
				sResult = getString(R.string.tts_result_control_mmol, String.format("%.1f", mmolGLC));

		} else {
			// Same three colour bands in mg/dL: below the low bound, from low up to but not
			// including high, and high or above. With the defaults, 120 is general and 250 is
			// already high.
			if(glcValue < _low) {
				glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
				glc_sound = false;
			} else if (glcValue < _high) {
				glcResult.setTextColor(getResources().getColor(R.color.glcGeneralColor));
				glc_sound = true;
			} else {
				glcResult.setTextColor(getResources().getColor(R.color.glcHighColor));
				glc_sound = false;
			}

			// Readings above 600 show HIGH and below 20 show LOW. For example, 15 shows LOW with
			// status LOW, and 20 is placed in sResult; values from 20 to 600 are shown as the
			// integer itself.
			if(glcValue > 600) {
				glcResult.setText("HIGH");
				nTestResultStatus = TEST_RESULT_STAT_HIGH;
			} else if(glcValue < 20) {
				glcValue = 20;
				glcResult.setText("LOW");
				nTestResultStatus = TEST_RESULT_STAT_LOW;
			} else {
				glcResult.setText(String.format("%d", glcValue));
				nTestResultStatus = TEST_RESULT_STAT_NORMAL;
			}

			if (bloodControlStats == true)
				sResult = getString(R.string.tts_result_blood_mgdl, String.format("%d", glcValue));
			else
				sResult = getString(R.string.tts_result_control_mgdl, String.format("%d", glcValue));
		}

		Date date = new Date();
		// The one timestamp for this result; the time and date texts below, the stored dateTime
		// and all exports are derived from it.
		lCurrentDateTime = date.getTime();
		// Show time
		String time = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_12HOUR);
		timeText = (TextView) findViewById(R.id.timeText);
		timeText.setText(time);

		// Show date
		String dateStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
		dateText = (TextView) findViewById(R.id.dateText);
		dateText.setText(dateStr);
		
		// Both fall back to 0 when the preferences hold no value.
		serialNumber = pref.getString("serialNumber", "0");
		fwversion = pref.getString("fwversion", "0");
		Log.d("My Tag", "serialNumber : " + serialNumber);
		Log.d("My Tag", "fwversion : " + fwversion);

		// Save result into the DB
		saveDB();

		// With SMS sending enabled, the message is prepared at once so PHCommon.SMS_MSG is filled
		// even if no event or comment is entered.
		if(pref.getBoolean("SENDSMS", false)){
			updateSmsMsg();
		}

		// Text to Speech
		if (m_tts == null)
			m_tts = new TextToSpeech(this, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Kept so the soft keyboard callbacks can toggle items later; it stays null until this
		// runs.
		menuMain = menu;

		getMenuInflater().inflate(R.menu.activity_result, menu);
		return true;
	}
	
	@Override
	public void onInit(int status) {
		// When the engine fails to start, nothing is spoken and no progress listener is set.
		if ( status != TextToSpeech.SUCCESS ) {
			return;
		}

		// The utterance id passed with every speak call in soundHandler.
		mTTSMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unique_id");

		// Speech is queued only when PHCommon.setTTSConfigDef returns true for this engine;
		// message 0 is what makes soundHandler speak.
		if ( PHCommon.setTTSConfigDef(m_tts) ) {
			mSoundHandler = new soundHandler();
			mSoundHandler.sendEmptyMessage(0);
		}

		m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				// The clip follows the spoken result once; b_cheers keeps it silent on a left screen.
				if (nTTSStep++ == 0)
					sound_out();
			}

			@Override
			public void onError(String utteranceId) {
			}
		});
	}

	/**
	 * Plays the cheers clip for an in-range reading and the other clip otherwise, unless b_cheers
	 * is set.
	 */
	void sound_out() {
		if ( !b_cheers ) {
			if ( glc_sound ) {
				MediaPlayer mp = MediaPlayer.create(ResultActivity.this, R.raw.cheers);
				mp.start();
			} else {
				MediaPlayer mp = MediaPlayer.create(ResultActivity.this, R.raw.ah);
				mp.start();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Writes the current event and comment back to the row each time the activity leaves the
		// foreground, then stops speech so it does not carry on behind another screen.
		upadteDB();
		b_cheers = true;
		if ( m_tts != null ) {
			m_tts.stop();
		}
	}

	@Override
	public void onDestroy() {
		// Stops and shuts down the engine before super.onDestroy; the keyboard callback is removed
		// afterwards.
		if ( m_tts != null ) {
			m_tts.stop();
			m_tts.shutdown();
		}
		
		super.onDestroy();
		
		softKeyboard.unRegisterSoftKeyboardCallback();
	}

	@Override 
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handled items fall through to super.onOptionsItemSelected after their action; unknown
		// ids return false.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home makes the same SMS-or-main choice as Next but does not call upadteDB itself;
			// onPause stores the row when the screen goes away.
			if(pref.getBoolean("SENDSMS", false)){
				sendSMS();
			}else{
				intentToMain();
			}
			break;
		case R.id.menu_sms:
			upadteDB();
			sendSMS();
			break;
		case R.id.menu_email:
			// Choice 1 makes a PDF, 2 an Excel file, and any other index, including 0, a CSV.
			// Every branch updates the row first so the stored event and comment match what is
			// sent.
			PHLib.onPopSelect("", PHCommon.getAttatchOptions(), ResultActivity.this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					if (which == 1) {
						upadteDB();

						sendEmail("PDF");
					} else if(which == 2) {
						upadteDB();

						sendEmail("EXCEL");
					} else {
						upadteDB();

						sendEmail("CSV");
					}
				}
			});
			break;
		case R.id.menu_item_save:
			onResultNextClick();
			break;
		default:
			return false;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The back key does nothing, so the screen is left through Next, save, home or the SMS dialog.
	 */
	@Override
	public void onBackPressed() {
		// Block back key
	}

	private void intentToMain(){
		Intent intent = new Intent(ResultActivity.this, MainActivity.class);
		// Clear-top with single-top returns to an existing MainActivity instead of stacking a new
		// one, and finish removes this screen; the animation then applies to that transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();

		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Opens GMATESMARTDB.db and creates glcTable the first time. The row id autoincrements, and
	 * datetime is REAL, holding the millisecond timestamp.
	 */
	class SmartDBHelper extends SQLiteOpenHelper {
		public static final String DB_NAME ="GMATESMARTDB.db";
		public static final int DB_VERSION = 1;

		public SmartDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE glcTable ( " +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"date TEXT, " +			// $1. measure date
					"time TEXT," +			// $2. measure time
					"glc TEXT," +			// $3. glucose Data
					"commantimage TEXT," +	// $4. comment Image
					"commant TEXT," +		// $5. comment
					"datetime REAL," +		// $6. date time
					"unit TEXT," +			// $7. unit
					"advalue TEXT," +
					"tempvalue TEXT," +
					"fwver TEXT," +			// $10.
					"serialnum TEXT" +		// $11
					");"
					);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS glcTable");
			onCreate(db);
		}
	}

	/**
	 * Inserts one new row for this result. It reads dateText, timeText and commentEditText, so it
	 * must run after those views are found and the time is set in onCreate. A new helper is opened
	 * and closed on each call.
	 */
	public void saveDB() {
		// insert data into DB
		glcHelper = new SmartDBHelper(ResultActivity.this);
		SQLiteDatabase db = glcHelper.getWritableDatabase();
		ContentValues record = new ContentValues();
		record.put(DATE, dateText.getText().toString());
		record.put(TIME, timeText.getText().toString());
		
		// Always the raw mg/dL integer, never the clamped or converted display value; for example
		// 15 is stored as 15 though LOW is shown.
		record.put(GLC, String.format("%d", sampleGlcData));
		
		record.put(COMMANTIMAGE, commantImage);
		record.put(COMMANT, commentEditText.getText().toString());
		record.put(DATETIME, lCurrentDateTime);
		record.put(UNIT, bloodControlString);
		record.put(ADVALUE, GlcADData.toString());
		record.put(TEMPVALUE, TempData.toString());
		record.put(FWVER, fwversion.toString());
		record.put(SERIALNUM, serialNumber.toString());

		db.insert("glcTable", null, record);
		glcHelper.close();
	}

	/**
	 * Rewrites every column of the row whose dateTime equals lCurrentDateTime. If saveDB did not
	 * insert that row, nothing changes; if several rows had the same timestamp, all would be
	 * rewritten.
	 */
	public void upadteDB() {
		// update data of DB
		glcHelper = new SmartDBHelper(ResultActivity.this);
		SQLiteDatabase db = glcHelper.getWritableDatabase();
		ContentValues updateRecord = new ContentValues();
		updateRecord.put(DATE, dateText.getText().toString());
		updateRecord.put(TIME, timeText.getText().toString());
		updateRecord.put(GLC, String.format("%d", sampleGlcData));
		updateRecord.put(COMMANTIMAGE, commantImage);
		updateRecord.put(COMMANT, commentEditText.getText().toString());
		updateRecord.put(DATETIME, lCurrentDateTime);
		updateRecord.put(UNIT, bloodControlString);
		updateRecord.put(ADVALUE, GlcADData.toString());
		updateRecord.put(TEMPVALUE, TempData.toString());
		updateRecord.put(FWVER, fwversion.toString());
		updateRecord.put(SERIALNUM, serialNumber.toString());

		// The WHERE clause holds the timestamp as a literal number, matched against the REAL
		// column.
		db.update("glcTable", updateRecord, 
				DATETIME+"="+Long.toString(lCurrentDateTime),
				null);
		glcHelper.close();
	}

	/**
	 * Saves the row, then either asks about SMS or goes back to main, depending on the SENDSMS
	 * preference; b_cheers is set so sound_out stays silent afterwards.
	 */
	private void onResultNextClick() {
		upadteDB();

		if(pref.getBoolean("SENDSMS", false)) {
			sendSMS();
		} else {
			intentToMain();
		}
		b_cheers = true;
	}

	/**
	 * Dispatches on the clicked view's id. Each event button sets the icon, the key kept in
	 * commantImage and its label, shows the delete button and refreshes the SMS text; the delete
	 * button clears all three and hides itself.
	 */
	public void mOnClick(View v){
		switch (v.getId()) {
		case R.id.resultNextBtn:
			onResultNextClick();
			break;

		case R.id.resultPremealBtn:
			commantIcon.setBackgroundResource(R.drawable.ic_premeal_xhdpi);
			commantImage = "PREMEAL";
			commantText.setText(R.string.PremealText);

			resultMBCIconDel.setVisibility(View.VISIBLE);

			updateSmsMsg();
			break;	
		case R.id.resultPostmealBtn:
			commantIcon.setBackgroundResource(R.drawable.ic_postmeal_xhdpi);
			commantImage = "POSTMEAL";
			commantText.setText(R.string.PostmealText);
			resultMBCIconDel.setVisibility(View.VISIBLE);

			updateSmsMsg();
			break;		
		case R.id.resultExerciseBtn:
			commantIcon.setBackgroundResource(R.drawable.ic_excercise_xhdpi);
			commantImage = "EXERCISE";
			commantText.setText(R.string.ExerciseText);
			resultMBCIconDel.setVisibility(View.VISIBLE);

			updateSmsMsg();
			break;		
		case R.id.resultMedicineBtn:
			commantIcon.setBackgroundResource(R.drawable.ic_medication_xhdpi);
			commantImage = "MEDICINE";
			commantText.setText(R.string.MedicineText);
			resultMBCIconDel.setVisibility(View.VISIBLE);

			updateSmsMsg();
			break;		
		case R.id.resultStressBtn:
			commantIcon.setBackgroundResource(R.drawable.ic_stress_xhdpi);
			commantImage = "STRESS";
			commantText.setText(R.string.StressText);
			resultMBCIconDel.setVisibility(View.VISIBLE);

			updateSmsMsg();
			break;
		case R.id.resultMBCIconDel:
			commantIcon.setBackgroundResource(0);
			commantImage = "";
			commantText.setText("");
			resultMBCIconDel.setVisibility(View.INVISIBLE);

			updateSmsMsg();
			break;
		}
	}
	
	/**
	 * Publishes the current message into the static PHCommon.SMS_MSG.
	 */
	private void updateSmsMsg() {
		PHCommon.SMS_MSG = getSMSBody();
	}
	
	/**
	 * Builds five labelled lines, each ending in a newline: name, date with time, result with
	 * unit, event and comment.
	 */
	private String getSMSBody() {
		String mUserName = pref.getString("UserName", "");
		String message = getString(R.string.NAMESTR) + " : " + mUserName + "\n";
		
		String dateStr = DateUtils.formatDateTime(ResultActivity.this, lCurrentDateTime, DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_12HOUR
				| DateUtils.FORMAT_ABBREV_ALL);
		message += getString(R.string.DATE) + " : " + dateStr + "\n";

		// The unit here comes from the UnitSet preference, defaulting to mg/dL, rather than from
		// PHCommon.getUniSetInfo.
		String sUniSet = pref.getString("UnitSet","mg/dL");
		String outText = "";
		if(sUniSet.equals("mmol/L")){
			// Formatting to text and parsing back gives the same integer, so this is
			// sampleGlcData/18.0 shown to one decimal; for example 100 gives 5.6.
			float outglc =  (float) (Integer.parseInt(String.format("%d", sampleGlcData))/18.0);
            outText = String.format("%.1f", outglc).toString();
		} else {
			outText = String.format("%d", sampleGlcData);
		}
		
		message += getString(R.string.RESULT) + " : " + outText + " " + sUniSet + "\n";

		// event
		String eventStr = "";
		// Maps the event key to its localized label; an empty or unknown key leaves the event line
		// blank.
		if(commantImage.equals("PREMEAL")){
			eventStr = getString(R.string.PREMEAL);
		}else if(commantImage.equals("POSTMEAL")){
			eventStr = getString(R.string.POSTMEAL);
		}else if(commantImage.equals("EXERCISE")){
			eventStr = getString(R.string.EXERCISE);
		}else if(commantImage.equals("STRESS")){
			eventStr = getString(R.string.STRESS);
		}else if(commantImage.equals("MEDICINE")){
			eventStr = getString(R.string.MEDICINE);
		}else if(commantImage.equals("CONTROL")){
			eventStr = getString(R.string.CONTROLTEST);
		}

		message += getString(R.string.EVENT) + " : " + eventStr + "\n";
		
		// comment
		String sComment = commentEditText.getText().toString();
		message += getString(R.string.COMMANT) + " : " + sComment + "\n";

		Log.e("My Tag","message : " + message);
		
		return message;
	}

	/**
	 * Asks whether to send the result by SMS to the number in the PhoneNumber preference. Yes
	 * brings MainActivity to the top and then opens the SMS app; No returns to main.
	 */
	public void sendSMS() {
		String title = this.getResources().getString(R.string.app_name);
		String phoneNumber = pref.getString("PhoneNumber", "");
		String message = getResources().getString(R.string.send_sms_msg, phoneNumber);
		String yes = this.getResources().getString(R.string.YES);
		String no = this.getResources().getString(R.string.NO);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(ResultActivity.this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(ResultActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

				dialog.dismiss();
				intentToSmsApp();
			}

		})
		.setNegativeButton(no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				intentToMain();
				dialog.dismiss();
			}
		});

		alert.show();
	}
	
	/**
	 * Opens a messaging app on an smsto: address with the body prefilled through the sms_body
	 * extra. The body is rebuilt here so it reflects the latest edits, and this activity then
	 * finishes.
	 */
	private void intentToSmsApp() {
		String phoneNumber = pref.getString("PhoneNumber", "");

		String sms_body = getSMSBody();
		
		Intent smsIntent = new Intent();
		// NEW_TASK starts the messaging app in its own task.
		smsIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		smsIntent.setAction( Intent.ACTION_VIEW );
		smsIntent.setData( Uri.parse("smsto:" + phoneNumber ) );
		smsIntent.putExtra( "sms_body", sms_body );
		startActivity( smsIntent );

		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables sound_out each time the screen returns to the foreground.
		b_cheers = false;
	}

	/**
	 * Speaks the result on message 0, unless the tts_onoff preference is false (default true). LOW
	 * and HIGH status speak a fixed phrase, otherwise the sentence in sResult; QUEUE_ADD appends
	 * to anything already queued.
	 */
	class soundHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if ( !pref.getBoolean("tts_onoff", true) )
				return;

			if( msg.what == 0 ) {
				nTTSStep = 0;

				if(nTestResultStatus == TEST_RESULT_STAT_LOW)
					m_tts.speak(getString(R.string.tts_low_glc_result), TextToSpeech.QUEUE_ADD, mTTSMap);
				else if(nTestResultStatus == TEST_RESULT_STAT_HIGH)
					m_tts.speak(getString(R.string.tts_high_glc_result), TextToSpeech.QUEUE_ADD, mTTSMap);
				else
					m_tts.speak(sResult, TextToSpeech.QUEUE_ADD, mTTSMap);
			}
		}
	}

	/**
	 * Builds three forms of the same single result: a plain-text mail body, an HTML fragment in
	 * fTitle used for the PDF, and comma-separated lines for the CSV. The file goes under the
	 * app's external files directory in a GmateSMART folder, named from the title and user name,
	 * and is shared through FileProvider with an ACTION_SEND intent. fType PDF or EXCEL picks
	 * those writers; any other value gives a CSV.
	 */
	public void sendEmail(String fType) {
		PHCommon.bBlockBackgroudMode = true;

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");

		String mUserName = pref.getString("UserName", "");
		String lang = getResources().getConfiguration().locale.getLanguage();

		// Subject
		String emailSubject = getString(R.string.SMSTITLE) + " - " + mUserName + "\n";
		// HTML Title
		String fTitle = "";
		fTitle = "<div class='title'>" + getString(R.string.SMSTITLE) + " - " + TextUtils.htmlEncode(mUserName) + "</div><br/><br/>";
		// Plain Text
		String emailText = getString(R.string.NAMESTR) + " : " + mUserName + "\n";
		// HTML Text
		fTitle += "<div class='name'>" + getString(R.string.NAMESTR) + " : " + TextUtils.htmlEncode(mUserName) + "</div>";
		fTitle += "<div class='name'>" + getString(R.string.MODEL) + " : " + Build.MODEL + "</div>";
		fTitle += "<div class='name'>" + getString(R.string.DEVICENAME) + " : " + Build.DEVICE + "</div><br/>";
		
		long timetoday = lCurrentDateTime;
		String dateStr = DateUtils.formatDateTime(ResultActivity.this,
				timetoday, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_ABBREV_ALL);

		emailText += getString(R.string.DATE) + " : " + dateStr + "\n";
		fTitle += "<div class='date'>" + getString(R.string.DATE) + " : " + dateStr + "</div>";

		String sUnit = PHCommon.getUniSetInfo();
		String outText = "";
		if(sUnit.equals("mmol/L")){
			float outglc =  (float) (Integer.parseInt(String.format("%d", sampleGlcData))/18.0);
			outText = String.format("%.1f", outglc).toString();
		} else {
			outText = String.format("%d", sampleGlcData);
		}

		emailText += getString(R.string.RESULT)			+ " : " + outText + " " + sUnit + "\n";
		fTitle += "<div class='glucose'>" + getString(R.string.RESULT) + " : " + outText + " " + sUnit + "</div>";

		// The label is used for the text only; the field keeps the event key that upadteDB stores.
		String eventStr = PHCommon.getEventString(commantImage);

		emailText += getString(R.string.EVENT)			+ " : " + eventStr + "\n";
		fTitle += "<div class='event'>" + getString(R.string.EVENT) + " : " + eventStr + "</div>";

		String sComment = commentEditText.getText().toString();
		emailText += getString(R.string.COMMANT)		+ " : " + sComment + "\n\n";
		fTitle += "<div class='comment'><p>" + getString(R.string.COMMANT) + " : " + TextUtils.htmlEncode(sComment) + "</p></div><br/>";

		String dateformat = "";
		if(lang.equals("es")){
			dateformat = DateFormat.format("dd_MM_yyyy", lCurrentDateTime).toString().toUpperCase();
		}else{
			dateformat = DateFormat.format("yyyy_MM_dd", lCurrentDateTime).toString().toUpperCase();
		}

		String fileName = "";
		if(fType.equals("PDF")) {
			fileName = getString(R.string.SMSTITLE) + " - " + mUserName + ".pdf";
		} else if(fType.equals("EXCEL")) {
			fileName = getString(R.string.SMSTITLE) + " - " + mUserName + ".xls";
		} else {
			fileName = getString(R.string.SMSTITLE) + " - " + mUserName + ".csv";
		}

		// CSV header lines: title, name, model and device, followed by a blank line.
		String fileData = getString(R.string.TITLE) + "," + getString(R.string.SMSTITLE) + " - " + mUserName + '\n';
		fileData += getString(R.string.NAMESTR) + "," + mUserName + '\n';
		fileData += getString(R.string.MODEL) + "," + Build.MODEL + '\n';
		fileData += getString(R.string.DEVICENAME) + "," + Build.DEVICE + '\n' + '\n';
		// Result Title
		String fDate = getString(R.string.DATE);	
		String fTime = getString(R.string.TIME);
		String fResult = getString(R.string.RESULT) + "(" + PHCommon.getUniSetInfo() + ")";
		String fEvent = getString(R.string.EVENT);
		String fComment = getString(R.string.COMMANT);

		// Creates the folder when missing. A file of the same name from an earlier export is
		// overwritten, since FileOutputStream truncates it.
		File file = new File(getExternalFilesDir(null), "GmateSMART");
		if(!file.isDirectory())		{
			file.mkdirs();	
		}
		file = new File(file, fileName);

		// CSV layout: the header lines in fileData, a column row whose first column is blank, then
		// one data row numbered 1 with every field in double quotes.
		if(fType.equals("CSV")) {
			// to make a CSV file
			try {
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);

				// Titles
				osw.append(fileData);
				osw.append("," + fDate + "," + fTime + "," + fResult + ","
						+ fEvent + "," + fComment + '\n');

				// CSV time column: 12-hour time with seconds and the AM/PM marker, upper-cased.
				String timeStr = DateFormat.format("hh:mm:ss a", timetoday).toString().toUpperCase();
				// quotes inside the quoted comment field are doubled per CSV rules
				osw.append("\"" + 1 + "\",\"" + dateStr + "\",\""
						+ timeStr + "\",\"" + outText + "\",\""+ eventStr +"\",\""+ sComment.replace("\"", "\"\"")) ;

				// Closes the quoted comment field and ends the row.
				osw.append("\"\n");

				osw.close();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{pref.getString("emailAddress", "")});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, emailText);

		if(fType.equals("PDF")) {
			PHPDF.generatePDF(file, fTitle, this);
		} else if(fType.equals("EXCEL")) {
			generateExcel(file);
		}

		// The authority is the package name plus .provider and must match the FileProvider
		// registered for this app. The file must already exist, which is why the PDF and Excel
		// writers run just before.
		Uri contentUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);
		sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		startActivity(sendIntent);
	}

	/**
	 * Writes a one-sheet .xls workbook named Result. Rows 0 to 3 hold title, name, model and
	 * device, row 4 is blank, row 5 holds column titles and row 6 the single numbered result, with
	 * date, time and value formatted as in the CSV.
	 */
	private void generateExcel(File excelFile){
		String mUserName = pref.getString("UserName", "");

		Workbook wb;

		try {
			excelFile.createNewFile();
			FileOutputStream os = new FileOutputStream(excelFile);

			wb = new HSSFWorkbook();
			Sheet sheet = wb.createSheet("Result");
			Row row = sheet.createRow(0);
			row.createCell(0).setCellValue(getString(R.string.TITLE));
			row.createCell(1).setCellValue(getString(R.string.SMSTITLE));
			row.createCell(2).setCellValue(mUserName);

			Row nRow = sheet.createRow(1);
			nRow.createCell(0).setCellValue(getString(R.string.NAMESTR));
			nRow.createCell(1).setCellValue(mUserName);

			Row mRow = sheet.createRow(2);
			mRow.createCell(0).setCellValue(getString(R.string.MODEL));
			mRow.createCell(1).setCellValue(Build.MODEL);

			Row dRow = sheet.createRow(3);
			dRow.createCell(0).setCellValue(getString(R.string.DEVICENAME));
			dRow.createCell(1).setCellValue(Build.DEVICE);

			sheet.createRow(4);

			Row rowTitle = sheet.createRow(5);
			rowTitle.createCell(0).setCellValue("");
			rowTitle.createCell(1).setCellValue(getString(R.string.DATE));
			rowTitle.createCell(2).setCellValue(getString(R.string.TIME));
			rowTitle.createCell(3).setCellValue(getString(R.string.RESULT) + "(" + PHCommon.getUniSetInfo() + ")");
			rowTitle.createCell(4).setCellValue(getString(R.string.EVENT));
			rowTitle.createCell(5).setCellValue(getString(R.string.COMMANT));

			long timetoday = lCurrentDateTime;
			String dateStr = DateUtils.formatDateTime(ResultActivity.this,
					timetoday, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
					| DateUtils.FORMAT_ABBREV_ALL);

			// 12-hour time with seconds and the AM/PM marker, upper-cased.
			String timeStr = DateFormat.format("hh:mm:ss a", timetoday).toString().toUpperCase();

			String outText = "";

			if(PHCommon.getUniSetInfo().equals("mmol/L")){
				float outglc =  (float) (Integer.parseInt(String.format("%d", sampleGlcData))/18.0);
				outText = String.format("%.1f", outglc).toString();
			} else {
				outText = String.format("%d", sampleGlcData);
			}

			String eventStr = PHCommon.getEventString(commantImage);
			String sComment = commentEditText.getText().toString();

			Row rowValue = sheet.createRow(6);
			// The index 1 is written as the text 1, not as a number.
			rowValue.createCell(0).setCellValue(String.format("%d",1));
			rowValue.createCell(1).setCellValue(dateStr);
			rowValue.createCell(2).setCellValue(timeStr);
			rowValue.createCell(3).setCellValue(outText);
			rowValue.createCell(4).setCellValue(eventStr);
			rowValue.createCell(5).setCellValue(sComment);

			wb.write(os);			
			os.close();
			wb.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
