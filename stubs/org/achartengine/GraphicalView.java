/*
 * A stand-in for achartengine's GraphicalView (the chart library is not served): a view that
 * draws each series of the dataset as a line, with the settings of the series renderer of the
 * same index: colour, line width, the areas filled between line and bottom, and circles on the
 * points. The x range is that of the data; the y range is the renderer's, where set, else the
 * data's. Margins are painted in the margins colour, the left and bottom axes in the axes colour.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int[] margins = renderer.getMargins();
        float left = margins[1], top = margins[0];
        float right = getWidth() - margins[3], bottom = getHeight() - margins[2];

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        if (top > 0) canvas.drawRect(0, 0, getWidth(), top, paint);
        if (left > 0) canvas.drawRect(0, top, left, bottom, paint);
        if (right < getWidth()) canvas.drawRect(right, top, getWidth(), bottom, paint);
        if (bottom < getHeight()) canvas.drawRect(0, bottom, getWidth(), getHeight(), paint);

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            if (series.getItemCount() == 0) continue;
            minX = Math.min(minX, series.getMinX());
            maxX = Math.max(maxX, series.getMaxX());
            minY = Math.min(minY, series.getMinY());
            maxY = Math.max(maxY, series.getMaxY());
        }
        if (!Double.isNaN(renderer.getYAxisMin())) minY = renderer.getYAxisMin();
        if (!Double.isNaN(renderer.getYAxisMax())) maxY = renderer.getYAxisMax();
        // A range of one value (e.g. all points 0) is drawn along the bottom.
        double spanX = maxX > minX ? maxX - minX : 1;
        double spanY = maxY > minY ? maxY - minY : 1;

        if (renderer.isShowAxes()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }

        for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            int count = series.getItemCount();
            if (count == 0) continue;

            float[] px = new float[count], py = new float[count];
            Path line = new Path();
            for (int j = 0; j < count; j++) {
                px[j] = (float) (left + (series.getX(j) - minX) / spanX * (right - left));
                py[j] = (float) (bottom - (series.getY(j) - minY) / spanY * (bottom - top));
                if (j == 0) line.moveTo(px[j], py[j]);
                else line.lineTo(px[j], py[j]);
            }

            for (XYSeriesRenderer.FillOutsideLine fill : seriesRenderer.getFillOutsideLines()) {
                if (fill.getType() == XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL) {
                    Path area = new Path(line);
                    area.lineTo(px[count - 1], bottom);
                    area.lineTo(px[0], bottom);
                    area.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(fill.getColor());
                    canvas.drawPath(area, paint);
                }
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            canvas.drawPath(line, paint);

            // A circle as wide as the line is drawn around each point.
            if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
                paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
                paint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
                for (int j = 0; j < count; j++)
                    canvas.drawCircle(px[j], py[j], seriesRenderer.getLineWidth(), paint);
            }
        }
    }
}
