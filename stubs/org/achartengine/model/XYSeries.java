/*
 * A stand-in for achartengine's XYSeries (the chart library is not served): a titled series of
 * (x, y) points kept in order of x; points with the same x keep the order they were added in.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        int index = points.size();
        while (index > 0 && points.get(index - 1)[0] > x)
            index--;
        points.add(index, new double[]{x, y});
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    public double getMinX() {
        double min = Double.MAX_VALUE;
        for (double[] point : points)
            min = Math.min(min, point[0]);
        return min;
    }

    public double getMaxX() {
        double max = -Double.MAX_VALUE;
        for (double[] point : points)
            max = Math.max(max, point[0]);
        return max;
    }

    public double getMinY() {
        double min = Double.MAX_VALUE;
        for (double[] point : points)
            min = Math.min(min, point[1]);
        return min;
    }

    public double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double[] point : points)
            max = Math.max(max, point[1]);
        return max;
    }
}
