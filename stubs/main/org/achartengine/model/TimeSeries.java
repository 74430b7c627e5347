/*
 * A plain stand-in for AChartEngine's TimeSeries, not the real library, which is not served here:
 * it keeps the points given, x as milliseconds since the epoch.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
	private final String title;
	private final List<Double> xValues = new ArrayList<Double>();
	private final List<Double> yValues = new ArrayList<Double>();

	public TimeSeries(String title) {
		this.title = title;
	}

	public void add(Date x, double y) {
		xValues.add((double) x.getTime());
		yValues.add(y);
	}

	public int getItemCount() {
		return xValues.size();
	}

	public double getX(int index) {
		return xValues.get(index);
	}

	public double getY(int index) {
		return yValues.get(index);
	}
}
