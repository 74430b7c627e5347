/*
 * Shows counts and average readings from the local SQLite table glcTable, and lets the user wipe
 * that table or fill it with generated rows. When the screen is created, each query helper opens
 * its own SmartDBHelper, reads every row newest first, filters in Java on the unit and datetime
 * columns, and closes the helper before returning. The five period blocks anchor their windows on
 * the local midnight after the newest stored record, not on the current time. Deleting or
 * generating data is followed by finish() and a fresh start of the same intent, so onCreate
 * recomputes every figure.
 */
package com.lorvevan.gmateon.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvevan.gmateon.BaseActivity;
import com.lorvevan.gmateon.R;
import com.lorvevan.gmateon.co.PHCommon;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Setting_Statistics extends BaseActivity {
	/**
	 * Column names of glcTable, used as ContentValues keys in makeDB. SQLite compares column names
	 * case-insensitively, so "dateTime" and "serialNum" still land in datetime and serialnum.
	 */
	public final static String DATE="date";
	public final static String TIME="time";
	public final static String GLC="glc";
	public final static String COMMANTIMAGE="commantImage";
	public final static String COMMANT="commant";
	public final static String DATETIME="dateTime";
	public final static String UNIT="unit";
	public final static String ADVALUE="advalue";
	public final static String TEMPVALUE="tempvalue";
	public final static String FWVER="fwver";
	public final static String SERIALNUM="serialNum";

	/**
	 * Every query or write method reassigns this with a new helper and closes it before returning,
	 * so no open connection is kept between calls.
	 */
	SmartDBHelper glcHelper;
	Button initializationBtn;


	/* 폰트 */
	Typeface robo_regular;
	Typeface robo_condensed;
	Typeface robo_light;
	Typeface robo_italic;
	TextView set_totalMeasureCount;
	TextView set_ControlTest;
	TextView set_BloodTest;
	TextView set_last7DaysCount;
	TextView set_last7DaysGlc;
	TextView set_last14DaysCount;
	TextView set_last14DaysGlc;
	TextView set_last30DaysCount;
	TextView set_last30DaysGlc;
	TextView set_last60DaysCount;
	TextView set_last60DaysGlc;
	TextView set_lastYearCount;
	TextView set_lastYearGlc;
	/**
	 * Milliseconds in one day (86,400,000), used to round a record time up to the next local
	 * midnight.
	 */
	final long one_day = (1000 * 60 * 60 * 24);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__statistics);
		// Up navigation from this flag is handled in onOptionsItemSelected under
		// android.R.id.home.
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		DisplayMetrics metrics = new DisplayMetrics(); // 디스플레이의 해상도를 얻어오기 위해
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getSharedPreferences("GMATESMART",MODE_PRIVATE);

		// Only the exact string "mmol/L" switches the five average labels to mmol/L; any other
		// value shows mg/dL.
		String uniSetInfo = PHCommon.getUniSetInfo();
		/* 폰트 설정 */
		robo_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		robo_condensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
		robo_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		robo_italic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");


		set_totalMeasureCount = (TextView)this.findViewById(R.id.textView2);
		set_totalMeasureCount.setTypeface(robo_regular);
		int temp;
		//총 측정횟수
		temp = getDBTotalCount();
		int totalCount = temp;

		// Counts above 1 use the TIMES string, while 0 and 1 use COUNT_TIME; every count on this
		// screen follows the same rule.
		if(temp >1) {
			set_totalMeasureCount.setText(String.format("%d ", temp) + getString(R.string.TIMES));
		}else{
			set_totalMeasureCount.setText(String.format("%d ", temp) + getString(R.string.COUNT_TIME));
		}
		set_BloodTest = (TextView)this.findViewById(R.id.textView4);
		set_BloodTest.setTypeface(robo_regular);
		// 혈당 측정
		temp = getBloodCount();
		int bloodCount = temp;
		if(temp >1) {
			set_BloodTest.setText(String.format("%d ", temp) + getString(R.string.TIMES));
		}else{
			set_BloodTest.setText(String.format("%d ", temp) + getString(R.string.COUNT_TIME));
		}
		//컨트롤 혈당 측정
		set_ControlTest = (TextView)this.findViewById(R.id.textView6);
		set_ControlTest.setTypeface(robo_regular);
		// The control count is derived rather than queried, so every row whose unit is not "blood"
		// counts here, whatever its unit value. With 40 rows of which 25 are blood, this shows 15.
		temp =totalCount-bloodCount;
		if(temp >1) {
			set_ControlTest.setText(String.format("%d ", temp) + getString(R.string.TIMES));
		}else{
			set_ControlTest.setText(String.format("%d ", temp) + getString(R.string.COUNT_TIME));
		}
		//최근7일 측정횟수
		set_last7DaysCount = (TextView)this.findViewById(R.id.textView9);
		set_last7DaysCount.setTypeface(robo_regular);
		// Range codes 0 to 4 select 7, 14, 30, 60 and 365 days in both getBloodCountRange and
		// getBloodGLCAverage. The same code must go to both so that a count and its average cover
		// the same window.
		temp = getBloodCountRange(0);
		if(temp >1) {
			set_last7DaysCount.setText(String.format("%d ", temp) + getString(R.string.TIMES));
		}else{
			set_last7DaysCount.setText(String.format("%d ", temp) + getString(R.string.COUNT_TIME));
		}
		// 최근7일 평균 혈당
		set_last7DaysGlc = (TextView)this.findViewById(R.id.textView10);
		set_last7DaysGlc.setTypeface(robo_regular);
		temp = getBloodGLCAverage(0);
		if(uniSetInfo.equals("mmol/L")){ // 설정된 단위로 바꿔서 텍스트 표시하기
			double tempDouble = temp;
			// The average is an integer in mg/dL, and dividing by 18 gives mmol/L with one
			// decimal: 126 shows as 7.0 mmol/L, and an empty window shows 0.0. String.format uses
			// the default locale, so the decimal mark may be a comma.
			float tempFloat = (float)(tempDouble/18);
			String glcStr = String.format("%.1f", tempFloat);
			set_last7DaysGlc.setText(glcStr+" mmol/L");

		}else{
			String glcStr = String.format("%d", temp);
			set_last7DaysGlc.setText(glcStr+" mg/dL");
		}


		/************ 두번째 14days부분 횟수와 평균값 적용 부분 ***************/
		//최근14일 측정횟수
		set_last14DaysCount = (TextView)this.findViewById(R.id.textView12);
		set_last14DaysCount.setTypeface(robo_regular);
		temp = getBloodCountRange(1);
		if(temp >1) {
			set_last14DaysCount.setText(String.format("%d ", temp) + getString(R.string.TIMES));
		}else{
			set_last14DaysCount.setText(String.format("%d ", temp) + getString(R.string.COUNT_TIME));
		}
		//최근14일 평균 혈당
		set_last14DaysGlc = (TextView)this.findViewById(R.id.textView13);
		set_last14DaysGlc.setTypeface(robo_regular);
		temp = getBloodGLCAverage(1);
		if(uniSetInfo.equals("mmol/L")){ // 설정된 단위로 바꿔서 텍스트 표시하기
			double tempDouble = temp;
			float tempFloat = (float)(tempDouble/18);
			String glcStr = String.format("%.1f", tempFloat);
			set_last14DaysGlc.setText(glcStr+" mmol/L");

		}else{
			String glcStr = String.format("%d", temp);
			set_last14DaysGlc.setText(glcStr+" mg/dL");
		}
		/********************************************************************/
		/************ 세번째 30days부분 혈당 측정 *******************************/
		//최근30일 측정횟수
		set_last30DaysCount = (TextView)this.findViewById(R.id.textView15);
		set_last30DaysCount.setTypeface(robo_regular);
		temp = getBloodCountRange(2);
		if(temp >1) {
			set_last30DaysCount.setText(String.format("%d ", temp) + getString(R.string.TIMES));
		}else{
			set_last30DaysCount.setText(String.format("%d ", temp) + getString(R.string.COUNT_TIME));
		}
		//최근30일 평균 혈당
		set_last30DaysGlc = (TextView)this.findViewById(R.id.textView16);
		set_last30DaysGlc.setTypeface(robo_regular);
		temp = getBloodGLCAverage(2);
		if(uniSetInfo.equals("mmol/L")){ // 설정된 단위로 바꿔서 텍스트 표시하기
			double tempDouble = temp;
			float tempFloat = (float)(tempDouble/18);
			String glcStr = String.format("%.1f", tempFloat);
			set_last30DaysGlc.setText(glcStr+" mmol/L");

		}else{
			String glcStr = String.format("%d", temp);
			set_last30DaysGlc.setText(glcStr+" mg/dL");
		}
		/********************************************************************/
		/************ 네번째 60days부분 혈당 측정 *******************************/
		//최근60일 측정횟수
		set_last60DaysCount = (TextView)this.findViewById(R.id.textView18);
		set_last60DaysCount.setTypeface(robo_regular);
		temp = getBloodCountRange(3);
		if(temp >1) {
			set_last60DaysCount.setText(String.format("%d ", temp) + getString(R.string.TIMES));
		}else{
			set_last60DaysCount.setText(String.format("%d ", temp) + getString(R.string.COUNT_TIME));
		}
		//최근60일 평균 혈당
		set_last60DaysGlc = (TextView)this.findViewById(R.id.textView19);
		set_last60DaysGlc.setTypeface(robo_regular);
		temp = getBloodGLCAverage(3);
		if(uniSetInfo.equals("mmol/L")){ // 설정된 단위로 바꿔서 텍스트 표시하기
			double tempDouble = temp;
			float tempFloat = (float)(tempDouble/18);
			String glcStr = String.format("%.1f", tempFloat);
			set_last60DaysGlc.setText(glcStr+" mmol/L");

		}else{
			String glcStr = String.format("%d", temp);
			set_last60DaysGlc.setText(glcStr+" mg/dL");
		}
		/********************************************************************/

		/************ 다섯번째 1년 부분 혈당 측정 *******************************/
		//최근1년 측정횟수
		set_lastYearCount = (TextView)this.findViewById(R.id.textView21);
		set_lastYearCount.setTypeface(robo_regular);

		temp = getBloodCountRange(4);
		if(temp >1) {
			set_lastYearCount.setText(String.format("%d ", temp) + getString(R.string.TIMES));
		}else{
			set_lastYearCount.setText(String.format("%d ", temp) + getString(R.string.COUNT_TIME));
		}
		//최근1년 평균 혈당
		set_lastYearGlc = (TextView)this.findViewById(R.id.textView22);
		set_lastYearGlc.setTypeface(robo_regular);

		temp = getBloodGLCAverage(4);
		if(uniSetInfo.equals("mmol/L")){ // 설정된 단위로 바꿔서 텍스트 표시하기
			double tempDouble = temp;
			float tempFloat = (float)(tempDouble/18);
			String glcStr = String.format("%.1f", tempFloat);
			set_lastYearGlc.setText(glcStr+" mmol/L");

		}else{
			String glcStr = String.format("%d", temp);
			set_lastYearGlc.setText(glcStr+" mg/dL");
		}
		/********************************************************************/
		// 데이터 초기화 버튼
		initializationBtn = (Button)this.findViewById(R.id.button1);
		initializationBtn.setTypeface(robo_regular);
		// Rows are deleted only after the user confirms in the dialog; the negative button has no
		// listener, so choosing it just dismisses the dialog.
		initializationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getResources().getString(R.string.INITIALIZATION);
				String message = getResources().getString(R.string.InitializationAlert);
				String positiveMsg=getResources().getString(R.string.YES);
				String negativeMsg=getResources().getString(R.string.NO);
				new AlertDialog.Builder(Setting_Statistics.this)
						.setTitle(title).setMessage(message)
						.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//데이터베이스 초기화
								deleteDBAll();
								//페이지 재시작
								finish();
								// Finishing and starting the same intent replaces this screen with
								// a new instance, so every label is recomputed from the now empty
								// table.
								startActivity(getIntent());
							}
						}
						).setNegativeButton(negativeMsg, null).show();
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Home returns to Setting with CLEAR_TOP and SINGLE_TOP, which brings an existing Setting
	 * instance forward and removes this screen above it rather than stacking a new copy. DPLayout
	 * inserts 100 generated rows and restarts this screen to show them. Other items return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, Setting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		case R.id.DPLayout:
			makeDB();  // 데이터 베이스 만드는 함수
			finish();
			startActivity(getIntent());
			return true;
		default:
			return false;
		}
	}
	/**
	 * The result is the cursor's row count over all rows of any unit, so the selected columns and
	 * the ordering do not change it. An empty table gives 0.
	 */
	public int getDBTotalCount() {   // 전체 카운트 하는 메소드
		glcHelper = new SmartDBHelper(Setting_Statistics.this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		String sql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
		Cursor c = db.rawQuery(sql, null);
		int count = c.getCount(); // 카운트 수!
		c.close();
		glcHelper.close();

		return count;
	}
	/**
	 * Walks every row and counts those whose unit column (index 6 in the SELECT list) equals
	 * "blood" exactly. The match is case-sensitive, so "Blood" is not counted.
	 */
	public int getBloodCount(){    // 혈당 카운트 하는 메소드
		glcHelper = new SmartDBHelper(Setting_Statistics.this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		String sql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
		Cursor c = db.rawQuery(sql, null);
		// 유닛에 blood만 하나씩 카운트
		int count=0;
		while (c.moveToNext()) {
			String unit_search=c.getString(6);
			if(unit_search.equals("blood")){
				count++;
			}
		}
		c.close();
		glcHelper.close();

		return count;
	}
	/**
	 * Counts blood rows whose datetime is later than the anchor minus the chosen span, where the
	 * anchor is the next local midnight after the newest record. The newest row sets the anchor
	 * whatever its unit, because the isFirst check runs before the unit filter. An empty table
	 * returns 0.
	 */
	public int getBloodCountRange(int range){    // 기간 별로 혈당 카운트 하는 메소드
		glcHelper = new SmartDBHelper(Setting_Statistics.this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		String sql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
		Cursor c = db.rawQuery(sql, null);
		//날짜 분리하는 부분
		Calendar now = Calendar.getInstance(Locale.getDefault());
		// 현재 지역 시간.
		long todayLong = now.getTimeInMillis();
		// 현재 시간이 GMT로 몇초인지.
		long timeZoneOffset = now.getTimeZone().getOffset(todayLong);
		long timeSetInfo=0;
		int count = 0;
		long range_d=0;
		if(range==0){
			// Seven and fourteen days in milliseconds (604,800,000 and 1,209,600,000) still fit in
			// an int, so no cast is needed.
			range_d=1000 * 60 * 60 * 24 * 7;
		}else	if(range==1){
			range_d=1000 * 60 * 60 * 24 * 14;

		}else	if(range==2){
			// From 30 days on, the product (2,592,000,000 for 30 days) exceeds the int maximum of
			// 2,147,483,647. Casting the first factor to long makes the whole multiplication use
			// long arithmetic.
			range_d=(long)1000 * 60 * 60 * 24 * 30;

		}else 	if(range==3){
			range_d=(long)1000 * 60 * 60 * 24 * 60;

		}else   if(range==4){
			range_d=(long)1000 * 60 * 60 * 24 * 365;

		}else{
			// With any other range code the window has zero length, and since the anchor lies
			// after the newest record, no row qualifies and the result is 0.
			range_d=0;
		}
		while (c.moveToNext()) {
			if(c.isFirst()){  // 처음만 셋팅
				long timeInfo=c.getLong(5);
				// 가장 최근 기록 날짜의 다음 0시 0분 0초를 기준으로 셋팅
				// Adding the rest of the local day gives the next local midnight. With a +9 h
				// offset, a record at 20:00 UTC is 05:00 local, and adding 19 h gives 15:00 UTC the
				// next day. The offset is taken for the current moment, not for the record's time.
				timeSetInfo=timeInfo+(one_day-((timeInfo+timeZoneOffset)%one_day));
			}
			String unit_search=c.getString(6);
			if(unit_search.equals("blood")){    // 단위 정보가 blood일때만 함수 작동
				// Example for 7 days: a newest record on Tuesday at 10:00 local puts the anchor at
				// Wednesday 00:00, so rows after the previous Wednesday 00:00 count. That covers
				// the seven calendar days ending on the newest record's day. A row stamped exactly
				// at the window start is excluded by the strict comparison.
				if(((timeSetInfo - range_d) < c.getLong(5))){
					count++;
				}
			}
		}
		c.close();
		glcHelper.close();
		return count;
	}

	/**
	 * Uses the same span codes and anchor as getBloodCountRange. For each matching blood row it
	 * adds the glc value, then divides by the match count with truncation: readings 100, 101 and
	 * 102 give 303 / 3 = 101, while 100 and 101 give 201 / 2 = 100.
	 */
	public int getBloodGLCAverage(int range){    // 기간 별로 평균 혈당 구하는 메소드
		glcHelper = new SmartDBHelper(Setting_Statistics.this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		String sql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
		Cursor c = db.rawQuery(sql, null);

		//현재시간
		Calendar now = Calendar.getInstance(Locale.getDefault());
		// 현재 지역 시간.
		long todayLong = now.getTimeInMillis();
		// 현재 시간이 GMT로 몇초인지.
		long timeZoneOffset = now.getTimeZone().getOffset(todayLong);
		long timeSetInfo = 0;
		int count = 0;
		long range_d=0;
		long glc_total=0;
		long glc_average=0;
		if(range==0){
			range_d=1000 * 60 * 60 * 24 * 7;
		}else	if(range==1){
			range_d=1000 * 60 * 60 * 24 * 14;

		}else	if(range==2){
			range_d=(long)1000 * 60 * 60 * 24 * 30;

		}else 	if(range==3){
			range_d=(long)1000 * 60 * 60 * 24 * 60;

		}else   if(range==4){
			range_d=(long)1000 * 60 * 60 * 24 * 365;

		}else{
			range_d=0;
		}
		while (c.moveToNext()) {
			if(c.isFirst()){  // 처음만 셋팅
				long timeInfo=c.getLong(5);
				// 가장 최근 기록 날짜의 다음 0시 0분 0초를 기준으로 셋팅
				timeSetInfo=timeInfo+(one_day-((timeInfo+timeZoneOffset)%one_day));
			}
			String unit_search=c.getString(6);
			if(unit_search.equals("blood")){
				if(((timeSetInfo - range_d) < c.getLong(5))){
					// glc is stored as TEXT, so it is parsed here; a value that is not a plain
					// integer makes parseInt throw NumberFormatException.
					int glcInfo = Integer.parseInt(c.getString(2));
					glc_total+=glcInfo;
					count++;
				}
			}
		}
		// This guard keeps a window with no blood rows from dividing by zero; such a window
		// returns 0.
		if(count!=0){
			glc_average=glc_total/count;
		}else{
			glc_average=0;
		}
		c.close();
		glcHelper.close();
		return (int)glc_average;
	}
	/********************************************************/
	public long getDBdateTime(int position) {
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		String sql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
		Cursor c = db.rawQuery(sql, null);
		long dateTime = 0;
		if (c.move(position + 1)) {
			dateTime = c.getLong(5);
		}
		c.close();
		glcHelper.close();
		return dateTime;
	}

	/**
	 * Returns the column at index positionValue in the SELECT list (0 date, 2 glc, 5 datetime, 6
	 * unit, and so on) for the row at a zero-based position, newest first. Returns "" when no such
	 * row exists.
	 */
	public String getDBString(int position,int positionValue) { // 테이블의 문자형 변수 하나하나 가져오는 메소드
		String resultCycle = "";
		glcHelper = new SmartDBHelper(Setting_Statistics.this);
		SQLiteDatabase db = glcHelper.getReadableDatabase();
		String sql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
		Cursor c = db.rawQuery(sql, null);
		// 테이블에서 positionValue 컬럼의 값 가져오기
		if (c.move(position + 1)) {
			resultCycle = c.getString(positionValue);
		}
		c.close();
		glcHelper.close();
		return resultCycle;

	}
	///////////////////////////////////////////////
	public void deleteDBAll() {

		// A null where clause deletes every row of glcTable but keeps the table itself.
		glcHelper = new SmartDBHelper(Setting_Statistics.this);
		SQLiteDatabase db = glcHelper.getWritableDatabase();
		db.delete("glcTable", null, null);
		glcHelper.close();
	}
	// 테스트용 임의 데이터 100일치 생성
	public void makeDB(){
		glcHelper = new SmartDBHelper(Setting_Statistics.this);
		SQLiteDatabase db = glcHelper.getWritableDatabase();
		Date date = new Date();
		long currentTime = date.getTime();
		ContentValues values;
		int allcount=100;
		// Inserts 100 rows one day apart, from one day before now back to 100 days before now, all
		// at the current time of day.
		for(int i=0; i<allcount; i++){
			currentTime=currentTime-(1000*60*60*24);
			String dateInfo=DateUtils.formatDateTime(this, currentTime, DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
			String timeInfo=DateUtils.formatDateTime(this, currentTime, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_12HOUR);
			// (int)(Math.random() * 249) gives 0 to 248, so glcStr ranges from 1 to 249.
			String glcStr=String.valueOf((int) (Math.random() * 249)+1);
			int randIntV=0;
			String commant_image = "";
			randIntV = (int)(Math.random()*6) % 6;
			switch(randIntV){
			case 0 : {
				commant_image = "";
				break;
			}
			case 1 : {
				commant_image = "PREMEAL";
				break;
			}
			case 2 : {
				commant_image = "POSTMEAL";
				break;
			}
			case 3 : {
				commant_image = "EXERCISE";
				break;
			}
			case 4 : {
				commant_image = "MEDICINE";
				break;
			}
			case 5 : {
				commant_image = "STRESS";
				break;
			}
			}
			String unit_image = "";
			// About half the rows become control rows, and those get "CONTROL" as their comment
			// image, replacing the one chosen above.
			randIntV = (int)(Math.random()*2) % 2;
			switch(randIntV){
			case 0 : {
				unit_image = "blood";
				break;
			}
			case 1 : {
				unit_image = "control";
				commant_image = "CONTROL";
				break;
			}
			}
			values = new ContentValues();
			values.put(DATE, dateInfo);
			values.put(TIME, timeInfo);
			values.put(GLC, glcStr);
			values.put(COMMANTIMAGE, commant_image);
			values.put(COMMANT, "");
			// Only datetime, in epoch milliseconds, is compared by the period queries; date and
			// time are formatted display strings.
			values.put(DATETIME, currentTime);
			values.put(UNIT, unit_image);
			values.put(ADVALUE, "123");
			values.put(TEMPVALUE, "232");
			values.put(FWVER, "21");
			values.put(SERIALNUM, "2100000002");
			db.insert("glcTable", null, values);
		}

		glcHelper.close();

	}

	/**
	 * Opens GMATESMARTDB.db at version 1. Each call site constructs its own instance with this
	 * activity as context and closes it when done.
	 */
	class SmartDBHelper extends SQLiteOpenHelper {
		public static final String DB_NAME = "GMATESMARTDB.db";
		public static final int DB_VERSION = 1;

		public SmartDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION); // null 지정시
			// 옵션 레퍼런스가
			// 제공되지 않음
		}

		/**
		 * 테이블이 없으면 자동 생성
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The REAL datetime column holds millisecond values exactly because they are far below
			// 2^53, so reading them back with getLong returns the stored value.
			String sql = "CREATE TABLE glcTable ( _id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT, time TEXT,glc TEXT,commantimage TEXT,commant TEXT,datetime REAL,unit TEXT,advalue TEXT,tempvalue TEXT,fwver TEXT,serialnum TEXT);";
			db.execSQL(sql);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
			// Any version change drops glcTable and recreates it empty, discarding all stored
			// readings.
			db.execSQL("DROP TABLE IF EXISTS glcTable");
			onCreate(db);
		}
	}
	//	   뒤로가기 버튼 메소드 (이전페이지로 이동 백버튼은 return )
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent intent;
		// Volume keys return true, so they are consumed here and do not change the volume. Back
		// goes to Setting with the same flags and animation as the Up button, and other keys
		// return false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
			return true;
		case KeyEvent.KEYCODE_BACK:
			intent = new Intent(this, Setting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return false;
	}
}
