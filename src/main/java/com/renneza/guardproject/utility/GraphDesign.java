/*
 * Supplies AChartEngine renderer settings for two line charts, one for the console and one for the
 * sidebar. Each public method starts from a shared multiple-series renderer with the grid, legend,
 * axes, zoom and pan turned off. It then applies colours from theme attributes and adds one series
 * renderer. That series renderer is built from a shared accent-coloured line style.
 */
package com.renneza.guardproject.utility;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.renneza.guardproject.R;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphDesign {
    private static XYMultipleSeriesRenderer getBasicMultipleRenderer(Context context) {
        XYMultipleSeriesRenderer mMultipleRenderer = new XYMultipleSeriesRenderer();
        mMultipleRenderer.setApplyBackgroundColor(false);
        mMultipleRenderer.setShowGrid(false);
        mMultipleRenderer.setShowLegend(false);
        mMultipleRenderer.setZoomEnabled(false, false);
        mMultipleRenderer.setPanEnabled(false, false);
        mMultipleRenderer.setShowAxes(false);

        // Every chart from this class uses margins of -1 on all four sides.
        mMultipleRenderer.setMargins(new int[]{-1, -1, -1, -1});

        // Zero label counts hide tick labels on both axes. The fixed Y minimum of 0 starts the
        // vertical range at zero rather than at the lowest data value.
        mMultipleRenderer.setYLabels(0);
        mMultipleRenderer.setXLabels(0);
        mMultipleRenderer.setYAxisMin(0);

        return mMultipleRenderer;
    }

    private static XYSeriesRenderer getBasicXYRenderer(Context context) {
        XYSeriesRenderer mXYRenderer = new XYSeriesRenderer();
        // The accent colour is shared by both charts' lines.
        mXYRenderer.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        mXYRenderer.setPointStyle(PointStyle.CIRCLE);
        mXYRenderer.setFillPoints(false);
        // A line width of 5 and a point stroke of 1 form the base; the console renderer raises the
        // point stroke to 10.
        mXYRenderer.setLineWidth(5);
        mXYRenderer.setPointStrokeWidth(1);
        return mXYRenderer;
    }

    public static XYMultipleSeriesRenderer Console(Context context) {
        XYMultipleSeriesRenderer mMultipleRenderer = getBasicMultipleRenderer(context);
        // The margins use the same backgroundGraph attribute as the console fill, so the filled
        // area and the margins share one colour.
        mMultipleRenderer.setMarginsColor(Utility.getColorAttribute(context, R.attr.backgroundGraph));
        mMultipleRenderer.setAxesColor(Utility.getColorAttribute(context, R.attr.backgroundCardView));
        mMultipleRenderer.addSeriesRenderer(getConsoleXYRenderer(context));
        // Widens the touch radius around points to 30, so taps near a point can still select it.
        mMultipleRenderer.setSelectableBuffer(30);
        return mMultipleRenderer;
    }

    private static XYSeriesRenderer getConsoleXYRenderer(Context context) {
        XYSeriesRenderer mXYRenderer = getBasicXYRenderer(context);
        mXYRenderer.setPointStrokeWidth(10);
        // The area bounded by the line is filled with the graph background colour.
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fill.setColor(Utility.getColorAttribute(context, R.attr.backgroundGraph));
        mXYRenderer.addFillOutsideLine(fill);
        return mXYRenderer;
    }

    public static XYMultipleSeriesRenderer Sidebar(Context context) {
        XYMultipleSeriesRenderer mMultipleRenderer = getBasicMultipleRenderer(context);
        mMultipleRenderer.setMarginsColor(Utility.getColorAttribute(context, R.attr.backgroundActivity));
        mMultipleRenderer.setAxesColor(Utility.getColorAttribute(context, R.attr.backgroundActivity));
        mMultipleRenderer.addSeriesRenderer(getSidebarXYRenderer(context));
        return mMultipleRenderer;
    }

    private static XYSeriesRenderer getSidebarXYRenderer(Context context) {
        XYSeriesRenderer mXYRenderer = getBasicXYRenderer(context);
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        // The sidebar fill is transparent, so only the line shows over the activity background,
        // which also colours its margins.
        fill.setColor(ContextCompat.getColor(context, android.R.color.transparent));
        mXYRenderer.addFillOutsideLine(fill);
        return mXYRenderer;
    }
}
