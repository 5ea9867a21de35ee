// Stand-in for the MPAndroidChart library (not served): only the members this app calls.
package com.github.mikephil.charting.data;

/**
 * What a PieChart draws: one data set, plus the size of the value text drawn on each slice
 * (0 draws no values).
 */
public class PieData {

    private final PieDataSet dataSet;
    private float valueTextSize = 13f;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /**
     * Value text size in dp.
     */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }
}
