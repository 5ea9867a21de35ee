// Stand-in for the MPAndroidChart library (not served): only the members this app calls.
package com.github.mikephil.charting.listener;

/**
 * Holds the kinds of touch gesture a chart reports.
 */
public abstract class ChartTouchListener {

    public enum ChartGesture {
        /**
         * Unlike MPAndroidChart's ChartGesture, this enum has no DRAG, zoom or ROTATE values.
         */
        NONE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
