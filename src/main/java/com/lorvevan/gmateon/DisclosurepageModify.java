/*
 * Shows one stored glucose reading for editing and writes the edited row back to the local SQLite
 * database. onCreate styles the views and calls readDB with the list position passed in the
 * intent. readDB loads that row from glcTable, ordered newest first, copies its columns into
 * fields and fills the screen, picking the value text and colour from the unit setting and the
 * range limits in preferences. The tag buttons in mOnClick change only the commantImage field and
 * the views, and the comment text stays in the EditText until saving. saveResult, reached from the
 * menu or the next button, calls upadteDB, which rewrites every column of the rows whose datetime
 * equals the loaded one, then returns to DisclosureActivity. readDB must run before any save,
 * because the update key and the unchanged columns come from the fields it fills.
 */
package com.lorvevan.gmateon;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvevan.gmateon.co.PHCommon;

import java.util.Calendar;
import java.util.Date;

public class DisclosurepageModify extends BaseActivity {


	TextView glcResult;
	TextView unitText;
	TextView timeText;
	TextView dateText;
	TextView commantText;
	Calendar calendar;
	ImageView commantIcon;
	ImageButton resultMBCIconDel;
	/**
	 * Measurement time in milliseconds loaded by readDB; it feeds the time and date labels and is
	 * the only key upadteDB uses to find the row. It stays 0 if readDB found no row.
	 */
	long lCurrentDateTime;
	EditText commantEditText;
	LinearLayout commantLayout;
	LinearLayout selcommantLayout;
	LinearLayout commantImageLayout;
	TextView titleTextView;
	 Date curMillis;
	 int curSecond; 
	 int curMinute;
	 int curNoon;
	 int curHour;
	 int curDay;
	 int curWeek;
	 int curMonth;
	 int curYear;
	String noon="";
	String dayOfWeekStr="";
	String monthOfYear="";
	/**
	 * Current tag of the record, set by readDB, replaced by the tag buttons and written back by
	 * upadteDB; PREMEAL, POSTMEAL, EXERCISE, MEDICINE, STRESS and CONTROL get an icon, and any
	 * other text is shown as it is.
	 */
	String commantImage ="";
	String commantImageTemp ="";
	String commantTemp ="";
	String TempData ="";
	String GlcADData ="";
	String serialNumber ="";
	String fwversion ="";
	/**
	 * Record kind read from the unit column; only the exact value "blood" shows the comment
	 * section and lets the delete mark clear the tag, and anything else is shown as a control
	 * test.
	 */
	String bloodControlUnit ="";
	String commantString ="";
	int currentViewIndex=0;
	int sampleGlcData;
	int sampleGlcADData;
	int sampleTempData;
	/**
	 * Defaults in mg/dL for the low and high colour limits, used when the preferences hold no
	 * LowGlcRange or HighGlcRange.
	 */
	final int displayLowWarningRange = 50;
	final int displayHighWarningRange = 250;
	boolean commentInputStatus=false;
	String savedCommenetImage="";
	String savedCommenetStr="";
	/**
	 * List position from the intent; readDB uses it as the row offset, and saveResult hands it
	 * back to the list.
	 */
	int position=0;
	
	Typeface robo_regular;
	Typeface robo_condensed;
	Typeface robo_light;
	Typeface robo_italic;
	// ID 정의
	public static final String GLC = "glc";
	public static final String SERIALNUM = "serialNum";
	public static final String FWVER = "fwver";
	public static final String TIME = "time";
	public static final String DATE = "date";
	public static final String UNIT = "unit";
	public static final String COMMANTIMAGE = "commantImage";
	public static final String COMMANT = "commant";
	public static final String DATETIME = "dateTime";
	public static final String ADVALUE = "advalue";
	public static final String TEMPVALUE = "tempvalue";
	
	public static final String TABLE_NAME = "GLCTABLE";
	
