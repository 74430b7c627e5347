/*
 * Shows stored glucose readings in a list grouped by month and year, and exports or deletes the
 * ones the user selects. readDB queries glcTable newest first and builds the section arrays in the
 * same pass. It hands the records and arrays to updateResults, which wraps each record with
 * selection flags and refreshes the list. getView binds each row and colours the value against
 * stored low and high limits, converting to mmol/L when that unit is selected; the same arrays
 * drive the inline headers, the SectionIndexer methods and the pinned header. Ticking checkboxes
 * opens a contextual action mode that offers delete, SMS and email export as CSV, Excel or PDF.
 * Every database helper reruns the same date-descending query and addresses rows by list position,
 * so list order must match that query; ending the mode reloads from the database and clears every
 * selection.
 */
package com.lorvevan.gmateon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorvevan.gmateon.co.PHCommon;
import com.lorvevan.gmateon.co.PHLib;
import com.lorvevan.gmateon.co.PHPDF;
import com.lorvevan.gmateon.util.DBdataClassFixed;
import com.lorvevan.gmateon.util.PinnedHeaderListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The list view reads section boundaries through SectionIndexer and the floating header through
 * PinnedHeaderInterface. Both are served from the arrays set by updateResults or addSectionItem.
 */
public class PinnedListViewAdapter extends BaseAdapter implements SectionIndexer, PinnedHeaderListView.PinnedHeaderInterface {


    /** Remember our context so we can use it when constructing views. */
    private Context mContext;

    private LayoutInflater mInflater = null;

    /** Section headers. */
    private String[] mSections;

    /**
     * Row index where each section starts, in section order. For rows in March, March and February
     * it holds [0, 2]; isSectionHeaderView scans it to decide which rows show a header.
     */
    private Integer[] mPositionForSection;
    /**
     * Section index for every row, one entry per row. For the same example it holds [0, 0, 1].
     */
    private int[] mSectionForPosition;


    /**
     * Public and overwritten on every getView call, so it refers only to the most recently bound
     * row.
     */
    public  View lastView;
    /**
     * One entry per displayed row, in the same newest-first order as the database query. Positions
     * here double as cursor offsets in getDBdateTime, getDBString, sendSMS and selectedDBDelete.
     */
    private ArrayList<GlcListData> mItems;

    /**
     * Scratch counter of checked rows, recomputed from isCheckedConfrim before each use.
     */
    int selectedCount = 0 ;
    /**
     * Non-null only while the contextual selection mode is showing. It is set when the first
     * checkbox is ticked and cleared in onDestroyActionMode.
     */
    private ActionMode mActionMode = null;
    /**
     * Reassigned on every getView call. The checkbox listener reads this field at click time, so
     * startActionMode receives the instance from the latest bind.
     */
    private ActionMode.Callback mMultipleCallback;

    /**
     * Fallback limits in mg/dL, used when the LowGlcRange and HighGlcRange preferences are absent.
     */
    final int DISPLAY_LOW_WARNING_RANGE = 50;
    final int DISPLAY_HIGH_WARNING_RANGE = 250;


    Typeface  robo_regular;
    Typeface  robo_condensed;
    Typeface  robo_light;
    Typeface  robo_black;
    Typeface  robo_thin;
    Typeface  robo_Bold;
    Typeface  robo_BoldCondensed;
    Typeface  robo_medium;

    /**
     * Single header view that getPinnedHeaderView inflates on first use and reuses for every
     * pinned position.
     */
    private TextView headerView;
    /**
     * DateUtils flags assembled in the constructor: date with year but no day of month. This gives
     * a month-and-year label that matches the section titles readDB builds.
     */
    int textViewHeaderflags = 0;

    /**
     * Leaves mContext, mItems and the typefaces null, so methods that read them throw
     * NullPointerException unless the two-argument constructor is used.
     */
    public PinnedListViewAdapter(){

    }

    /**
     * Loads all eight Roboto faces from assets once, so getView can reuse them for every row
     * instead of reading assets per bind.
     */
    public PinnedListViewAdapter(Context context, int numRecords) {


        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mItems = new ArrayList<GlcListData>();
        mContext = context;

        robo_regular = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Regular.ttf");
        robo_condensed = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Condensed.ttf");
        robo_light = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Light.ttf");
        robo_black = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Black.ttf");

        robo_thin = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Thin.ttf");
        robo_Bold = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Bold.ttf");

        robo_BoldCondensed = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-BoldCondensed.ttf");
        robo_medium = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Medium.ttf");

        textViewHeaderflags |= DateUtils.FORMAT_SHOW_DATE;
        textViewHeaderflags |= DateUtils.FORMAT_NO_MONTH_DAY;
        textViewHeaderflags |= DateUtils.FORMAT_SHOW_YEAR;


    }

    /**
     * Sets every row's selection flag without notifying the list. Callers such as
     * onDestroyActionMode call notifyDataSetChanged afterwards so the checkboxes redraw.
     */
    public void setAllChecked(boolean b) {

        for (int i =0 ; i< mItems.size() ; i++){
            mItems.get(i).isCheckedConfrim = b ;
        }
    }
    /**
     * Flips one row's selection. position must be inside mItems or get throws
     * IndexOutOfBoundsException. Neither the view nor the action mode title is refreshed here.
     */
    public void setChecked(int position) {

        mItems.get(position).isCheckedConfrim = !mItems.get(position).isCheckedConfrim  ;
    }

    /**
     * Finishing the mode runs onDestroyActionMode, which reloads rows from the database and clears
     * all selections. With no mode open, nothing happens.
     */
    @Override
    public void setDistroyActionMode() {

        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Replaces all rows and section data in one step, then notifies the list. Each record is
     * wrapped in a fresh GlcListData, so any previous selection is dropped. The arrays must
     * describe arrDP: positionForSection holds start rows and sectionForPosition has one entry per
     * row.
     */
    public void updateResults(ArrayList<DBdataClassFixed> arrDP, String[] sections, Integer[] positionForSection, int[] sectionForPosition) {
        mItems.clear();

        for (int i = 0; i < arrDP.size(); i++) {
            mItems.add(new GlcListData(arrDP.get(i)));
        }

        mSections = sections;
        mPositionForSection = positionForSection;
        mSectionForPosition = sectionForPosition;


        notifyDataSetChanged();
    }

    public void addItem (final DBdataClassFixed item) {

        notifyDataSetChanged();

    }

    /**
     * Swaps in new section arrays without notifying the list, so the caller must trigger a redraw
     * for the headers to change.
     */
    public void addSectionItem(String[] sectionItem, Integer[] positionForSection, int[] sectionForPosition) {

        mSections = sectionItem;
        mPositionForSection = positionForSection;
        mSectionForPosition = sectionForPosition;


    }

    @Override
    public int getCount() {
        return mItems.size();
    }
    @Override
    public Object getItem(int position) {
        // Returns null for positions at or past the end instead of throwing; negative positions
        // still throw.
        if(position < mItems.size())
            return mItems.get(position);
        else
            return null;
    }
    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift after every reload or delete.
        return position;
    }
    /**
     * Pairs one database record with its selection state. isCheckedConfrim is the flag that every
     * selection, export and delete path reads. GisChecked is rewritten to mirror it after each
     * checkbox change.
     */
    private class GlcListData {
        DBdataClassFixed mData = null;

