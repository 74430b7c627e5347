/*
 * A plain stand-in for AChartEngine's PointStyle, not the real library, which is not served here.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
