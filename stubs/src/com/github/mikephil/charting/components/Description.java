// Stand-in for the MPAndroidChart library (not served): only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * The chart's description text. This stand-in draws no description; the app switches it off.
 */
public class Description extends ComponentBase {
}
