/*
 * A stand-in for achartengine's XYSeriesRenderer (the chart library is not served): how one
 * series is drawn - line colour and width, point marks and the areas filled beside the line.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    private int color = Color.BLACK;
    private float lineWidth = 1;
    private PointStyle pointStyle;
    private boolean fillPoints;
    private float pointStrokeWidth = 1;
    private final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Without a point style only the line is drawn.
     */
    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fillOutsideLines.add(fill);
    }

    public List<FillOutsideLine> getFillOutsideLines() {
        return fillOutsideLines;
    }

    /**
     * An area beside the line filled with one colour.
     */
    public static class FillOutsideLine {
        public enum Type {
            /** the whole area between the line and the bottom of the chart */
            BOUNDS_ALL
        }

        private final Type type;
        private int color = Color.TRANSPARENT;

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
