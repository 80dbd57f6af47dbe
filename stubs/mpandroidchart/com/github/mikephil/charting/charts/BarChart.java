// Stand-in for MPAndroidChart 2.x (not served here): a small working chart library with the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bars side by side in each x slot, one per data set, rising from the bottom of the chart or from 0. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A shadow fills the whole height of each bar's column. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** Values are written above the bar ends, otherwise just inside them. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content, float yMin, float yMax) {
        List<IBarDataSet> sets = data.getDataSets();
        float slot = content.width() / data.getXVals().size();
        float base = yPixel(Math.max(yMin, Math.min(yMax, 0f)), content, yMin, yMax);
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            float barWidth = slot * (1 - set.getBarSpace()) / sets.size();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = content.left + slot * entry.getXIndex() + slot * set.getBarSpace() / 2 + barWidth * s;
                float top = yPixel(Math.min(yMax, entry.getVal()), content, yMin, yMax);
                paint.setStyle(Paint.Style.FILL);
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, left + barWidth, content.bottom, paint);
                }
                paint.setColor(set.getColor());
                canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), paint);
                boolean up = entry.getVal() >= 0;
                drawValue(canvas, set, s, entry, left + barWidth / 2, top, drawValueAboveBar == up);
            }
        }
    }
}
