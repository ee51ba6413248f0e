/*
 * Builds AChartEngine renderers for two line charts: a protection-console chart and a drawer
 * chart. Both hide axes, grid, legend and tick labels, and turn off zoom and pan. Each public
 * builder adds one series renderer that starts from the same base style and changes only its fill
 * color. The protection renderer also widens its point stroke. Each fill color equals its chart's
 * margin color, so the filled area blends into the margins.
 */
package com.renneza.cameraguardproject;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Graph
{
    /**
     * Gives the protection-console chart, which differs from drawerDesign in its margin color, the
     * wider point stroke of its series and a selection buffer.
     */
    public static XYMultipleSeriesRenderer design(Context context)
    {
        XYMultipleSeriesRenderer graphRenderer = new XYMultipleSeriesRenderer();

        // Design
        graphRenderer.addSeriesRenderer(protectionRenderer(context));
        graphRenderer.setApplyBackgroundColor(false);
        graphRenderer.setAxesColor(ContextCompat.getColor(context, android.R.color.white));
        graphRenderer.setMarginsColor(ContextCompat.getColor(context, R.color.backgroundGraphProtectionConsole));
        graphRenderer.setShowGrid(false);
        graphRenderer.setShowLegend(false);
        graphRenderer.setZoomEnabled(false, false);
        graphRenderer.setPanEnabled(false, false);
        graphRenderer.setShowAxes(false);

        // Ini
        graphRenderer.setMargins(new int[]{-1, -1, -1, -1});
        // A label count of zero leaves no tick labels, which matches the hidden axes.
        graphRenderer.setYLabels(0);
        graphRenderer.setXLabels(0);

        // Data
        graphRenderer.setYAxisMin(0);
        // Only this chart sets a selectable buffer; the drawer chart keeps the library default.
        graphRenderer.setSelectableBuffer(30);

        return graphRenderer;
    }

    public static XYMultipleSeriesRenderer drawerDesign(Context context)
    {
        XYMultipleSeriesRenderer graphRenderer = new XYMultipleSeriesRenderer();

        // Design
        graphRenderer.addSeriesRenderer(drawerRenderer(context));
        graphRenderer.setApplyBackgroundColor(false);
        graphRenderer.setAxesColor(ContextCompat.getColor(context, android.R.color.white));
        graphRenderer.setMarginsColor(ContextCompat.getColor(context, R.color.mainBackground));
        graphRenderer.setShowGrid(false);
        graphRenderer.setShowLegend(false);
        graphRenderer.setZoomEnabled(false, false);
        graphRenderer.setPanEnabled(false, false);
        graphRenderer.setShowAxes(false);

        // Ini
        graphRenderer.setMargins(new int[]{-1, -1, -1, -1});
        graphRenderer.setYLabels(0);
        graphRenderer.setXLabels(0);

        // Data
        graphRenderer.setYAxisMin(0);

        return graphRenderer;
    }

    /**
     * Shared base style: accent-colored line five wide with unfilled circle points of stroke 1,
     * which each caller then adjusts.
     */
    private static XYSeriesRenderer thisRenderer(Context context)
    {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(false);
        renderer.setLineWidth(5);
        renderer.setPointStrokeWidth(1);
        return renderer;
    }

    private static XYSeriesRenderer protectionRenderer(Context context)
    {
        XYSeriesRenderer renderer = thisRenderer(context);
        // Overrides the base stroke of 1, so only protection-chart points draw heavier.
        renderer.setPointStrokeWidth(10);
        // BOUNDS_ALL fills the area between the line and the chart bounds.
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fill.setColor(ContextCompat.getColor(context, R.color.backgroundGraphProtectionConsole));
        renderer.addFillOutsideLine(fill);
        return renderer;
    }

    private static XYSeriesRenderer drawerRenderer(Context context)
    {
        XYSeriesRenderer renderer = thisRenderer(context);
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        // Matches the mainBackground margins that drawerDesign sets.
        fill.setColor(ContextCompat.getColor(context, R.color.mainBackground));
        renderer.addFillOutsideLine(fill);
        return renderer;
    }
}
