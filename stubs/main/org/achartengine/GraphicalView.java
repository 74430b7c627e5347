/*
 * A plain stand-in for AChartEngine's GraphicalView, not the real library, which is not served
 * here. It draws a time chart: the title, the axes over the renderer's X and Y ranges with their
 * labels, and each series' points within those ranges, joined by lines.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final SimpleDateFormat dateFormat;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Reached only through this stub's ChartFactory and takes the dataset and renderer directly,
	 * unlike AChartEngine, whose public GraphicalView constructor takes a chart object.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			String format) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.dateFormat = new SimpleDateFormat(format, Locale.getDefault());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		int[] margins = renderer.getMargins();
		float labelsSize = renderer.getLabelsTextSize();
		float left = margins[1];
		float top = margins[0];
		float right = getWidth() - margins[3];
		float bottom = getHeight() - margins[2] - 2 * labelsSize;
		double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
		double yMin = renderer.getYAxisMin(), yMax = renderer.getYAxisMax();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(renderer.getChartTitleTextSize());
		canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, (top + renderer.getChartTitleTextSize()) / 2, paint);

		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		paint.setColor(Color.LTGRAY);
		paint.setTextSize(labelsSize);
		paint.setTextAlign(renderer.getXLabelsAlign());
		int xLabels = renderer.getXLabels();
		float lastEnd = -Float.MAX_VALUE;
		for (int i = 0; i <= xLabels; i++) {
			// A label that would overlap the one before it is left out.
			String text = dateFormat.format(new Date((long) (xMin + i * (xMax - xMin) / xLabels)));
			float px = left + i * (right - left) / xLabels;
			float halfWidth = paint.measureText(text) / 2;
			if (px - halfWidth > lastEnd) {
				canvas.drawText(text, px, bottom + 1.5f * labelsSize, paint);
				lastEnd = px + halfWidth + labelsSize / 2;
			}
		}
		paint.setTextAlign(renderer.getYLabelsAlign());
		int yLabels = renderer.getYLabels();
		for (int i = 0; i <= yLabels; i++) {
			canvas.drawText(label(yMin + i * (yMax - yMin) / yLabels), left - renderer.getYLabelsPadding(),
					bottom - i * (bottom - top) / yLabels - renderer.getYLabelsVerticalPadding(), paint);
		}

		float radius = 3 * getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
		for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
			TimeSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(seriesRenderer.getLineWidth());
			paint.setTextSize(seriesRenderer.getChartValuesTextSize());
			float lastX = 0, lastY = 0;
			boolean hasLast = false;
			for (int k = 0; k < series.getItemCount(); k++) {
				double x = series.getX(k), y = series.getY(k);
				if (x < xMin || x > xMax || y < yMin || y > yMax) {
					continue;
				}
				float px = (float) (left + (x - xMin) / (xMax - xMin) * (right - left));
				float py = (float) (bottom - (y - yMin) / (yMax - yMin) * (bottom - top));
				if (hasLast) {
					canvas.drawLine(lastX, lastY, px, py, paint);
				}
				paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				// Every point is drawn as a circle of 3 dp, whatever point style its series
				// renderer holds, unlike AChartEngine, which draws the style set.
				canvas.drawCircle(px, py, radius, paint);
				paint.setStyle(Paint.Style.FILL);
				if (seriesRenderer.isDisplayChartValues()) {
					canvas.drawText(label(y), px, py - 2 * radius, paint);
				}
				lastX = px;
				lastY = py;
				hasLast = true;
			}
		}
	}

	/** Whole values without decimals, others with one. */
	private static String label(double value) {
		return (value == Math.rint(value)) ? String.valueOf((long) value) : String.format("%.1f", value);
	}
}
