// Stand-in for the MPAndroidChart library (not served): only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * The chart's legend. This stand-in draws no legend; the app switches it off.
 */
public class Legend extends ComponentBase {
}
