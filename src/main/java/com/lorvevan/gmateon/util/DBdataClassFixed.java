/*
 * Holds one reading's values, set once by the constructor with no setters. Callers read the
 * timestamp, glucose value and both comment fields through the lowercase getters.
 */
package com.lorvevan.gmateon.util;

/**
 * One stored reading of glcTable, as the main list shows it.
 */
public class DBdataClassFixed {
	private String date;
	private String time;
	private int glc;
	private String commantimage;
	private String commant;
	private long datetime;
	private String unit;

	public DBdataClassFixed(String date, String time, int glc, String commantimage, String commant,
			long datetime, String unit) {
		this.date = date;
		this.time = time;
		this.glc = glc;
		this.commantimage = commantimage;
		this.commant = commant;
		this.datetime = datetime;
		this.unit = unit;
	}

	public long getdatetime() { return datetime; }

	public int getglc() { return glc; }

	public String getcommantimage() { return commantimage; }

	public String getcommant() { return commant; }
}
