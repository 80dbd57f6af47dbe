// Stand-in for MPAndroidChart 2.x (not served here): a small working chart library with the members the app calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
