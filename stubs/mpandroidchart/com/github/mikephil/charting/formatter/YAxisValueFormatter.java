// Stand-in for MPAndroidChart 2.x (not served here): a small working chart library with the members the app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/** Writes the labels of a y axis. */
public interface YAxisValueFormatter {
    String getFormattedValue(float value, YAxis yAxis);
}
