/*
 * Shows the stored glucose readings one per page in a ViewPager, newest first, and lets the user
 * delete the reading on screen, open an edit screen for it, or share it by SMS or by email with a
 * PDF, XLS or CSV attachment. Every database method opens a new SmartDBHelper, runs the same
 * SELECT ordered by datetime descending and moves the cursor to index+1, so a page index always
 * means the nth newest row. currentViewIndex is the shared state that every action works on; it
 * comes from the "position" extra and then from page changes. Rows are found again for update and
 * delete by their datetime value.
 */
package com.lorvevan.gmateon;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;
import com.lorvevan.gmateon.co.PHPDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class DisclosureActivity extends BaseActivity {
	private static final String TAG = "DisclosureActivity";
    /**
     * Column-name keys used by updateDB's ContentValues; SQLite matches column names
     * case-insensitively, so "dateTime" here addresses the schema's datetime column.
     */
    public static final String TABLE_NAME = "GLCTABLE";
    public static final String GLC = "glc";
    public static final String COMMANT = "commant";
    public static final String COMMANTIMAGE ="commantImage";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String DATETIME = "dateTime";
    public static final String UNIT = "unit";
    public static final String ADVALUE = "advalue";
    public static final String TEMPVALUE = "tempvalue";
    public static final String FWVER = "fwver";
    public static final String SERIALNUM = "serialNum";
    
    long selectedDateTime;
    private ViewPager mPager;
    /**
     * Reassigned to a new helper by every database method and closed again at that method's end,
     * so it never holds an open connection between calls.
     */
    SmartDBHelper glcHelper;
	TextView titleTextView;
	TextView unitText;
	TextView timeText;	
	TextView dateText;
	TextView glcResult;
	public View pager;
	Calendar calendar;
	String noon = "", dayOfWeekStr ="";
	String monthOfYear = "";
	
	int curYear, curMonth, curDay, curWeek, curHour, curMinute, curSecond;
	int curNoon;
	
	Date curMillis;
	long lCurrentDateTime;
	String commantImage = "", commantImageTemp="";
	String commantTemp ="";
	String TempData ="";
	String GlcADData ="";

	String serialNumber ="";
	String fwversion ="";
	
	String bloodControlUnit = "";
	String commantString = "";
	
	int sampleGlcData;
	int sampleTempData;
	int sampleGlcADData;
	int positionTemp;
	
	Typeface robo_regular, robo_condensed, robo_light, robo_italic;
	/**
	 * Page index in the newest-first ordering: 0 is the newest row. Sharing, deleting, editing and
	 * updateDB all read this value.
	 */
	int currentViewIndex =0;
	/**
	 * Row count read once in onCreate; the adapter's getCount and the "n of m" label both use it,
	 * and onResume does not re-read it.
	 */
	int nViewTotal =0;
	
	boolean commentInputStatus = true;
	
	String savedCommenetImage="";
	String savedCommenetStr="";
	
	final int displayLowWarningRange = 50;
	final int displayHighWarningRange = 250;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclosure);		
		// Keeps the display awake for as long as this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		 ActionBar actionBar = getActionBar();
	     actionBar.setDisplayHomeAsUpEnabled(true);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		
		robo_regular = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Regular.ttf");
		robo_condensed = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Condensed.ttf");
		robo_light = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Light.ttf");
		robo_italic = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Italic.ttf");
		
		
    	mPager = (ViewPager) findViewById(R.id.pager);
    	// The adapter builds each page by calling readDB, which fills that page's views from the
    	// row at the page's position.
    	mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
		// Index of the reading to open first, chosen by the caller; it defaults to 0, the newest
		// reading.
		currentViewIndex = getIntent().getIntExtra("position",0);

		// The count must be known before setCurrentItem, because the adapter reports nViewTotal as
		// its count and the pager positions itself within that count.
		nViewTotal = readDBCount();

		mPager.setCurrentItem(currentViewIndex);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				Log.d("My Tag", "onPageSelected" + position);
				// Keeping the index in step with the visible page makes the menu actions, which
				// all read currentViewIndex, act on the reading the user is looking at.
				currentViewIndex = position;
				
				SharedPreferences pref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("disclosureIndex", position);
				// commit writes the preference synchronously, so the stored index is current
				// before the page info is redrawn.
				ed.commit();
				
				refreshPagingInfo();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
    /**
     * Rebuilds the shared "n of m" label and the Prev/Next hints from currentViewIndex and
     * nViewTotal. Example: index 0 of 5 shows "1 of 5" with Prev hidden; index 4 shows "5 of 5"
     * with Next hidden; with a count of 0 it shows "1 of 0" with both hidden.
     */
    private void refreshPagingInfo() {
		TextView txtPrev = (TextView) findViewById(R.id.textView_ActDisClosure_Prev);
		TextView txtNext = (TextView) findViewById(R.id.textView_ActDisClosure_Next);
		TextView txtPageInfo = (TextView) findViewById(R.id.textView_ActDisClosure_PageNo);
		
		int nCurIndex = currentViewIndex + 1;
		
		txtPageInfo.setText("" + nCurIndex + " of " + nViewTotal);
		if(nCurIndex < nViewTotal){
			txtNext.setVisibility(View.VISIBLE);
		} else {
			txtNext.setVisibility(View.INVISIBLE);
		}
		if(nCurIndex > 1){
			txtPrev.setVisibility(View.VISIBLE);
			PHLib.LOGe(TAG,"txtPrev.setVisibility(View.VISIBLE);");
		} else {
			txtPrev.setVisibility(View.INVISIBLE);
			PHLib.LOGe(TAG,"txtPrev.setVisibility(View.INVISIBLE);");
		}
	}
	/**
	 * Used for Up, Back and after a delete, so every way out of this screen animates the same way.
	 */
	private void backToMainActivity(){
    	Intent intent = new Intent(DisclosureActivity.this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the activities
		// above it, this one included, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_disclosure, menu);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		        case android.R.id.home: {
		            backToMainActivity();
		            return true;
		        }
		        case R.id.menu_delete:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);


					// The dialog cannot be dismissed by touching outside it or pressing Back, so
					// the user must pick Yes or No.
					builder.setMessage(R.string.DELETEMESSAGE)
					.setCancelable(false)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Deletes the row at the index shown when Yes is tapped, then leaves,
							// because the pager still holds the removed page and the old count.
							deleteDB(currentViewIndex);
							backToMainActivity();

						}
					})
					.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
						}
					});				

					AlertDialog alert = builder.create();	
					
					String title = getResources().getString(R.string.DELETEDialogTitle);
					
					alert.setTitle(title);
					alert.show();

					return true;		
				} 	
				
				case R.id.menu_email:
	            { 	
					// The picked option index selects the attachment format: 1 is PDF, 2 is Excel,
					// and every other index, including 0, gives CSV.
					PHLib.onPopSelect("", PHCommon.getAttatchOptions(), this, 
							new DialogInterface.OnClickListener() {       	
					 			public void onClick(DialogInterface dialog, int which) {
					 				dialog.cancel();
					 				if(which ==1)
					 					sendEmail("PDF");
					 				else if(which==2)
					 					sendEmail("EXCEL");
					 				else
					 					sendEmail("CSV");	
					            	}       		
				            	});
					
	                return true;
	            }
				case R.id.menu_sms:
				{
					sendSMS();
	                return true;	
	            }

				default:
					return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the volume keys, so they do not change the volume while this
		// screen is open.
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
			return true;
		// Back goes through the same clear-top path as the Up button instead of simply finishing.
		case KeyEvent.KEYCODE_BACK:
			backToMainActivity();
			return true;
			default:
				return false;
		}
	}
    
	@Override
    public void onResume()
    {
        super.onResume();
        // The adapter returns POSITION_NONE, so this call destroys and rebuilds every page,
        // re-reading the database and showing edits made on the modify screen.
        mPager.getAdapter().notifyDataSetChanged();
    	refreshPagingInfo();
		Log.d("My Tag","onResume");
    }
	/**
	 * Builds a plain-text summary of the current reading (name, date and time, result, event,
	 * comment) and hands it to the messaging app with the saved phone number as recipient.
	 */
	public void sendSMS() {
		SharedPreferences pref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
		String PCSMSphonenum = pref.getString("PhoneNumber","");
		String PCSMSusername = pref.getString("UserName","");

		String strTemp = "";
    	String SMSbody = "";
    	
        	    strTemp = "" + getString(R.string.NAMESTR) + " : " + PCSMSusername + "\n";
        	    SMSbody = SMSbody.concat(strTemp);

        	    // The format flags give an abbreviated date with year plus a 12-hour time,
        	    // following the device locale.
        	    String dateText = DateUtils.formatDateTime(this, getDBdateTime(currentViewIndex), 
				DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_12HOUR |
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        	    
        	    strTemp = "" + getString(R.string.DATE) + " : " + dateText + "\n";
        	    SMSbody = SMSbody.concat(strTemp);
    			
    			String glucoseText;    			
    	    	String uniSetInfo = PHCommon.getUniSetInfo();
        	    // Readings are stored in mg/dL; in mmol/L mode the value is divided by 18 and
        	    // shown with one decimal, so 126 becomes "7.0" and 100 becomes "5.6".
        	    if(uniSetInfo.equals("mmol/L") == true)
    			{
        	    	// Column 2 of the SELECT is glc, which is stored as TEXT; parseInt throws
        	    	// NumberFormatException if that text is not a whole number.
        	    	double glcMgdl = Integer.parseInt(getDBString(currentViewIndex,2));
        	    	
        	    	// mg/dL to mmol/L
        	    	float f = (float) (glcMgdl / 18.0);
        	    	glucoseText = "" + String.format("%.1f", f).toString();
    			}		
        	    else
        	    {
        	    	glucoseText = getDBString(currentViewIndex,2);
        	    }
        	    
     	    	strTemp = "" + getString(R.string.RESULT) + " : " + glucoseText + " " + uniSetInfo + "\n";

     	    	SMSbody = SMSbody.concat(strTemp);
     	    	
     	    	// Column 3 is commantimage, which holds the event key such as "PREMEAL"; the chain
     	    	// below swaps known keys for localized labels.
     	    	String event = getDBString(currentViewIndex,3);
     	    	// unknown events are sent as stored
     	    	String eventString = event;
    	    	if(event.equals("PREMEAL"))
    	    	{
    	    		eventString = getString(R.string.PREMEAL); 
    	    	}
    	    	else if(event.equals("POSTMEAL"))
    	    	{
    	    		eventString = getString(R.string.POSTMEAL); 
    	    	}
    	    	else if(event.equals("EXERCISE"))
    	    	{
    	    		eventString = getString(R.string.EXERCISE);
    	    	}
    	    	else if(event.equals("STRESS"))
    	    	{
    	    		eventString = getString(R.string.STRESS);
    	    	}
    	    	else if(event.equals("MEDICINE"))
    	    	{
    	    		eventString = getString(R.string.MEDICINE);
    	    	}
    	    	else if (event.equals("CONTROL"))
    	    		
    	    	{
    	    		eventString = getString(R.string.CONTROLTEST);

    	    	}
     	    	
     	    	strTemp = "" + getString(R.string.EVENT) + " : " + eventString + "\n";

     	    	SMSbody = SMSbody.concat(strTemp);
     	    	
     	    	
     	    	// Column 4 is the free-text comment typed by the user.
     	    	strTemp = "" + getString(R.string.COMMANT) + " : " + getDBString(currentViewIndex,4) + "\n";

     	    	SMSbody = SMSbody.concat(strTemp);

          	 Log.e("My Tag", "message : " + SMSbody); 
			// The shared flag is set before leaving for the external app, in the same way that
			// sendEmail does.
			PHCommon.bBlockBackgroudMode = true;
        	intentToSmsApp(PCSMSphonenum, SMSbody);
 		
	}
	/**
	 * ACTION_VIEW on an smsto: URI opens a messaging app addressed to the number, and the sms_body
	 * extra pre-fills the text; an empty number leaves the recipient blank.
	 */
	private void intentToSmsApp(String number, String text) {
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse("smsto:" + number));
        i.putExtra("sms_body", text);
        startActivity(i);
    }
	/**
	 * fileType selects the attachment format: "PDF" and "EXCEL" choose those
	 * exports, and any other value writes CSV. The same fields are built three times: SMSbody is
	 * the mail text, htmlText is passed to PHPDF, and dataStr is the CSV header.
	 */
	public void sendEmail(String fileType) {
		PHCommon.bBlockBackgroudMode = true;
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("plain/text");	
		SharedPreferences pref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
		String PCSMSaddress = pref.getString("emailAddress","");
		String PCSMSusername = pref.getString("UserName","");
		
		String deviceModel  = Build.MODEL;
		String deviceName = Build.DEVICE;
		
		String htmlText = "";
		String lang = getResources().getConfiguration().locale.getLanguage();
		
		String itemInfo = "";

		String strTemp = "";
    	String SMSbody = "";
    	
    	    // htmlText is used only as input to PHPDF.generatePDF; the div classes mark each field
    	    // in that markup.
    	    htmlText = htmlText.concat("<div class='title'>" + getString(R.string.SMSTITLE) + " - " + TextUtils.htmlEncode(PCSMSusername) + "</div><br/><br/>");
    	    

    	    strTemp = "" + getString(R.string.NAMESTR) + " : " + PCSMSusername + "\n";
    	    SMSbody = SMSbody.concat(strTemp);
    	    htmlText= htmlText.concat("<div class='name'>" + getString(R.string.NAMESTR) + " : " + TextUtils.htmlEncode(PCSMSusername) + "</div>");    

    	    htmlText= htmlText.concat("<div class='name'>" + getString(R.string.MODEL) + " : " + deviceModel + "</div>");    

    	    htmlText= htmlText.concat("<div class='name'>" + getString(R.string.DEVICENAME) + " : " + deviceName + "</div><br/>");    

    	    // Returns 0 when no row exists at the index, which then formats as the epoch date.
    	    long currentTimeMillis = getDBdateTime(currentViewIndex);
    	    String dateText = DateUtils.formatDateTime(this, currentTimeMillis, 
	    	DateUtils.FORMAT_ABBREV_ALL |
			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    	    
    	    itemInfo = dateText;
    	    strTemp = "" + getString(R.string.DATE) + " : " + itemInfo + "\n";
    	    SMSbody = SMSbody.concat(strTemp);    	    
    	    htmlText= htmlText.concat("<div class='date'>" + getString(R.string.DATE) + " : " + itemInfo + "</div>");    
    	    
    	    String glucoseText = "";    			
	    	String uniSetInfo = PHCommon.getUniSetInfo();
    	    if(uniSetInfo.equals("mmol/L") == true)
			{
    	    	double glcMgdl = Integer.parseInt(getDBString(currentViewIndex,2));
    	    	
    	    	float f = (float) (glcMgdl / 18.0);
    	    	glucoseText = "" + String.format("%.1f", f).toString();
			}		
    	    else
    	    {
    	    	glucoseText = getDBString(currentViewIndex,2);
    	    }

    	    strTemp = "" + getString(R.string.RESULT) + " : " + glucoseText + " " + uniSetInfo + "\n";
    	    SMSbody = SMSbody.concat(strTemp);    	    
    	    htmlText= htmlText.concat("<div class='glucose'>" + getString(R.string.RESULT) + " : " + glucoseText + " " + uniSetInfo + "</div>"); 
  
    	    String eventString = "";
	    	String event = getDBString(currentViewIndex,3);
	    	// Unlike sendSMS, the event label here comes from PHCommon.getEventString rather than
	    	// the local if-chain.
	    	eventString = PHCommon.getEventString(event);
    		    		
 	    	strTemp = "" + getString(R.string.EVENT) + " : " + eventString + "\n";
 	    	SMSbody = SMSbody.concat(strTemp);   
 	    	htmlText= htmlText.concat("<div class='event'>" + getString(R.string.EVENT) + " : " + eventString + "</div>");    
 	    	
 	    	String commentString = getDBString(currentViewIndex,4);

 	    	strTemp = "" + getString(R.string.COMMANT) + " : " + commentString+ "\n\n";
 	    	SMSbody = SMSbody.concat(strTemp);  
 	    	htmlText= htmlText.concat("<div class='comment'><p>" + getString(R.string.COMMANT) + " : " + TextUtils.htmlEncode(commentString)+ "</p></div><br/>");  	 	    	
 	    	
 	    	CharSequence dateFormat;
 	    	String strDate;
			 if (lang.equals("es")) {
		        	final String SPANISH_DAY_MONTH_FORMAT = "dd_MM_yyyy";
		        	dateFormat = DateFormat.format(SPANISH_DAY_MONTH_FORMAT, currentTimeMillis);
			 }else{
		        	final String DEFAULT_FILENAME_DATE_FORMAT = "yyyy_MM_dd";
		        	dateFormat = DateFormat.format(DEFAULT_FILENAME_DATE_FORMAT, currentTimeMillis);
			 }
			 
			 strDate = dateFormat.toString();
			 strDate = strDate.toUpperCase();
			 
          	String filename;

          	// The name depends only on the title string, the user name and the extension, so a new
          	// export for the same user and format replaces the file from the previous one.
          	if(fileType.equals("PDF"))
          	{
          		filename = "" +  getString(R.string.SMSTITLE) + " - "
                			+ PCSMSusername + ".pdf";
          	}
          	else if(fileType.equals("EXCEL"))
          	{
          		filename = "" +  getString(R.string.SMSTITLE) + " - "
            			+ PCSMSusername + ".xls";          		
          	}
          	else
          	{
          		filename = "" +  getString(R.string.SMSTITLE) + " - "
            			+ PCSMSusername + ".csv";          		
          	}
          	
          	String dataStr = "";
          	
    	    // CSV preamble: title, name, model and device lines, then a header row whose first
    	    // column is left empty to hold the row number.
    	    dataStr =  getString(R.string.TITLE) + "," 
    			+  getString(R.string.SMSTITLE) + " - " 
    			+ PCSMSusername + "\n";
    	    
    	    dataStr = dataStr.concat(getString(R.string.NAMESTR) + "," + PCSMSusername + "\n");  
    	    dataStr = dataStr.concat(getString(R.string.MODEL) + "," +deviceModel + "\n");  
    	    dataStr = dataStr.concat(getString(R.string.DEVICENAME) + "," + deviceName + "\n\n");   
    	    dataStr = dataStr.concat("," + getString(R.string.DATE)   + "," + getString(R.string.TIME) 
    	    		+ "," + getString(R.string.RESULT) + "(" + PHCommon.getUniSetInfo() + ")"
    	    		+ "," +  getString(R.string.EVENT) + "," +  getString(R.string.COMMANT) + "\n");

          	File file;

		    // App-specific external storage; the GmateSMART folder is created on first use.
		    file = new File(getExternalFilesDir(null), "GmateSMART");
		   
              if (!file.isDirectory())
              {
                  file.mkdirs();
              }        
         
        	File pdfOrExcellFile = new File(file, filename);          
        	// Only the CSV body is written inline; PDF and Excel are produced further down, after
        	// the mail extras are set.
        	if(fileType.equals("CSV"))
          	{
        		try {    	   		 
        			pdfOrExcellFile.createNewFile();
        			// FileOutputStream truncates an existing file, so a leftover export with the
        			// same name is overwritten rather than appended to.
        			FileOutputStream f = new FileOutputStream(pdfOrExcellFile);
        			OutputStreamWriter myOutWriter = new OutputStreamWriter(f);

        			String fileDate = dateText;
					CharSequence timeStr = DateFormat.format("hh:mm:ss a",
							currentTimeMillis);
					timeStr = timeStr.toString().toUpperCase(); 

        			myOutWriter.append(dataStr);

					String strTime = timeStr.toString();
	           		// Each field is wrapped in double quotes so that commas inside the date, event
	           		// or comment do not split columns; the first field is the row number, always 1
	           		// because only one reading is exported. Quotes in the comment are doubled per CSV rules.
	           		myOutWriter.append("\"1\"," +
	           				   "\"" + fileDate + "\"," + 
	           				   "\"" + strTime + "\"," +
	           				   "\"" +  glucoseText  + "\"," +
	           				   "\"" +  eventString + "\"," +
	           				   "\"" +  commentString.replace("\"", "\"\"") + "\"" + "\n");
        			myOutWriter.close();
        			f.close(); 
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
          	}
        	email.putExtra(Intent.EXTRA_EMAIL, 
        			new String[]{PCSMSaddress});
        	
    	    email.putExtra(Intent.EXTRA_SUBJECT, 
    	    		"" + getString(R.string.SMSTITLE) +  " - " + PCSMSusername + "\n");
        	
        	email.putExtra(android.content.Intent.EXTRA_TEXT, SMSbody);  

        	// The file is written before the URI is attached and the chooser starts, so the mail
        	// app finds it complete when it reads the stream.
        	if(fileType.equals("PDF"))
        		PHPDF.generatePDF(pdfOrExcellFile, htmlText, this);
        	else if(fileType.equals("EXCEL"))
        		generateExcel(pdfOrExcellFile);
        	
        	// getUriForFile needs a FileProvider declared under this authority whose paths cover
        	// the GmateSMART folder; otherwise it throws IllegalArgumentException.
        	email.putExtra(android.content.Intent.EXTRA_STREAM, 
        	        FileProvider.getUriForFile(this, getPackageName() +".provider", pdfOrExcellFile));
        	startActivity(email);      
 		
	}
	
	
	/**
	 * Writes a single-sheet .xls workbook with HSSF: rows 0 to 3 hold title, name, model and
	 * device, row 4 is left blank, row 5 is the header and row 6 holds the current reading. Every
	 * cell, the glucose value included, is stored as a string.
	 */
	private void generateExcel(File file) {
		SharedPreferences pref = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
		String PCSMSusername = pref.getString("UserName","");
		try {
			file.createNewFile();
			FileOutputStream fileOut = new FileOutputStream(file);
		
			Workbook workbook = new HSSFWorkbook();
			Sheet sheet = workbook.createSheet("Result");
			Row row = sheet.createRow((short)0);
			Cell cell = row.createCell((short)0);
			cell.setCellValue("" + getString(R.string.TITLE));
			cell = row.createCell(1);
			cell.setCellValue(getString(R.string.SMSTITLE));
			cell = row.createCell(2);
			cell.setCellValue(PCSMSusername);
		
			row = sheet.createRow((short)1);
			cell = row.createCell((short)0);
			cell.setCellValue("" + getString(R.string.NAMESTR));
			cell = row.createCell(1);
			cell.setCellValue(PCSMSusername);
                
			row = sheet.createRow((short)2);
			cell = row.createCell((short)0);
			cell.setCellValue("" + getString(R.string.MODEL));
			cell = row.createCell(1);
			cell.setCellValue(Build.MODEL);
		
			row = sheet.createRow((short)3);
			cell = row.createCell((short)0);
			cell.setCellValue("" + getString(R.string.DEVICENAME));
			cell = row.createCell(1);
			cell.setCellValue(Build.DEVICE);
			
			// An empty row separates the header block from the table, matching the blank line in
			// the CSV.
			row = sheet.createRow((short)4);
		
			row = sheet.createRow((short)5);
			cell = row.createCell((short)0);
			cell.setCellValue("");
			cell = row.createCell(1);
			cell.setCellValue(getString(R.string.DATE));
			cell = row.createCell(2);
			cell.setCellValue(getString(R.string.TIME));
			cell = row.createCell(3);
			cell.setCellValue(getString(R.string.RESULT)
						+ "(" + PHCommon.getUniSetInfo() + ")");
			cell = row.createCell(4);
			cell.setCellValue(getString(R.string.EVENT));
			cell = row.createCell(5);
			cell.setCellValue(getString(R.string.COMMANT));
		    
		    String dateText = "";
		    String timesText = "";
			long dateTime = getDBdateTime(currentViewIndex);
			dateText = DateUtils.formatDateTime(this, dateTime, 
	    			DateUtils.FORMAT_ABBREV_ALL |
       				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			CharSequence timeStr = DateFormat.format("hh:mm:ss a",
					dateTime);
			timeStr = timeStr.toString().toUpperCase(); 
			timesText = timeStr.toString();
			
			String glcTemp="";
			// Uses the same divide-by-18 conversion as the mail body, so the sheet and the mail
			// text show the same number.
			if(PHCommon.getUniSetInfo().equals("mmol/L") == true)
			{
				double glcMgdl = Integer.parseInt(getDBString(currentViewIndex,2));
            	float f = (float) (glcMgdl / 18.0);
            	glcTemp = "" + String.format("%.1f", f).toString();
			}		
			else
			{
				glcTemp = getDBString(currentViewIndex,2);
			}
		                
		    String eventString = "";
	        String event =getDBString(currentViewIndex,3);
	                eventString = PHCommon.getEventString(event);
	            		
	       String commantString = getDBString(currentViewIndex,4);
			
               // The reading row uses the same column order as the header row 5: number, date,
               // time, result, event, comment.
               row = sheet.createRow((short)6);
               cell = row.createCell((short)0);
               cell.setCellValue(String.format("%d", 1));
               cell = row.createCell(1);
               cell.setCellValue(dateText);
               cell = row.createCell(2);
               cell.setCellValue(timesText);
               cell = row.createCell(3);
               cell.setCellValue(glcTemp);
               cell = row.createCell(4);
               cell.setCellValue(eventString);
               cell = row.createCell(5);
               cell.setCellValue(commantString);
                
	       // The whole workbook is built in memory and written out in this one call.
	       workbook.write(fileOut);
	       fileOut.close();
	       workbook.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}
	/**
	 * Opens the edit screen for the reading on display, passing its newest-first index under the
	 * same "position" key this activity reads in onCreate.
	 */
	public void modifyViewOpen()
    {
		final int nCurrentIndex = currentViewIndex;
        Intent intent = new Intent(DisclosureActivity.this, DisclosurepageModify.class);
        intent.putExtra("position", nCurrentIndex);
        
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        
    }

	/**
	 * Finds the row at nIndex in newest-first order, reads its datetime, and deletes by that
	 * value; every row sharing the same datetime is removed, not only the one at the index.
	 * Nothing is deleted when the index is past the end.
	 */
	public void deleteDB(int nIndex){
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase glcDB = glcHelper.getWritableDatabase();
		
		String sqlDB = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc"; 
		Cursor resultSet = glcDB.rawQuery(sqlDB,null); 
		
		// A new cursor starts before the first row, so move(nIndex+1) lands on row nIndex; with 3
		// rows, index 2 reaches the last row and index 3 returns false.
		boolean bExistRcd = resultSet.move(nIndex+1);
        long dateTime = 0;
		if(bExistRcd == true){
        	dateTime = resultSet.getLong(5);
        	
        	
        	String whereClause="dateTime=" + Long.toString(dateTime);
            glcDB.delete("glcTable", whereClause, null);
        }
		resultSet.close();
		glcHelper.close();
	}
	/**
	 * Runs the full SELECT only to read its row count.
	 */
	int readDBCount(){
		int nViewTotal =0;
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase glcDB = glcHelper.getReadableDatabase();
		
		String sqlDB = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc"; 
		Cursor resultSet = glcDB.rawQuery(sqlDB,null); 
		nViewTotal = resultSet.getCount();
		resultSet.close();
		glcHelper.close();
		
		return nViewTotal;
	}
	/**
	 * Returns the datetime column (index 5) of the row at nIndex, or 0 when there is no such row.
	 */
	public long getDBdateTime(int nIndex){
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase glcDB = glcHelper.getReadableDatabase();
		
		String sqlDB = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc"; 
		Cursor resultSet = glcDB.rawQuery(sqlDB,null); 
		
		boolean bExistRcd = resultSet.move(nIndex+1);
        long dateTime = 0;
		if(bExistRcd == true){
        	dateTime = resultSet.getLong(5);

        }
		resultSet.close();
		glcHelper.close();
        return dateTime;
	}
	/**
	 * columnIndex is a column position in the SELECT order (0 date, 1 time, 2 glc, 3 commantimage, 4
	 * commant, 5 datetime, …); the result is "" when the row index is out of range.
	 */
	public String getDBString(int nIndex, int columnIndex){
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase glcDB = glcHelper.getReadableDatabase();
		
		String sqlDB = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc"; 
		Cursor resultSet = glcDB.rawQuery(sqlDB,null); 
		
		boolean bExistRcd = resultSet.move(nIndex+1);
        String ret = "";
		if(bExistRcd == true){
        	ret = resultSet.getString(columnIndex);            
        }
		resultSet.close();
		glcHelper.close();
        return ret;
	}
	/**
	 * Fills one inflated page from the row at position, then wires its edit button and event
	 * buttons. It also stores the row's values in activity fields that all pages share, so after
	 * the pager builds neighbouring pages those fields hold the last page built, not necessarily
	 * the one on screen.
	 */
	public void readDB(View v, int position)
	{
		pager = v;
		positionTemp = position;
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase glcDB = glcHelper.getReadableDatabase();
		
		String sqlDB = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc"; 
		Cursor resultSet = glcDB.rawQuery(sqlDB,null); 
		int nViewTotal = 0;
		
		nViewTotal = resultSet.getCount();
		
		// When the row is missing, the fields below keep the values of the previously built page.
		boolean bExistRcd = resultSet.move(position+1);
        if(bExistRcd == true){
            String glc = resultSet.getString(2); 
            String commantImage = resultSet.getString(3); 
            String commant = resultSet.getString(4); 
            long datetime = resultSet.getLong(5); 
            String unit = resultSet.getString(6); 
			
            sampleGlcData = Integer.parseInt(glc);

            lCurrentDateTime = datetime;
            
            // The copies kept in the *Temp fields are not changed by the event buttons below,
            // which change only commantImage.
            this.commantImage = commantImage;
            commantImageTemp = commantImage;
            this.commantString = commant;
            commantTemp =commant;
            bloodControlUnit = unit;
        }
		resultSet.close();
		glcHelper.close();
		// Every page's edit button opens the modify screen for currentViewIndex, which the pager
		// keeps set to the page on screen.
		Button editBtn = (Button) pager.findViewById(R.id.resultNextBtn);
		editBtn.setTypeface(robo_regular);
		editBtn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyViewOpen();
			}
		});	
		TextView dateTextBar = (TextView)pager.findViewById(R.id.textView1);
        TextView timeTextBar = (TextView)pager.findViewById(R.id.TextView2);
        TextView glcTextBar = (TextView)pager.findViewById(R.id.TextView3);
        timeTextBar.setTypeface(robo_regular);
        dateTextBar.setTypeface(robo_regular);
        glcTextBar.setTypeface(robo_regular);
        
        SharedPreferences setting = getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        String currentUnit = PHCommon.getUniSetInfo();
        unitText = (TextView)pager.findViewById(R.id.unitText);
        unitText.setTypeface(robo_italic);
        unitText.setText(currentUnit);
        
        // User-set alert limits in mg/dL; 50 and 250 apply when nothing has been saved.
        int lowRange = setting.getInt("LowGlcRange", displayLowWarningRange);
        int highRange = setting.getInt("HighGlcRange", displayHighWarningRange);
        
        
        glcResult = (TextView) pager.findViewById(R.id.glcResult);
        glcResult.setTypeface(robo_light);
        int glcData = sampleGlcData;
        // Color and text are chosen separately: the color compares against the user limits, then
        // out-of-range values replace the number with HIGH or LOW.
        if(currentUnit.equals("mmol/L") == true)
		{
    	    // mg/dL to mmol/L
    	    float f = (float) (glcData / 18.0);        	    
    	    // The mg/dL limits are divided by 18 so that they compare in the same unit: with a low
    	    // limit of 50, 2.7 mmol/L (about 49 mg/dL) is colored low.
    	    if(f < lowRange/18.0f)
    	    	glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
    	    else if(f < highRange/18.0f)
    	    	glcResult.setTextColor(getResources().getColor(R.color.glcGeneralColor));
    	    else
    	    	glcResult.setTextColor(getResources().getColor(R.color.glcHighColor));

    	    // Display bounds in mmol/L: above 33.3 shows HIGH, below 1.2 shows LOW in the low
    	    // color, and anything else shows one decimal.
    	    if(f > 33.3)
    	    {
    	    	glcResult.setText("HIGH");
    	    }
    	    else if(f < 1.2F)
    	    {
    	    	glcResult.setText("LOW");
    	    	glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
    	    }
    	    else
    	    {
    	    	glcResult.setText(String.format("%.1f", f));

    	    }
		}		
        else
        {
        	// Example with the default limits: 45 is colored low, 120 general, and 250 or more
        	// high, since the second test is strict.
        	if(glcData < lowRange)
        		glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
        	else if(glcData < highRange)
        		glcResult.setTextColor(getResources().getColor(R.color.glcGeneralColor));
        	else
        		glcResult.setTextColor(getResources().getColor(R.color.glcHighColor));
        	
        	// Display bounds in mg/dL: above 600 shows HIGH, below 20 shows LOW and forces the low
        	// color, and anything else shows the integer.
        	if(glcData > 600)
        	{
        		glcResult.setText("HIGH");
        	}
        	else if(glcData < 20)
        	{
        		glcResult.setText("LOW");
        		glcResult.setTextColor(getResources().getColor(R.color.glcLowColor));
        	}
        	else
        	{
        		glcResult.setText(String.format("%d", glcData));        		
        	}
        }
        

        ImageView result_blood_control = (ImageView)pager.findViewById(R.id.resultBCIcon);
        
        // Any unit value other than "blood" shows the control-test icon.
        if(bloodControlUnit.equals("blood"))
        {
        	result_blood_control.setBackgroundResource(R.drawable.bloodtesticon);
        }else{
        	result_blood_control.setBackgroundResource(R.drawable.controltesticon);
        }

        
        // Only the 12-hour time goes here; the date is formatted separately, with the weekday, for
        // its own view.
        CharSequence timeStr = DateUtils.formatDateTime(this, lCurrentDateTime, DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME);
        
        timeText = (TextView) pager.findViewById(R.id.timeText);
        timeText.setTypeface(robo_regular);
        timeText.setText(timeStr);

        CharSequence dateStr = DateUtils.formatDateTime(this, lCurrentDateTime, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        dateText = (TextView) pager.findViewById(R.id.dateText);
        dateText.setTypeface(robo_condensed);
        dateText.setText(dateStr);
        
        final TextView commant = (TextView) pager.findViewById(R.id.commant);
        commant.setTypeface(robo_light);
        final ImageView eventIcon = (ImageView)pager.findViewById(R.id.resultMBCIcon);
        // An event key not in this chain leaves the icon and label as the layout defines them.
        if(commantImage.equals("PREMEAL")){
        	eventIcon.setBackgroundResource(R.drawable.ic_premeal_xhdpi);
        	commant.setText(getString(R.string.PremealText));
        }else if(commantImage.equals("POSTMEAL")){
        	eventIcon.setBackgroundResource(R.drawable.ic_postmeal_xhdpi);
        	commant.setText(getString(R.string.PostmealText));
        }else if(commantImage.equals("EXERCISE")){
        	eventIcon.setBackgroundResource(R.drawable.ic_excercise_xhdpi);
        	commant.setText(getString(R.string.ExerciseText));
        }else if(commantImage.equals("MEDICINE")){
        	eventIcon.setBackgroundResource(R.drawable.ic_medication_xhdpi);
        	commant.setText(getString(R.string.MedicineText));
        }else if(commantImage.equals("STRESS")){
        	eventIcon.setBackgroundResource(R.drawable.ic_stress_xhdpi);
        	commant.setText(getString(R.string.StressText));
        }else if(commantImage.equals("CONTROL")){
        	eventIcon.setBackgroundResource(R.drawable.controltesticon2);
	    	commant.setText(getString(R.string.CONTROLTEST));
        }
        
        // Pre-fills the comment box with the stored comment for this row.
        final EditText edittext = (EditText)pager.findViewById(R.id.commentEditTextHolo);
        edittext.setTypeface(robo_light);
        edittext.setText(commantString);
        

        TextView pageIndexTextview = (TextView) pager.findViewById(R.id.pageIndexTextview);
        pageIndexTextview.setTypeface(robo_regular);
        // Uses the count from this method's own query, which can differ from nViewTotal when rows
        // change after onCreate.
        pageIndexTextview.setText(""+String.format("%d", position+1)+" of " +String.format("%d", nViewTotal) );

		ImageView premealBtn = (ImageView)pager.findViewById(R.id.resultPremealBtn);
        // Each event button changes only the in-memory commantImage and this page's icon and
        // label; nothing in these handlers writes to the database.
        premealBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                eventIcon.setBackgroundResource(R.drawable.ic_premeal_xhdpi);
                commantImage = "PREMEAL";
                commant.setText(R.string.PremealText); 
			}
		});
        ImageView postmealBtn = (ImageView)pager.findViewById(R.id.resultPostmealBtn);		
        postmealBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                eventIcon.setBackgroundResource(R.drawable.ic_postmeal_xhdpi);
                commantImage = "POSTMEAL";
                commant.setText(R.string.PostmealText); 
			}
		});
        
        ImageView execerciseBtn = (ImageView)pager.findViewById(R.id.resultExerciseBtn);
        execerciseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                eventIcon.setBackgroundResource(R.drawable.ic_excercise_xhdpi);
                commantImage = "EXERCISE";
                commant.setText(R.string.ExerciseText); 
			}
		});
        
        ImageView medicineBtn = (ImageView)pager.findViewById(R.id.resultMedicineBtn);		
        medicineBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                eventIcon.setBackgroundResource(R.drawable.ic_medication_xhdpi);
                commantImage = "MEDICINE";
                commant.setText(R.string.MedicineText); 
			}
		});

        ImageView StressBtn = (ImageView)pager.findViewById(R.id.resultStressBtn);
        StressBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                eventIcon.setBackgroundResource(R.drawable.ic_stress_xhdpi);
                commantImage = "STRESS";
                commant.setText(R.string.StressText); 
			}
		});
	}
    
	/**
	 * Reads every column of the row at currentViewIndex, replaces the comment image and comment
	 * with the arguments when they are non-empty, and writes the full row back, matched by
	 * datetime. An empty argument means "keep the stored value", so a comment cannot be cleared to
	 * empty through this method.
	 */
	public void updateDB(String strCommentImage, String strComment)
	{    
		glcHelper = new SmartDBHelper(this);
		SQLiteDatabase glcDB = glcHelper.getReadableDatabase();
		
		long dateTime = 0;
		String date="", time="", glc="", saveCommantImage, saveComment, advalue, tempvalue, fwver, serialNum, unit;
		String sqlDB = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc"; 
		Cursor resultSet = glcDB.rawQuery(sqlDB,null); 

		// column indices follow the SELECT order above
		boolean bExistRcd = resultSet.move(currentViewIndex+1);
        if(bExistRcd == true){
        	date = resultSet.getString(0);
        	time = resultSet.getString(1);
            glc = resultSet.getString(2); 
            saveCommantImage = resultSet.getString(3); 
            saveComment = resultSet.getString(4);
            dateTime = resultSet.getLong(5); 
            unit = resultSet.getString(6); 
            advalue = resultSet.getString(7); 
            tempvalue = resultSet.getString(8);
            fwver = resultSet.getString(9); 
            serialNum = resultSet.getString(10); 
        }else{
        	date = ""; time = ""; glc = ""; saveCommantImage = ""; saveComment = "";
        	dateTime = 0; unit = ""; advalue = ""; tempvalue = ""; fwver = ""; serialNum = "";
        }
		
		resultSet.close();
		
        // Example: updateDB("STRESS", "") changes only the event key and leaves the stored comment
        // as it was.
        if(strCommentImage.length() !=0)
        	saveCommantImage = strCommentImage;
        
        if(strComment.length() !=0)
        	saveComment = strComment;
        
        
        // The read cursor is already closed; the same helper now gives a writable connection for
        // the update.
        SQLiteDatabase sqLiteDatabase = glcHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(DATE, date);
        cv.put(TIME, time);
        cv.put(GLC, glc);
        cv.put(COMMANTIMAGE, saveCommantImage);
        cv.put(COMMANT, saveComment);
        cv.put(DATETIME, dateTime);
        cv.put(UNIT, unit);
        cv.put(ADVALUE, advalue);
        cv.put(TEMPVALUE, tempvalue);
        cv.put(FWVER, fwver);
        cv.put(SERIALNUM, serialNum);
		
        // Every column is written back, including unchanged ones, so the update rewrites the whole
        // row with its own values plus the two overlays.
        String whereClause="dateTime=" + Long.toString(dateTime);
        sqLiteDatabase.update("glcTable", cv, whereClause, null);
        
		glcHelper.close();
	}
	/**
	 * Opens GMATESMARTDB.db at version 1 and creates glcTable on first use; each database method
	 * in this activity makes a new instance of it.
	 */
	class SmartDBHelper extends SQLiteOpenHelper {

	    public static final String DB_NAME ="GMATESMARTDB.db"; 
	    public static final int DB_VERSION = 1;

	    
		public SmartDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
	        // datetime is the only numeric column; glc and the other measured values are stored as
	        // TEXT and parsed when read.
	        db.execSQL("CREATE TABLE glcTable (" 
	                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
	                + "date TEXT,"
	                + " time TEXT,"
	                + "glc TEXT,"
	                + "commantimage TEXT,"
	                + "commant TEXT,"
	                + "datetime REAL,"
	                + "unit TEXT,"
	                + "advalue TEXT,"
	                + "tempvalue TEXT,"
	                + "fwver TEXT,"
	                + "serialnum TEXT);");
	  
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Any version change drops the table and recreates it empty, losing every stored
	        // reading.
	        db.execSQL("DROP TABLE IF EXISTS glcTable");
	        onCreate(db);
		}
		
	}
	/**
	 * Pages are built on demand from the database by readDB; the adapter keeps no list of rows of
	 * its own.
	 */
	private class PagerAdapterClass extends PagerAdapter {

		private LayoutInflater mInflater;

		public PagerAdapterClass(Context c) {
			super();
			mInflater = LayoutInflater.from(c);
			
		}
		@Override
		public int getCount() {
			// Reads the activity's nViewTotal, so the count changes only when that field is
			// re-read.
			return nViewTotal;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
	    public Object instantiateItem(View pager, int position) {
			Log.d("My Tag", "instantiateItem" + position);
	        View v = null;
	        // A new page view is inflated every time; pages are never reused.
	        v = mInflater.inflate(R.layout.activity_disclosurepage, null);
	        // readDB must run before addView so the page is fully populated when it is attached to
	        // the pager.
	        readDB(v, position);
	        ((ViewPager) pager).addView(v, 0);
            return v;
	    }

		@Override
		public void finishUpdate(View container) {}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager that every page is stale, so notifyDataSetChanged in
			// onResume rebuilds all of them.
			return POSITION_NONE;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the pager keeps no adapter state across recreation; onCreate
			// restores the page from the intent extra instead.
			return null;
		}

		@Override
		public void startUpdate(View container) {}
	}

}