	/**
	 * Created anew in readDB and upadteDB and closed at the end of each.
	 */
	SmartDBHelper glcHelper;
	
	
	/**
	 * The typed views found here are locals that shadow the fields of the same name, so they only
	 * get fonts; readDB looks up and assigns the fields itself.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclosurepage_modify);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		 robo_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"); 
         robo_condensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");   
         robo_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");   
         robo_italic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");     
        
         // Font 적용
         Button NxBtn = ((Button) this.findViewById(R.id.resultNextBtn));
         NxBtn.setTypeface(robo_regular);       
         
         TextView glccomment = ((TextView) this.findViewById(R.id.glcResult));
         glccomment.setTypeface(robo_light); 
         TextView unitcomment = ((TextView) this.findViewById(R.id.unitText));
         unitcomment.setTypeface(robo_italic); 
                     
         TextView timeText = ((TextView) this.findViewById(R.id.timeText));
         timeText.setTypeface(robo_regular);   
         
         TextView dateText = ((TextView) this.findViewById(R.id.dateText));
         dateText.setTypeface(robo_condensed);            
         
         // comment tap
         TextView commentText = ((TextView) this.findViewById(R.id.textView1));
         commentText.setTypeface(robo_regular);   
         
         TextView TextView2 = ((TextView) this.findViewById(R.id.TextView2));
         TextView2.setTypeface(robo_regular);   

         TextView TextView3 = ((TextView) this.findViewById(R.id.TextView3));
         TextView3.setTypeface(robo_regular);   
         
         TextView MemComment = ((TextView) this.findViewById(R.id.commant));
         MemComment.setTypeface(robo_light);  
         
         EditText commentEditText = (EditText) this.findViewById(R.id.commentEditTextHolo);
         commentEditText.setTypeface(robo_light);  
         
		 // Without a position extra the index is 0, which is the newest record.
		 position = getIntent().getIntExtra("position", 0);
		 readDB(position);	 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.disclosurepage_modify, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent intent = new Intent(this, DisclosureActivity.class);
			// Used together, CLEAR_TOP and SINGLE_TOP let a DisclosureActivity already in the task
			// stay and receive this intent in onNewIntent instead of being recreated; unlike
			// saveResult, no position is passed and nothing is saved.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.hold);	
			return true;
		}
		else if (id == R.id.menu_item_save) {
			saveResult();
			return true;
		}
		return false;
	}
	
	/**
	 * Back acts like the Up button and leaves edits unsaved. The volume keys are consumed and only
	 * logged, so they do not change the volume while this screen is shown, and every other key
	 * returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(this, DisclosureActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.hold);	
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				Log.d("My Tag","KEYCODE_VOLUME_DOWN Clicked!");
				return true;    
			case KeyEvent.KEYCODE_VOLUME_UP:
				Log.d("My Tag","KEYCODE_VOLUME_UP Clicked!");
				return true;   
			}
			 
		return false;
	  };
	 
	
	/**
	 * Loads the row at currentIndex, in newest-first order, into fields and fills every view from
	 * them.
	 */
	public void readDB(int currentIndex) {
		glcHelper = new SmartDBHelper(this);
		 SQLiteDatabase db = glcHelper.getReadableDatabase();
		 Cursor c =db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc" , null);
		 
		 // The cursor starts before the first row, so moving by currentIndex+1 lands on row
		 // currentIndex: position 0 moves by 1 to the newest row. Past the end, move returns false
		 // and the fields keep their defaults (value 0, empty strings, time 0).
		 if(c.move(currentIndex+1))
		 {
			 String dateData = c.getString(0);
			 String timeData = c.getString(1);
			 String glcData = c.getString(2);
			 String commantImageData = c.getString(3);
			 String commantData = c.getString(4);
			 long dateTimeData = c.getLong(5);
			 String unitData = c.getString(6);
			 GlcADData = c.getString(7);
			 TempData = c.getString(8);
			 fwversion = c.getString(9);
			 serialNumber = c.getString(10);
			 // The glc column must hold a decimal integer; otherwise parseInt throws
			 // NumberFormatException, which is not caught here.
			 sampleGlcData = Integer.parseInt(glcData);//glcData
			 lCurrentDateTime = dateTimeData;
			 commantImage = commantImageData;
			 commantImageTemp = commantImageData;
			 commantString = commantData;
			 commantTemp = commantData;
			 bloodControlUnit  = unitData;
		}
		 
		 
		 c.close();
		 
		 glcHelper.close();
		SharedPreferences pref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
		// The display unit comes from the shared setting, not from the record; the stored value is
		// treated as mg/dL and divided by 18 for mmol/L.
		String sDrawUnit = PHCommon.getUniSetInfo();
		unitText = (TextView)findViewById(R.id.unitText);//mg/dl
        unitText.setText(sDrawUnit);
        // The limits are stored in mg/dL, so the mmol/L branch divides them by 18 before
        // comparing.
        int lowGlcRange = pref.getInt("LowGlcRange", displayLowWarningRange);
        int highGlcRange = pref.getInt("HighGlcRange", displayHighWarningRange);
        int lowRange = lowGlcRange;
        int highRange = highGlcRange;
		glcResult = (TextView)findViewById(R.id.glcResult);
		int tempGlc=sampleGlcData;
		if(sDrawUnit.equals("mmol/L"))		//mmol/L 혈당 단위로 선택시
		{		
			//displayLowWarningRange = 2.8 mmol/L  displayHighWarningRange = 13.9 mmol/L 
			//2.8mmol/L=50mg/dl, 13.9 mml/L= 250mg/dl
			float sampleMmolData=(float)(tempGlc/18.0);
			if(sampleMmolData<(lowRange/18.0f)){
				glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
            }else if(sampleMmolData<(highRange/18.0f)) {
                glcResult.setTextColor(getResources().getColor(R.color.glcGeneralColor));
            }else {
                glcResult.setTextColor(getResources().getColor(R.color.glcHighColor));
            }

			// 33.3 mmol/L is 599.4 mg/dL, so a stored 600 gives 33.33 and shows HIGH. The 1.2
			// limit means 21 mg/dL or less (21/18 = 1.17) shows LOW, while 22 shows "1.2".
			if(sampleMmolData > 33.3)		//33.3 mmol/L(600 mg/dl) 초과
			{
				glcResult.setText("HIGH");
			}else if(sampleMmolData < 1.2f){		//20이하 mg/dl
				glcResult.setText("LOW");
				// LOW always forces the low colour, even when a lower custom limit already chose
				// the general one.
				glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
			}else{
				String DrawmmolData=String.format("%.1f", sampleMmolData);		
				glcResult.setText(DrawmmolData);
			}
		}else{								// mg/dl 혈당 단위로 선택시
			//displayLowWarningRange = 50 mg/dl  displayHighWarningRange = 250 mg/dl 
			if(tempGlc<lowRange){
				glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
            }else if(tempGlc<highRange){
                glcResult.setTextColor(getResources().getColor(R.color.glcGeneralColor));
            }else {
                glcResult.setTextColor(getResources().getColor(R.color.glcHighColor));
            }
			
			
			// The comparisons are strict: 600 and 20 still show as numbers, and only 601 or more
			// and 19 or less become HIGH or LOW.
			if(tempGlc > 600)		//600 이상 mg/dl
			{
				glcResult.setText("HIGH");
			}else if(tempGlc < 20){		//20이하 mg/dl
				glcResult.setText("LOW");
				glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
			}else{
				String DrawmgDlData=String.format("%d", tempGlc);		
				glcResult.setText(DrawmgDlData);
			}
		}
		
		
		ImageView BCIcon = ((ImageView) this.findViewById(R.id.resultBCIcon));

		// Only a "blood" record shows the comment input section and the blood test icon.
		if (bloodControlUnit .equals("blood"))
		{
			LinearLayout dComLiLayoutLayout = (LinearLayout)findViewById(R.id.dComLiLayout);
			dComLiLayoutLayout.setVisibility(View.VISIBLE);
			BCIcon.setBackgroundResource(R.drawable.bloodtesticon);
		}
		else
		{
			LinearLayout dComLiLayoutLayout = (LinearLayout)findViewById(R.id.dComLiLayout);
			dComLiLayoutLayout.setVisibility(View.GONE);
			BCIcon.setBackgroundResource(R.drawable.controltesticon);
		}
		
		// Both labels are formatted for the device locale; upadteDB later stores these displayed
		// strings in the date and time columns.
		String timeStr = DateUtils.formatDateTime(DisclosurepageModify.this,
				lCurrentDateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
		timeText = (TextView) findViewById(R.id.timeText);
		timeText.setText(timeStr);

		String dateStr = DateUtils.formatDateTime(DisclosurepageModify.this,
		 lCurrentDateTime, DateUtils.FORMAT_SHOW_DATE |
		 DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH
		 );
		
		
		dateText = (TextView) findViewById(R.id.dateText);
		dateText.setText(dateStr);
		
		
		commantText =(TextView) findViewById(R.id.commant);
		commantIcon = (ImageView) findViewById(R.id.resultMBCIcon);
		resultMBCIconDel =(ImageButton)findViewById(R.id.resultMBCIconDel);
		// The delete mark stays visible for the five meal and activity tags and is hidden for
		// CONTROL and for an empty or unknown tag.
		resultMBCIconDel.setVisibility(View.VISIBLE);
		if (commantImage.equals("PREMEAL")) {
			commantIcon.setBackgroundResource(R.drawable.ic_premeal_xhdpi);
			commantText.setText(getString(R.string.PremealText));
		} else if (commantImage.equals("POSTMEAL")) {
			commantIcon.setBackgroundResource(R.drawable.ic_postmeal_xhdpi);
			commantText.setText(getString(R.string.PostmealText));
		} else if (commantImage.equals("EXERCISE")) {
			commantIcon.setBackgroundResource(R.drawable.ic_excercise_xhdpi);
			commantText.setText(getString(R.string.ExerciseText));
		} else if (commantImage.equals("MEDICINE")) {
			commantIcon.setBackgroundResource(R.drawable.ic_medication_xhdpi);
			commantText.setText(getString(R.string.MedicineText));
		} else if (commantImage.equals("STRESS")) {
			commantIcon.setBackgroundResource(R.drawable.ic_stress_xhdpi);
			commantText.setText(getString(R.string.StressText));
		}else if (commantImage.equals("CONTROL")) {
				commantIcon.setBackgroundResource(R.drawable.controltesticon2);
				commantText.setText(getString(R.string.CONTROLTEST));		
				resultMBCIconDel.setVisibility(View.INVISIBLE);
		}else {
			commantText.setText(commantImage);
			resultMBCIconDel.setVisibility(View.INVISIBLE);
		}
		commantEditText = (EditText)findViewById(R.id.commentEditTextHolo);
		// The EditText starts with the stored comment, and upadteDB reads it back from the view,
		// so text typed here is what gets saved.
		commantEditText.setText(commantString);
		Log.d("My Tag","serialNumber : "+serialNumber);
		Log.d("My Tag","fwversion : "+fwversion);
	}
	/**
	 * Writes the changes, then returns to the list, passing the position so the list can go back
	 * to the same entry. The list below this screen closes with it and opens again with the change.
	 */
	private void saveResult() {
		
		upadteDB();
		
		Intent tempIntent = new Intent(DisclosurepageModify.this, DisclosureActivity.class);
		tempIntent.putExtra("position", position);
		tempIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(tempIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
		
	}

	/**
	 * Handles the layout's click targets. The tag buttons change only the in-memory tag, its icon
	 * and its label, for any record kind, and nothing is written until save.
	 */
	public void mOnClick(View v) {

		Button nextBtn;
		nextBtn = (Button) findViewById(R.id.resultNextBtn);
		
		switch (v.getId()) {
		case R.id.resultNextBtn:				//저장
			saveResult();
			break;
			
		case R.id.resultPremealBtn:			//식전
			commantIcon.setBackgroundResource(R.drawable.ic_premeal_xhdpi);
			commantImage = "PREMEAL";
			commantText.setText(R.string.PremealText);
			resultMBCIconDel.setVisibility(View.VISIBLE);
			break;
			
		case R.id.resultPostmealBtn:		//식후
			commantIcon.setBackgroundResource(R.drawable.ic_postmeal_xhdpi);
			commantImage = "POSTMEAL";
			commantText.setText(R.string.PostmealText);
			resultMBCIconDel.setVisibility(View.VISIBLE);
			break;
			
		case R.id.resultExerciseBtn:			//운동
			commantIcon.setBackgroundResource(R.drawable.ic_excercise_xhdpi);
			commantImage = "EXERCISE";
			commantText.setText(R.string.ExerciseText);
			resultMBCIconDel.setVisibility(View.VISIBLE);
			break;
			
		case R.id.resultMedicineBtn:			//투약
			commantIcon.setBackgroundResource(R.drawable.ic_medication_xhdpi);
			commantImage = "MEDICINE";
			commantText.setText(R.string.MedicineText);
			resultMBCIconDel.setVisibility(View.VISIBLE);
			break;
			
		case R.id.resultStressBtn:			//스트레스
			commantIcon.setBackgroundResource(R.drawable.ic_stress_xhdpi);
			commantImage = "STRESS";
			commantText.setText(R.string.StressText);
			resultMBCIconDel.setVisibility(View.VISIBLE);
			break;
			
		// The mark clears the tag only on blood records, setting it to the empty string, which
		// readDB later shows as blank text with no mark.
		case R.id.resultMBCIconDel:			//삭제 x 마크
			if (bloodControlUnit .equals("blood"))
			{
				commantIcon.setBackgroundResource(0);
				commantImage = "";
				commantText.setText("");	
				resultMBCIconDel.setVisibility(View.INVISIBLE);
			}
			break;
			
			
		}
	}
	
	/**
	 * Builds values for every column from the fields and views and updates the rows whose datetime
	 * equals the loaded time. All rows sharing that timestamp are overwritten, and if readDB found
	 * no row the key is 0. The glucose value goes back unchanged, in the mg/dL form held in
	 * sampleGlcData, whatever the display unit.
	 */
	public void upadteDB(){//save press시 현재 값으로 DB 갱신
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase db = glcHelper.getWritableDatabase();
		
		// The date and time columns take the locale-formatted label text, not the strings that
		// were read from the row.
		String  Sdate = dateText.getText().toString();
		String Stime =timeText.getText().toString();
		String Scount = String.format("%d", sampleGlcData);
		String ScommantImage = commantImage;
		// Reads the comment EditText through its TextView base type.
		TextView commentTextView= (TextView) findViewById(R.id.commentEditTextHolo);
		String ScommantString = commentTextView.getText().toString();
		
		long lDateTime=lCurrentDateTime;
		
		String strunit = bloodControlUnit;
		// These four fields hold the values readDB loaded, so saving keeps them as stored.
		String Sadvalue = GlcADData.toString();
		String Stempvalue = TempData.toString();
		String Sfwver= fwversion.toString();
		String Sserialnum=serialNumber.toString();

		// SQLite column names are case-insensitive, so the keys dateTime, commantImage and
		// serialNum match the datetime, commantimage and serialnum columns created below.
		ContentValues values = new ContentValues();
		values.put(DATE, Sdate);
		values.put(TIME, Stime);
		values.put(GLC, Scount);
		values.put(COMMANTIMAGE, ScommantImage);
		values.put(COMMANT, ScommantString);
		values.put(DATETIME, lDateTime);
		values.put(UNIT, strunit);
		values.put(ADVALUE, Sadvalue);
		values.put(TEMPVALUE, Stempvalue);
		values.put(FWVER, Sfwver);
		values.put(SERIALNUM, Sserialnum);
		
		// The long key is put into the where clause as text; if no row has this datetime, the
		// update changes nothing.
		db.update("glcTable", values,		//update glcTable set ~~~ where dateTime = 측정 시각
				DATETIME + "="+ lDateTime, null);

		glcHelper.close();
}
			
	/**
	 * Opens GMATESMARTDB.db at version 1 and creates glcTable on first use; this screen uses it
	 * for both the read and the update.
	 */
	class SmartDBHelper extends SQLiteOpenHelper {//데이터베이스 관리(업그레이드)

		public static final String DB_NAME = "GMATESMARTDB.db";
		public static final int DB_VERSION = 1;

		public SmartDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		
			// datetime is declared REAL but is read with getLong and matched as a whole number,
			// and glc is TEXT holding integer strings.
			db.execSQL("CREATE TABLE " +"glcTable" + " ( "
					+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," 
					+ DATE + " TEXT, "
					+ TIME + " TEXT,"
					+ GLC + " TEXT,"
					+ "commantimage" + " TEXT,"
					+ COMMANT + " TEXT,"
					+ "datetime" + " REAL,"
					+ UNIT + " TEXT," 					
					+ ADVALUE + " TEXT," 
					+ TEMPVALUE + " TEXT,"
					+ FWVER + " TEXT,"
					+ "serialnum" + " TEXT"              
					+ ");");
			
		}

		/**
		 * Any version change drops glcTable with all stored readings and recreates it empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + "glcTable");
			onCreate(db);
		}
		
	}
	
	
	
}
