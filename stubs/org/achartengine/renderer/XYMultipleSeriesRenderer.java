/*
 * A stand-in for achartengine's XYMultipleSeriesRenderer (the chart library is not served): the
 * look of a whole chart and one XYSeriesRenderer per series of the dataset. The stand-in's
 * GraphicalView draws no grid, legend or labels and takes no touches, so those settings are only
 * kept here; the app turns all of them off.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();

    private boolean applyBackgroundColor;
    private boolean showGrid;
    private boolean showLegend;
    private boolean showAxes = true;
    private boolean zoomXEnabled, zoomYEnabled;
    private boolean panXEnabled, panYEnabled;
    private int xLabels, yLabels;
    private int selectableBuffer;
    /** top, left, bottom, right in pixels; negative values reach past the view's edges */
    private int[] margins = {0, 0, 0, 0};
    private int marginsColor = Color.TRANSPARENT;
    private int axesColor = Color.GRAY;
    /** NaN: taken from the data */
    private double yAxisMin = Double.NaN, yAxisMax = Double.NaN;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
        this.zoomXEnabled = xEnabled;
        this.zoomYEnabled = yEnabled;
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
        this.panXEnabled = xEnabled;
        this.panYEnabled = yEnabled;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void setSelectableBuffer(int buffer) {
        this.selectableBuffer = buffer;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setAxesColor(int color) {
        this.axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setYAxisMin(double min) {
        this.yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        this.yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }
}
