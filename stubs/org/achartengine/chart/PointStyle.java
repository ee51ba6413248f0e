/*
 * A stand-in for achartengine's PointStyle (the chart library is not served): the point marks
 * this app uses.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
