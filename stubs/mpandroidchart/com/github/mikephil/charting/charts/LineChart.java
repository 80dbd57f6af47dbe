// Stand-in for MPAndroidChart 2.x (not served here): a small working chart library with the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line per data set through its values at the middle of their x slots. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content, float yMin, float yMax) {
        List<ILineDataSet> sets = data.getDataSets();
        float slot = content.width() / data.getXVals().size();
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                // Each point sits in the middle of its slot here. MPAndroidChart's line chart
                // instead puts x index 0 on the left edge of the content and the last index on the
                // right edge.
                float x = content.left + slot * (entry.getXIndex() + 0.5f);
                float y = yPixel(entry.getVal(), content, yMin, yMax);
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            paint.setColor(set.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, paint);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                float x = content.left + slot * (entry.getXIndex() + 0.5f);
                float y = yPixel(entry.getVal(), content, yMin, yMax);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getColor());
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, dp(4), paint);
                }
                drawValue(canvas, set, s, entry, x, y, true);
            }
        }
    }
}
