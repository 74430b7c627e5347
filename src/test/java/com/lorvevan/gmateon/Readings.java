package com.lorvevan.gmateon;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/** Stores and reads rows of glcTable in the app's own database. */
public class Readings {
	static final long DAY = 24L * 60 * 60 * 1000;

	static SharedPreferences pref() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
	}

	/** Opened through the result screen's helper, which creates glcTable the first time as the app does. */
	static SQLiteDatabase db() {
		return new ResultActivity().new SmartDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static void insert(long datetime, int glc, String event, String comment, String unit) {
		ContentValues v = new ContentValues();
		v.put("date", "d" + datetime);
		v.put("time", "t" + datetime);
		v.put("glc", String.valueOf(glc));
		v.put("commantimage", event);
		v.put("commant", comment);
		v.put("datetime", datetime);
		v.put("unit", unit);
		v.put("advalue", "ad" + glc);
		v.put("tempvalue", "25");
		v.put("fwver", "fw1.0");
		v.put("serialnum", "SN" + glc);
		SQLiteDatabase db = db();
		db.insert("glcTable", null, v);
		db.close();
	}

	/** The row with that datetime as column=value pairs, or "" when there is none. */
	static String row(long datetime) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT glc, commantimage, commant, advalue, tempvalue, fwver, serialnum"
				+ " FROM glcTable WHERE datetime = ?", new String[] { String.valueOf(datetime) });
		StringBuilder sb = new StringBuilder();
		if (c.moveToFirst())
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
		c.close();
		db.close();
		return sb.toString().trim();
	}

	static int count() {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT count(*) FROM glcTable", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}
}