        boolean isCheckedConfrim = false;
        boolean GisChecked = false ;

        GlcListData() {
            initGlcListData();
        }

        GlcListData( DBdataClassFixed
                             data) {
            initGlcListData();
            mData = data;
        }
        void initGlcListData() {
            mData = null;
            isCheckedConfrim = false;
            GisChecked =false;
        }
    }

    /**
     * View holder stored as the row view's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ItemHolder {

        public LinearLayout linearLayout_ListViewItem_GValue ;
        public CheckBox checkBox;
        public TextView textViewData;

        TextView textViewHeader = null;
        public TextView dateText;
        public TextView weekText;
        public TextView timeText;
        public TextView ampmText;
        public TextView glcText;
        public TextView unitText;
        public ImageView imageView1;
        public TextView commentImageText;
        public TextView commantText;

        ItemHolder() {
            checkBox = null;
            textViewData = null;
            textViewHeader = null;
            dateText = null;
            weekText= null;
            timeText= null;
            ampmText= null;
            glcText= null;
            unitText= null;
            imageView1= null;
            commentImageText=null;
            commantText= null ;


        }
    }

    /**
     * Inflates the row on first use and caches its views in ItemHolder. It then binds the date,
     * weekday, time, AM/PM marker, value, unit, event icon and comment for the record at position.
     * The inline header shows only on rows that start a section. Each call also rewires the
     * checkbox listener and rebuilds mMultipleCallback.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // lastView tracks the last view returned and is what getView gives back.
        this.lastView = convertView;
        ItemHolder holder;
        DBdataClassFixed ldp = null;


        // Fonts and the first header colour are applied only when a view is inflated; recycled
        // views keep them.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_item, null);
            this.lastView = convertView;
            holder = new ItemHolder();
            holder.textViewHeader = (TextView)convertView.findViewById(R.id.textView_header);
            holder.checkBox  = (CheckBox)convertView.findViewById(R.id.checkBox1);
            holder.checkBox.setId(position);
            holder.checkBox.setChecked(false);

            holder.dateText = (TextView)convertView.findViewById(R.id.dateText);
            holder.weekText = (TextView)convertView.findViewById(R.id.weekText);
            holder.timeText =(TextView)convertView.findViewById(R.id.timeText);
            holder.ampmText =(TextView)convertView.findViewById(R.id.selComLayour);
            holder.glcText =(TextView)convertView.findViewById(R.id.glcText);
            holder.unitText =(TextView)convertView.findViewById(R.id.unitText);
            holder.imageView1 =(ImageView)convertView.findViewById(R.id.imageView1);

            holder.commentImageText =(TextView)convertView.findViewById(R.id.commentImgStr);
            holder.commantText =(TextView)convertView.findViewById(R.id.commantText);

            holder.linearLayout_ListViewItem_GValue = (LinearLayout)convertView.findViewById(R.id.linearLayout_ListViewItem_GValue);

            holder.textViewHeader.setBackgroundColor(Color.argb(0XFF,0XB8,0XE0,0XEE));
            holder.textViewHeader.setTypeface(robo_black);


            holder.dateText.setTypeface(robo_light);
            holder.weekText.setTypeface(robo_light);
            holder.timeText.setTypeface(robo_Bold);
            holder.ampmText.setTypeface(robo_Bold);
            holder.glcText.setTypeface(robo_light);
            holder.commantText.setTypeface(robo_BoldCondensed);
            holder.commentImageText.setTypeface(robo_BoldCondensed);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Reapplied on every bind, so recycled views always carry the pressed-state background.
        convertView.setBackgroundResource(R.anim.button_state);

        // A position past the end of mItems leaves ldp null, which skips all data binding and
        // leaves a recycled view showing its previous contents.
        if(position < mItems.size()) {
            ldp = mItems.get(position).mData;
        }

        if(ldp!=null) {

            long dateBaseTime = ldp.getdatetime()  ;
            Date resultDate = new Date( );
            resultDate.setTime(dateBaseTime);

            SimpleDateFormat sdfm;

            // Spanish locales get day-first dates and all other languages month-first, so 7 March
            // shows as 07/03 or 03/07.
            if (Locale.getDefault().getLanguage().equals("es"))
                sdfm = new SimpleDateFormat("dd/MM");
            else
                sdfm = new SimpleDateFormat("MM/dd");

            sdfm.format(resultDate);

            SimpleDateFormat sdfw = new SimpleDateFormat("EEE");
            sdfw.format(resultDate);

            // hh is the 12-hour clock, which is why ampmText shows the separate "a" marker.
            SimpleDateFormat sdft = new SimpleDateFormat("hh:mm");
            sdft.format(resultDate);


            SimpleDateFormat sdfa = new SimpleDateFormat("a");
            sdfa.format(resultDate);


            holder.dateText.setText(sdfm.format(resultDate));
            holder.weekText.setText(sdfw.format(resultDate));
            holder.timeText.setText(sdft.format(resultDate));
            holder.ampmText.setText(sdfa.format(resultDate));
            // Sets the raw mg/dL integer as text. The mmol/L branch always replaces it, and the
            // mg/dL branch replaces it only for LOW or HIGH.
            holder.glcText.setText(String.format("%d",ldp.getglc()));


            SharedPreferences mPref   = mContext.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);

            // Limits are stored in mg/dL. With the defaults, a reading of 120 is not below 50 but
            // is below 250, so it gets the general colour.
            int lowRange = mPref.getInt("LowGlcRange", DISPLAY_LOW_WARNING_RANGE);
            int HighRange = mPref.getInt("HighGlcRange",DISPLAY_HIGH_WARNING_RANGE);

            // Stored values are mg/dL, and dividing by 18 converts them to mmol/L: 100 becomes
            // 5.56 and is shown as 5.6. The colour limits are divided the same way, so both sides
            // of each comparison are in mmol/L.
            if (PHCommon.getUniSetInfo().equals("mmol/L")) {

                holder.unitText.setText("mmol/L");

                float co = (float) ldp.getglc();
                co = co / 18.0f;


                if(co < (lowRange / 18.0f)) {
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcLowColor));
                }
                else if(co < (HighRange / 18.0f) ) {
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcGeneralColor));
                }
                else {
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcHighColor));
                }

                // Cut-offs in mmol/L: under 1.2 shows LOW and above 33.3 shows HIGH, each with its
                // own text size and colour. In between, the one-decimal value replaces the mg/dL
                // text set earlier.
                if (co < 1.2f) {
                    holder.glcText.setText("LOW");
                    holder.glcText.setTextSize(45);
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcLowColor));
                }
                else if (co > 33.3)
                {
                    holder.glcText.setText("HIGH");
                    holder.glcText.setTextSize(40);
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcHighColor));
                }
                else
                {
                    holder.glcText.setTextSize(50);
                    holder.glcText.setText(String.format("%.1f", co));
                }

            }
            else {

                holder.unitText.setText("mg/dL");

                // Compares the integer reading directly with the mg/dL limits. A reading equal to
                // HighRange already counts as high.
                int co = ldp.getglc();
                if(co < lowRange) {
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcLowColor));
                }
                else if(co < HighRange) {
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcGeneralColor));
                }
                else {
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcHighColor));
                }
                // Readings under 20 or above 600 mg/dL show as LOW or HIGH in place of a number;
                // the text is set first above and replaced only here.
                if (co < 20 ) {
                    holder.glcText.setText("LOW");
                    holder.glcText.setTextSize(45);
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcLowColor));
                } else if (co > 600) {
                    holder.glcText.setText("HIGH");
                    holder.glcText.setTextSize(40);
                    holder.glcText.setTextColor(mContext.getResources().getColor(R.color.glcHighColor));
                } else {
                    // Numeric readings get a larger size than the LOW and HIGH labels, and keep
                    // the colour chosen above.
                    holder.glcText.setTextSize(54);
                }
            }




            // This background is overwritten below; only the final colour shows.
            holder.textViewHeader.setBackgroundColor(0xFFB8E0EE);


            // Maps the stored event code to an icon and a localized label. Any other code,
            // including an empty one, clears both so a recycled row keeps no stale icon.
            String commentString = ldp.getcommantimage();
            if(commentString.equals("PREMEAL")) {
                holder.imageView1.setImageResource(R.drawable.ic_premeal_xhdpi);
                holder.commentImageText.setText(mContext.getResources().getString(R.string.PREMEAL));
            }
            else if(commentString.equals("POSTMEAL")) {
                holder.imageView1.setImageResource(R.drawable.ic_postmeal_xhdpi);
                holder.commentImageText.setText(mContext.getResources().getString(R.string.POSTMEAL));
            }
            else if(commentString.equals("EXERCISE")) {
                holder.imageView1.setImageResource(R.drawable.ic_excercise_xhdpi);
                holder.commentImageText.setText(mContext.getResources().getString(R.string.EXERCISE));
            }
            else if(commentString.equals("MEDICINE")) {
                holder.imageView1.setImageResource(R.drawable.ic_medication_xhdpi);
                holder.commentImageText.setText(mContext.getResources().getString(R.string.MEDICINE));
            }
            else if(commentString.equals("STRESS")) {
                holder.imageView1.setImageResource(R.drawable.ic_stress_xhdpi);
                holder.commentImageText.setText(mContext.getResources().getString(R.string.STRESS));
            }
            else if(commentString.equals("CONTROL")) {
                holder.imageView1.setImageResource(R.drawable.controltesticon2);
                holder.commentImageText.setText(mContext.getResources().getString(R.string.CONTROLTEST));
            }
            else {
                holder.imageView1.setImageResource(0);
                holder.commentImageText.setText("");
            }

            holder.commantText.setText(ldp.getcommant());


            // Uses the same month-and-year flags as readDB's section titles, so a visible header
            // reads exactly like its section name.
            String HaderDate = DateUtils.formatDateTime(mContext,ldp.getdatetime(),textViewHeaderflags);

            holder.textViewHeader.setText(HaderDate);
            holder.textViewHeader.setBackgroundColor(convertView.getResources().getColor(R.color.ListHeaderBackground));
            holder.textViewHeader.setTextColor(Color.argb(0XFF,0X77,0X77,0X77));

        }

        // Only the first row of each section shows the inline header; the others use GONE so the
        // header takes no space.
        if(isSectionHeaderView(position)) {
            holder.textViewHeader.setVisibility(View.VISIBLE);
            holder.textViewHeader.setTypeface(robo_black);

        }
        else
            holder.textViewHeader.setVisibility(View.GONE);


        final View convert = convertView;

        if(holder.checkBox != null ) {
            // A new listener is attached on every bind, replacing the one from the view's previous
            // position, because the captured position must match the row now shown.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (convert == null) {
                        LayoutInflater inflater = LayoutInflater.from(mContext);
                        inflater.inflate(R.layout.listview_item, null);
                    }

                    // Only a change from unchecked to checked counts here. When the flag is
                    // already set, the handler goes straight to the recount, which is what happens
                    // when setChecked below replays the stored state.
                    if (isChecked) {
                        if (mItems.get(position).isCheckedConfrim != true) {
                            mItems.get(position).isCheckedConfrim = true;
                            selectedCount = 0;
                            for (int i = 0; i < mItems.size(); i++) {
                                if (mItems.get(i).isCheckedConfrim == true)
                                    selectedCount += 1;
                            }
                            // The first tick opens the action mode and later ticks reuse it.
                            if (mActionMode == null) {
                                mActionMode = parent.startActionMode(mMultipleCallback);
                            }

                            selectedCount = 0;
                        }
                    }else{
                        if (mItems.get(position).isCheckedConfrim == true) {
                            mItems.get(position).isCheckedConfrim = false;
                        }
                    }

                    // Recounts from scratch and syncs GisChecked so both flags agree. With three
                    // rows and two checked, the title becomes "2" followed by the localized
                    // SELECTED word.
                    selectedCount = 0 ;
                    for(int i=0; i < mItems.size(); i++) {
                        mItems.get(i).GisChecked = false ;
                        if(mItems.get(i).isCheckedConfrim == true ) {
                            mItems.get(i).GisChecked = true ;
                            selectedCount++ ;
                        }
                    }

                    if(mActionMode != null) {
                        mActionMode.setTitle(  selectedCount + " "  + mContext.getResources().getString(R.string.SELECTED) );

                        // Unticking the last row finishes the mode, which reloads data and clears
                        // selections. Otherwise invalidate reruns onPrepareActionMode so the menu
                        // fits the new count.
                        if (selectedCount == 0)
                            mActionMode.finish();
                        else
                            mActionMode.invalidate();
                    }
                }
            });


            // Runs after the listener is attached, so a recycled checkbox whose state differs
            // fires the handler. Because the flag already matches, the handler only recounts.
            if (mItems.get(position).isCheckedConfrim == true) {
                holder.checkBox.setChecked(true);
            } else {
                mItems.get(position).isCheckedConfrim = false;
                holder.checkBox.setChecked(false);
            }


            // Keeps the action mode title in step with the flags after a rebind.
            selectedCount=0 ;
            for(int i=0; i < mItems.size(); i++) {
                if(mItems.get(i).isCheckedConfrim == true)
                    selectedCount+=1;
            }

            if(mActionMode != null)
                mActionMode.setTitle( selectedCount + " " + mContext.getResources().getString(R.string.SELECTED)  );


        }



        // Rebuilt on every getView. Every instance reads and writes the same adapter fields, so
        // whichever one the mode holds behaves the same way.
        mMultipleCallback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                Log.d("My Tag", "onPrepareActionMode!! ");

                // mActionMode is assigned only after startActionMode returns, so a prepare call
                // before then leaves the menu as onCreateActionMode built it.
                if ( mActionMode == null )
                    return false;

                selectedCount = 0 ;
                for(int i=0; i < mItems.size(); i++)
                {
                    if(mItems.get(i).isCheckedConfrim == true)
                        selectedCount++ ;
                }


                // One selected row gets selectedlistmenu and several get selectedlistmenu2. With
                // zero selected, the menu is left unchanged.
                if(selectedCount == 1) {
                    MenuInflater menuInflater = mode.getMenuInflater();
                    menu.clear();

                    menuInflater.inflate(R.menu.selectedlistmenu, menu);
                }
                else if(selectedCount > 1) {
                    MenuInflater menuInflater = mode.getMenuInflater();
                    menu.clear();

                    menuInflater.inflate(R.menu.selectedlistmenu2, menu);
                }

                return true;
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {

                Log.d("My Tag", "onDestroyActionMode!! ");

                // Clearing the field first lets the next tick start a fresh mode. readDB then
                // replaces every row, so rows deleted in the mode disappear, and the checkboxes
                // redraw unticked.
                mActionMode = null;

                readDB();
                setAllChecked(false);

                notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // The count is not known yet, so the title starts as the bare SELECTED word; the
                // checkbox handlers prefix the count afterwards.
                mode.setTitle(  mContext.getResources().getString(R.string.SELECTED) );

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.selectedlistmenu, menu);


                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                // Delete waits for confirmation, while SMS and email act on every checked row.
                // Returning false for delete keeps the mode open until the dialog's YES button
                // finishes it.
                switch (item.getItemId()) {
                    case R.id.selmenu_delete:


                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage( mContext.getResources().getString(R.string.DELETEMESSAGE))
                                .setCancelable(false)
                                .setPositiveButton(  mContext.getResources().getString(R.string.YES),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    @SuppressWarnings("unused") final DialogInterface dialog,
                                                    @SuppressWarnings("unused") final int id) {

                                                // The delete must run before finish. finish triggers
                                                // onDestroyActionMode, whose readDB and
                                                // setAllChecked(false) would clear the flags that
                                                // selectedDBDelete reads.
                                                selectedDBDelete();

                                                mode.finish();

                                            }
                                        })
                                .setNegativeButton(  mContext.getResources().getString(R.string.NO),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog,
                                                                @SuppressWarnings("unused") final int id) {
                                                dialog.cancel();

                                            }
                                        });

                        final AlertDialog alert = builder.create();
                        alert.setTitle( mContext.getResources().getString(R.string.DELETEDialogTitle) );
                        alert.show();


                        return false;
                    case R.id.selmenu_sms:

                        // Opens one messaging screen per checked row, each carrying that row's
                        // reading. The loop index doubles as the cursor offset inside sendSMS.
                        for (int i = 0; i <  mItems.size(); i++) {
                            if (  mItems.get(i).isCheckedConfrim == true) {
                                sendSMS(i);
                            }
                        }

                        mode.finish();
                        break ;

                    case R.id.selmenu_email:


                        // Choice 1 is PDF, 2 is Excel and anything else is CSV. Each branch calls
                        // sendEmail before finishing the mode, because sendEmail reads the
                        // selection flags that finishing clears.
                        PHLib.onPopSelect("",PHCommon.getAttatchOptions(),mContext,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();

                                        if (which == 1) {
                                            sendEmail("PDF");
                                            mode.finish();
                                            return;
                                        }
                                        else if (which == 2) {
                                            sendEmail("EXCEL");
                                            mode.finish();
                                            return;
                                        }
                                        else {
                                            sendEmail("CSV");
                                            mode.finish();
                                        }
                                    }
                                }
                        );



                        break;

                }

                return false;
            }
        };

        return this.lastView;
    }

    /**
     * Opens GMATESMARTDB.db, whose single table glcTable holds one row per reading. datetime is
     * the sort key of every query here and the value the delete methods match on.
     */
    class SmartAdapterDBHelper extends SQLiteOpenHelper {
        public static final String DB_NAME = "GMATESMARTDB.db";
        public static final int DB_VERSION = 1;

