// Stand-in for MPAndroidChart 2.x (not served here): a small working chart library with the members the app calls.
package com.github.mikephil.charting.listener;

/** Told about values the user selects on a chart (the app hands it to setOnChartValueSelectedListener). */
public interface OnChartValueSelectedListener {
}
