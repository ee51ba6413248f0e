/*
 * Builds two AChartEngine renderer setups for a single line series drawn as a bare curve: no axes,
 * labels, grid, legend, zoom or panning, with the Y axis starting at zero. design gives a green
 * line with hollow diamond points on a transparent margin. drawerDesign reuses the same line
 * style, colours the margins with the accent colour and fills the area outside the line with that
 * colour as well. Each call creates new renderer objects, so callers do not share state.
 */
package com.renneza.mglibrary;

import android.content.Context;
import android.graphics.Color;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Graph {
    public static XYMultipleSeriesRenderer design(Context context) {
        XYMultipleSeriesRenderer r = new XYMultipleSeriesRenderer();

        SimpleSeriesRenderer renderer = thisRenderer(context);
        r.addSeriesRenderer(renderer);

        r.setApplyBackgroundColor(false);
        r.setAxesColor(context.getResources().getColor(android.R.color.white));
        // Alpha 0 makes the margin fully transparent, so the RGB parts have no visible effect.
        r.setMarginsColor(Color.argb(0, 1, 1, 1));
        r.setShowGrid(false);
        r.setShowLegend(false);
        r.setZoomEnabled(false, false);
        r.setPanEnabled(false, false);
        r.setShowAxes(false);

        r.setMargins(new int[]{-1, -1, -1, -1});

        // Zero label counts hide the tick labels on both axes.
        r.setYLabels(0);
        r.setXLabels(0);
        r.setYAxisMin(0.0);

        // Widens the area around a point in which a touch counts as selecting it; only design sets
        // this, drawerDesign does not.
        r.setSelectableBuffer(30);

        return r;
    }

    public static XYMultipleSeriesRenderer drawerDesign(Context context) {
        XYMultipleSeriesRenderer r = new XYMultipleSeriesRenderer();

        SimpleSeriesRenderer renderer = drawerRenderer(context);
        r.addSeriesRenderer(renderer);

        r.setApplyBackgroundColor(false);
        r.setAxesColor(context.getResources().getColor(android.R.color.white));
        r.setMarginsColor(context.getResources().getColor(R.color.colorAccentopaque));
        r.setShowGrid(false);
        r.setShowLegend(false);
        r.setZoomEnabled(false, false);
        r.setPanEnabled(false, false);
        r.setShowAxes(false);

        r.setMargins(new int[]{-1, -1, -1, -1});

        r.setYLabels(0);
        r.setXLabels(0);
        r.setYAxisMin(0.0);

        return r;
    }

    private static XYSeriesRenderer thisRenderer(Context context) {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(context.getResources().getColor(R.color.green));
        renderer.setPointStyle(PointStyle.DIAMOND);
        renderer.setFillPoints(false);
        renderer.setLineWidth(5f);
        renderer.setPointStrokeWidth(1f);
        return renderer;
    }

    private static XYSeriesRenderer drawerRenderer(Context context) {
        // Starts from the same green line, 5 wide, so both charts share one style. The added
        // outside fill is the only difference at series level.
        XYSeriesRenderer renderer = thisRenderer(context);
        renderer.setPointStrokeWidth(1f);
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fill.setColor(context.getResources().getColor(R.color.colorAccentopaque));
        renderer.addFillOutsideLine(fill);
        return renderer;
    }
}