        public SmartAdapterDBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            String sql = "CREATE TABLE glcTable ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "date TEXT, time TEXT,glc TEXT,"
                    + "commantimage TEXT,"
                    + "commant TEXT,datetime REAL,"
                    + "unit TEXT,"
                    + "advalue TEXT,"
                    + "tempvalue TEXT,"
                    + "fwver TEXT,"
                    + "serialnum TEXT);";

            db.execSQL(sql);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version increase drops glcTable and recreates it empty, discarding every stored
            // reading.
            String sql = "DROP TABLE IF EXISTS glcTable";
            db.execSQL(sql);
            onCreate(db);
        }
    }

    /**
     * Returns the datetime of the row at location in newest-first order, or 0 when location is
     * past the end. A fresh cursor sits before the first row, so move(1+location) lands exactly on
     * row location; location 0 moves one step, to the first row.
     */
    public long getDBdateTime(int location){

        long re;

        SmartAdapterDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        helper = new SmartAdapterDBHelper(mContext);
        db = helper.getReadableDatabase();

        cursor = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        if (cursor.move(1+location)) {
            re = cursor.getLong(5);
        }
        else {
            re=0;
        }

        cursor.close();
        helper.close();

        return re;
    }

    /**
     * Same lookup as getDBdateTime but returns a column as text, or an empty string past the end.
     * Indexes follow the SELECT list: 2 is glc, 3 the event code and 4 the comment. Each call
     * opens the database and reruns the full query.
     */
    public String getDBString(int location, int index){

        String re;

        SmartAdapterDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        helper = new SmartAdapterDBHelper(mContext);
        db = helper.getReadableDatabase();

        cursor = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        if (cursor.move(1+location)) {
            re = cursor.getString(index);
        }
        else {
            re="";
        }

        cursor.close();
        helper.close();

        return re;
    }

    /**
     * Counts all stored readings using the same query as readDB.
     */
    int readDBCount(){


        SmartAdapterDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int count;

        helper = new SmartAdapterDBHelper(mContext);
        db = helper.getReadableDatabase();

        cursor = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        count = cursor.getCount();

        cursor.close();
        helper.close();


        return count ;
    }

    /**
     * Builds a plain-text message with the user's name, the reading's date and time, its value in
     * the current unit, the event label and the comment. It then opens the messaging app addressed
     * to the saved phone number. location is both the list index and the cursor offset.
     */
    public void sendSMS(int location){

        SharedPreferences mPref   = mContext.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        String PhoneNumber = mPref.getString("PhoneNumber","");

        String UserName = mPref.getString("UserName","");

        String bodyStr = mContext.getString(R.string.NAMESTR)+" : "+UserName+"\n";

        long dateMiliSec = getDBdateTime(location);

        String distroDateStr = DateUtils.formatDateTime(mContext, dateMiliSec, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_ALL);

        bodyStr += mContext.getString(R.string.DATE)+" : "+distroDateStr+"\n";

        String unitInfo = PHCommon.getUniSetInfo();
        String glcValueStr;
        if (unitInfo.equals("mmol/L")) {
            glcValueStr = getDBString(location ,2);
            // The stored glc text must parse as an integer: "90" becomes 5.0 mmol/L after dividing
            // by 18.
            int glcValue = Integer.parseInt(glcValueStr);
            float f = (float) glcValue / 18.0f;

            glcValueStr = String.format("%.1f", f).toString();

        }
        else {
            glcValueStr = getDBString(location ,2);
        }

        bodyStr += mContext.getString(R.string.RESULT)+" : "+glcValueStr+" "+unitInfo+"\n";

        String eventStr = getDBString(location , 3);
        // Known event codes become localized labels, and an unknown code is sent as stored.
        if(eventStr.equals("PREMEAL"))
            eventStr = mContext.getString(R.string.PREMEAL);
        else if(eventStr.equals("POSTMEAL"))
            eventStr = mContext.getString(R.string.POSTMEAL);
        else if(eventStr.equals("EXERCISE"))
            eventStr = mContext.getString(R.string.EXERCISE);
        else if(eventStr.equals("STRESS"))
            eventStr = mContext.getString(R.string.STRESS);
        else if(eventStr.equals("MEDICINE"))
            eventStr = mContext.getString(R.string.MEDICINE);
        else if(eventStr.equals("CONTROL"))
            eventStr = mContext.getString(R.string.CONTROLTEST);

        bodyStr += mContext.getString(R.string.EVENT)+" : "+eventStr+"\n";

        String commantStr=  getDBString(location ,4);
        bodyStr += mContext.getString(R.string.COMMANT)+" : "+commantStr+"\n";


        Log.e("My Tag", "message : " + bodyStr);



        PHCommon.bBlockBackgroudMode = true;

        intentToSmsApp(PhoneNumber, bodyStr);
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity. The smsto:
     * URI carries the recipient and the sms_body extra pre-fills the text; an empty saved number
     * leaves the recipient blank.
     */
    private void intentToSmsApp(String PhoneNumber, String sms){

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("smsto:"+PhoneNumber));
        intent.putExtra("sms_body", sms);
        mContext.startActivity(intent);
    }

    /**
     * Exports every checked row as an email attachment. CSV is written here, EXCEL through
     * generateExcel, and PDF through PHPDF.generatePDF from the HTML body built alongside the
     * plain-text body. The file is then shared through FileProvider. The selection flags must
     * still be set when this runs.
     */
    public void sendEmail(String AttatchFormat){

        long dateMiliSec;
        PHCommon.bBlockBackgroudMode = true;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("plain/text");


        SharedPreferences mPref   = mContext.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        String UserName = mPref.getString("UserName", "");

        String language = Locale.getDefault().getLanguage();



        String htmlBodyData = "";

        String HtmlSubject =  mContext.getString(R.string.SMSTITLE) + " - " + UserName + "\n";
        htmlBodyData = "<div class='title'>" + mContext.getString(R.string.SMSTITLE) + " - " + TextUtils.htmlEncode(UserName) + "</div><br/><br/>";

        int i ;
        int count = 0 ;

        String distroDateStr = "";
        for(i =0;i<mItems.size();i++) {
            if(mItems.get(i).isCheckedConfrim == true) {

                if(count == 0)  {

                    dateMiliSec = getDBdateTime(i);
                    if (language.equals("es")) {

                        distroDateStr = DateFormat.format("dd_MM_yyyy", dateMiliSec).toString();
                        distroDateStr = distroDateStr.toUpperCase();
                    } else {
                        distroDateStr = DateFormat.format("yyyy_MM_dd", dateMiliSec).toString();
                        distroDateStr = distroDateStr.toUpperCase();

                    }
                }
                dateMiliSec = getDBdateTime(i);
                if (language.equals("es")) {

                    distroDateStr = DateFormat.format("dd_MM_yyyy", dateMiliSec).toString();
                }
                else {
                    distroDateStr = DateFormat.format("yyyy_MM_dd", dateMiliSec).toString();
                }
                count++;
            }
        }

        String filename;

        // The file name combines the localized title and the user name, so each export of one
        // format reuses the same path.
        if(AttatchFormat.equals("PDF")) {
            filename = mContext.getString(R.string.SMSTITLE)+" - "+UserName+".pdf";
        }
        else if(AttatchFormat.equals("EXCEL")) {
            filename = mContext.getString(R.string.SMSTITLE)+" - "+UserName+".xls";
        }
        else {
            filename =mContext.getString(R.string.SMSTITLE)+" - "+UserName+".csv";
        }


        // Four metadata lines in label,value form come before the table, and the last one is
        // followed by a blank line.
        String cvsNameGroup = mContext.getString(R.string.TITLE) + "," + mContext.getString(R.string.SMSTITLE)+" - "+UserName+"\n";
        String cvsNameGroup1 = mContext.getString(R.string.NAMESTR) + "," + UserName+"\n";
        String cvsNameGroup2 = mContext.getString(R.string.MODEL) + "," + android.os.Build.MODEL +"\n";
        String cvsNameGroup3 = mContext.getString(R.string.DEVICENAME) + "," + android.os.Build.DEVICE +"\n\n";

        String cvsTitle1Data = mContext.getString(R.string.DATE);
        String cvsTitle2Data = mContext.getString(R.string.TIME);
        String cvsTitle3Data = mContext.getString(R.string.RESULT)+"("+PHCommon.getUniSetInfo()+")";
        String cvsTitle4Data = mContext.getString(R.string.EVENT);
        String cvsTitle5Data = mContext.getString(R.string.COMMANT);

        FileOutputStream fos = null;

        // Files go under the app-specific external directory, which FileProvider must expose under
        // the authority built below.
        File dir = new File(mContext.getExternalFilesDir(null), "GmateSMART");
        // mkdirs also creates any missing parent directories.
        if(!dir.isDirectory()) {

            dir.mkdirs();

        }
        File file = new File(dir, filename);

        int cvsIndex =1;


        // Only CSV is written here; for PDF and Excel the same file object is filled further down.
        if(AttatchFormat.equals("CSV")) {
            try {
                file.createNewFile();


                fos = new FileOutputStream(file);

                OutputStreamWriter osw = new OutputStreamWriter(fos);


                osw.append(cvsNameGroup + cvsNameGroup1 + cvsNameGroup2 + cvsNameGroup3);
                // The header row starts with an empty cell, so the titles sit above the date,
                // time, result, event and comment columns and the first column is left for the
                // running index.
                osw.append( ","+cvsTitle1Data+","+cvsTitle2Data+","+cvsTitle3Data+","+cvsTitle4Data+","+cvsTitle5Data+"\n");



                for(i =0;i<mItems.size();i++)    {
                    if(mItems.get(i).isCheckedConfrim == true)
                    {

                        // cvsIndex numbers exported rows from 1 whatever their list position, so
                        // checking rows 2 and 5 yields indexes 1 and 2.
                        dateMiliSec = getDBdateTime(i);
                        String dateWeek = DateUtils.formatDateTime(mContext, dateMiliSec, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        String distroTimeStr = DateFormat.format("hh:mm:ss a", dateMiliSec).toString();
                        distroTimeStr = distroTimeStr.toUpperCase();


                        String glcValueStr  ;
                        if (PHCommon.getUniSetInfo().equals("mmol/L")) {
                            float f = (float) (Integer.parseInt(getDBString(i,2))) / 18.0f;

                            glcValueStr = String.format("%.1f", f).toString();

                        }
                        else {

                            glcValueStr = getDBString(i, 2);

                        }


                        String eventStr = PHCommon.getEventString(getDBString(i,3));
                        // Fields are wrapped in double quotes so commas in dates and comments stay
                        // inside one column; quotes within a comment are doubled per CSV rules.
                        osw.append("\"" + cvsIndex + "\",\"" + dateWeek + "\",\"" + distroTimeStr + "\",\"" + glcValueStr + "\",\"" + eventStr  + "\",\"" + getDBString(i,4).replace("\"", "\"\"")  +"\"\n");

                        cvsIndex++;



                    }
                }

                // Closing the writer flushes its buffered text into the file, which has to happen
                // before the file is attached.
                osw.close();
                fos.close();



            } catch (IOException e) {
                e.printStackTrace();
            }


        }



        // The plain-text body goes into EXTRA_TEXT. The HTML version, with the name and comments
        // escaped, feeds only the PDF.
        String messageBodyData = mContext.getString(R.string.NAMESTR)+" : "+UserName+"\n\n";
        htmlBodyData += "<div class='name'>"+mContext.getString(R.string.NAMESTR)+" : "+TextUtils.htmlEncode(UserName)+"</div>";
        htmlBodyData += "<div class='name'>"+mContext.getString(R.string.MODEL)+" : "+android.os.Build.MODEL+"</div>";
        htmlBodyData += "<div class='name'>"+mContext.getString(R.string.DEVICENAME)+" : "+android.os.Build.DEVICE+"</div><br/>";



        // Adds one block per checked row to both bodies: date and time, value in the current unit,
        // event label and comment.
        for(i =0;i<mItems.size();i++)    {
            if(mItems.get(i).isCheckedConfrim == true)

            {

                dateMiliSec = getDBdateTime(i);
                String distroDateStrEmail = DateUtils.formatDateTime(mContext, dateMiliSec, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                messageBodyData+= mContext.getString(R.string.DATE) + " : " + distroDateStrEmail +"\n";
                htmlBodyData += "<div class='date'>"+mContext.getString(R.string.DATE) + " : " + distroDateStrEmail +"</div>";


                String glcValueStr ;

                if (PHCommon.getUniSetInfo().equals("mmol/L")) {
                    int glcValue = Integer.parseInt(getDBString(i,2));
                    float f = (float) glcValue / 18.0f;

                    glcValueStr = String.format("%.1f", f).toString();

                } else {
                    glcValueStr = getDBString(i, 2);
                }

                messageBodyData += mContext.getString(R.string.RESULT) + " : " + glcValueStr + " " + PHCommon.getUniSetInfo() + "\n";
                htmlBodyData += "<div class='glucose'>"+mContext.getString(R.string.RESULT) + " : " + glcValueStr + " " + PHCommon.getUniSetInfo() + "</div>";

                String eventStr = PHCommon.getEventString(getDBString(i, 3));

                messageBodyData += mContext.getString(R.string.EVENT) + " : " + eventStr + "\n";
                htmlBodyData += "<div class='event'>"+mContext.getString(R.string.EVENT) + " : " + eventStr + "</div>";

                messageBodyData+= mContext.getString(R.string.COMMANT)+" : "+ getDBString(i,4)+"\n\n";
                htmlBodyData += "<div class='comment'><p>"+mContext.getString(R.string.COMMANT)+" : "+ TextUtils.htmlEncode(getDBString(i,4))+"</p></div><br/>";
            }
        }

        // A missing saved address yields a single empty recipient string.
        emailIntent.putExtra(Intent.EXTRA_EMAIL,  new String[]{mPref.getString("emailAddress", "")});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, HtmlSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageBodyData);


        // The attachment is generated only after both bodies are complete, because the PDF is
        // rendered from htmlBodyData.
        if(AttatchFormat.equals("PDF") ){
            PHPDF.generatePDF(file, htmlBodyData ,mContext);
        }
        else if(AttatchFormat.equals("EXCEL") ) {
            generateExcel(file);
        }

        // The authority must match a provider the app declares for this package; getUriForFile
        // throws IllegalArgumentException for a file outside the paths that provider exposes.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext,mContext.getPackageName() + ".provider", file));


        mContext.startActivity(emailIntent);

    }

    /**
     * Writes a single-sheet .xls whose sheet is named Result. Rows 0 to 3 hold title, name, model
     * and device, row 4 is blank, row 5 holds the column titles, and checked readings start at row
     * 6. Every cell is stored as text.
     */
    private void generateExcel(File file){

        SharedPreferences mPref   = mContext.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        String UserName = mPref.getString("UserName","");

        FileOutputStream fos = null;

        try {
            // createNewFile does nothing when the file exists, and the FileOutputStream then
            // truncates it.
            file.createNewFile();
            fos = new FileOutputStream(file);

            Workbook wb = new HSSFWorkbook();
            Cell c = null;

            Sheet sheet1 = null;
            sheet1 = wb.createSheet("Result");

            // Generate column headings
            Row row = sheet1.createRow(0);

            c = row.createCell(0);
            c.setCellValue(mContext.getString(R.string.TITLE));

            c = row.createCell(1);
            c.setCellValue(mContext.getString(R.string.SMSTITLE));

            c = row.createCell(2);
            c.setCellValue(UserName);

            row = sheet1.createRow(1);

            c = row.createCell(0);
            c.setCellValue(mContext.getString(R.string.NAMESTR));

            c = row.createCell(1);
            c.setCellValue(UserName);


            row = sheet1.createRow(2);

            c = row.createCell(0);
            c.setCellValue(mContext.getString(R.string.MODEL));

            c = row.createCell(1);
            c.setCellValue(android.os.Build.MODEL);


            row = sheet1.createRow(3);

            c = row.createCell(0);
            c.setCellValue(mContext.getString(R.string.DEVICENAME));

            c = row.createCell(1);
            c.setCellValue(android.os.Build.DEVICE);


            row = sheet1.createRow(4);

            row = sheet1.createRow(5);

            c = row.createCell(0);
            c.setCellValue("");

            c = row.createCell(1);
            c.setCellValue(mContext.getString(R.string.DATE));

            c = row.createCell(2);
            c.setCellValue(mContext.getString(R.string.TIME));

            c = row.createCell(3);
            c.setCellValue(mContext.getString(R.string.RESULT) + "(" + PHCommon.getUniSetInfo() + ")");

            c = row.createCell(4);
            c.setCellValue(mContext.getString(R.string.EVENT));

            c = row.createCell(5);
            c.setCellValue(mContext.getString(R.string.COMMANT));


            int i,excelcount=0;

            long dateMiliSec ;

            for(i = 0 ; i < mItems.size() ; i++ )    {
                if(mItems.get(i).isCheckedConfrim == true)
                {
                    excelcount++;

                    dateMiliSec = getDBdateTime(i);
                    String distroDateStr  = DateUtils.formatDateTime(mContext, dateMiliSec, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    String distroTimeStr = DateFormat.format("hh:mm:ss a", dateMiliSec).toString();
                    distroTimeStr=distroTimeStr.toUpperCase();


                    String glcValueStr;
                    if (PHCommon.getUniSetInfo().equals("mmol/L")) {
                        float f = (float) (Integer.parseInt(getDBString(i,2))) / 18.0f;

                        glcValueStr = String.format("%.1f", f).toString();

                    }
                    else {

                        glcValueStr = getDBString(i,2);

                    }

                    // Column 3 holds the event code, which getEventString turns into a label
                    // below.
                    String unitStr = getDBString(i,3);
                    String commantStr = getDBString(i,4);

                    String eventStr = PHCommon.getEventString(unitStr);

                    // excelcount is 1 for the first exported reading, so that reading lands on row
                    // 6 with "1" in its index cell.
                    row = sheet1.createRow(5+excelcount);

                    c = row.createCell(0);
                    c.setCellValue(String.format("%d",excelcount));

                    c = row.createCell(1);
                    c.setCellValue(distroDateStr);

                    c = row.createCell(2);
                    c.setCellValue(distroTimeStr);

                    c = row.createCell(3);
                    c.setCellValue(glcValueStr);

                    c = row.createCell(4);
                    c.setCellValue(eventStr);

                    c = row.createCell(5);
                    c.setCellValue(commantStr);


                }
            }

            // The workbook is written to the open stream, then the stream is closed, then the
            // workbook.
            wb.write(fos);
            fos.close();
            wb.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Walks the newest-first cursor in step with mItems, one row per list index, and deletes every
     * row whose list entry is checked, matching by datetime. This hits the intended rows only when
     * mItems was loaded by readDB from the same query. Any stored row with the same datetime value
     * is deleted too.
     */
    public void selectedDBDelete(){



        SmartAdapterDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;


        helper = new SmartAdapterDBHelper(mContext);
        db = helper.getWritableDatabase();

        cursor = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        cursor.moveToFirst();


        for(int i =0 ; i< mItems.size() ; i++){

            if(mItems.get(i).isCheckedConfrim == true) {

                // Column 5 is datetime, and its exact long value forms the delete condition.
                String dateTime=Long.toString(cursor.getLong(5));

                db.delete("glcTable", "dateTime="+dateTime, null);
                Log.d("My Tag", "dateTime: "+dateTime);
            }
            // Advances on every index, checked or not, to keep the cursor and the list aligned.
            cursor.moveToNext();
        }

        cursor.close();
        helper.close();

    }

    /**
     * Deletes the reading at location in newest-first order, matched by its datetime. A location
     * past the end deletes nothing.
     */
    public void deleteDB(int location){



        SmartAdapterDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        helper = new SmartAdapterDBHelper(mContext);
        db = helper.getWritableDatabase();

        cursor = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);


        if (cursor.move(1+location)) {
            String dateTime=Long.toString(cursor.getLong(5));
            db.delete("glcTable", "dateTime="+dateTime, null);
        }


        cursor.close();
        helper.close();
    }


    /**
     * Reloads every reading newest first into DBdataClassFixed records and builds the section
     * arrays in the same pass; a section opens whenever the month-and-year label changes. Rows
     * from March, March and February give titles [March, February], start positions [0, 2] and row
     * sections [0, 0, 1]. updateResults then receives everything and refreshes the list.
     */
    public int readDB(){

        SharedPreferences mPref   = mContext.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        String userUnit = PHCommon.getUniSetInfo();


        SmartAdapterDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        helper = new SmartAdapterDBHelper(mContext);
        db = helper.getReadableDatabase();

        cursor = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        int totalColumn = cursor.getColumnCount();

        int recordCount = cursor.getCount();

        ArrayList<DBdataClassFixed> arrDP = new ArrayList<DBdataClassFixed>();


        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        List sectionTitles = new ArrayList();
        List rowPositions = new ArrayList();

        // Sized to the row count up front, because every row gets exactly one section index.
        int sectionForRow[] = new int[recordCount];
        String lastSection = "";

        int rowIndex = 0;

        while (cursor.moveToNext() ){

            DBdataClassFixed itemDP ;




            String ds = cursor.getString(0);

            String ts = cursor.getString(1);
            String gs = cursor.getString(2);


            String ks = cursor.getString(3);

            String cs = cursor.getString(4);

            long dateTime = cursor.getLong(5);
            String dbUnit = cursor.getString(6);

            String dbadc = cursor.getString(7);
            String dbtrm  = cursor.getString(8);
            String dbfw  = cursor.getString(9);
            String dbsn = cursor.getString(10);

            // The glc column is text and must parse as an integer. The record keeps this mg/dL
            // value, and getView does its own unit conversion.
            int glc = Integer.parseInt(gs) ;

            if (userUnit.equals("mmol/L")) {
                float f = (float) glc / 18.0f;

                gs  = String.format("%.1f", f) ;

            }
            else {

                gs = String.format( "%d",glc);

            }



            itemDP = new DBdataClassFixed (ds,ts,glc,ks,cs,dateTime,dbUnit) ;
            arrDP.add(itemDP);


            // Uses the same flags as textViewHeaderflags, so section titles equal the header
            // labels getView shows.
            String thisSection = DateUtils.formatDateTime(mContext, dateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);

            // A new section starts whenever the header text changes
            if(lastSection.equals("")){
                sectionTitles.add(thisSection);
                rowPositions.add(rowIndex);
            }else if (!lastSection.equals(thisSection)) {
                sectionTitles.add(thisSection);
                rowPositions.add(rowIndex);
            }else{

                // Rows that continue the current section record its index; rows that open a
                // section fall through and record the new section's index below.
                sectionForRow[rowIndex] = sectionTitles.size() - 1;
                rowIndex++;
                continue ;
            }

            sectionForRow[rowIndex] = sectionTitles.size() - 1;
            rowIndex++;
            lastSection = thisSection;
        }

        cursor.close();

        helper.close();



        // Convert the collected sections to arrays
        String[] sections = new String[sectionTitles.size()];
        Integer[] positionForSection = new Integer[rowPositions.size()];


        // toArray fills the presized arrays and returns them, so the casts match the arrays' own
        // types.
        updateResults(arrDP, (String[]) sectionTitles.toArray(sections), (Integer[]) rowPositions.toArray(positionForSection), sectionForRow);


        // rowIndex counts every row read, so it equals the number of items passed to
        // updateResults.
        return rowIndex  ;
    }

    @Override
    public Object[] getSections() {

        // Returns the titles from the last updateResults or addSectionItem call, or null before
        // either has run.
        Log.d("My Tag", "getSections : "+mSections);
        return mSections;
    }

    /**
     * This and getSectionForPosition index the arrays directly, so a section or position outside
     * them throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getPositionForSection(int section) {

        Log.d("My Tag", "getPositionForSection : "+mPositionForSection[section]);

        return mPositionForSection[section];
    }

    @Override
    public int getSectionForPosition(int position) {

        Log.d("My Tag", "getSectionForPosition : "+mSectionForPosition[position]);

        return mSectionForPosition[position];
    }

    @Override
    public int getPinnedHeaderState(int position) {

        // Returning PINNED_HEADER_PUSHED_UP when the next row starts a new section lets the pinned
        // header be pushed up by the incoming one; 0 keeps it fixed.
        if (isSectionHeaderView(position+1)) {

            return PINNED_HEADER_PUSHED_UP;
        }
        return 0;
    }

    @Override
    public View getPinnedHeaderView(int position) {

        // Loads the Black face from assets on every call, unlike getView, which uses the copy
        // cached in the constructor.
        Typeface ro_BlackFont = Typeface.createFromAsset(mContext.getAssets(),"fonts/Roboto-Black.ttf");

        if (headerView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            headerView = (TextView) inflater.inflate(R.layout.listview_item, null).findViewById(R.id.textView_header);
        }


        // An out-of-range position leaves the previous header text in place.
        if ( position >= 0 && position < mItems.size()){

            DBdataClassFixed ldp = null ;
            ldp = mItems.get(position).mData ;

            String HaderDate = DateUtils.formatDateTime(mContext,ldp.getdatetime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);

            headerView.setText(HaderDate);

            headerView.setTypeface(ro_BlackFont);


        }

        return headerView;
    }


    /**
     * Linear scan of the section start positions, comparing each Integer with position after
     * unboxing. It needs mPositionForSection set, or the loop throws NullPointerException. When
     * getPinnedHeaderState asks about the position past the last row, the scan simply finds no
     * match.
     */
    private boolean isSectionHeaderView(int position) {

        for ( Integer i : mPositionForSection){
            if ( i == position)
                return true;
        }
        return false;
    }

}
