package pl.cysavo.pda.android.shared.helpers;

import android.graphics.Typeface;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

/**
 * Shared look for bar and line charts, so that charts of the same kind appear the same.
 */
public class ChartStyler {
    public static void applyChartStyle(BarLineChartBase chart, String description, Typeface defTypeface,
                                       com.github.mikephil.charting.c.h valueFormatter,
                                       boolean legendWraps, com.github.mikephil.charting.listener.c selectListener) {
        if (chart instanceof BarChart) {
            ((BarChart) chart).setDrawBarShadow(false);
            ((BarChart) chart).setDrawValueAboveBar(true);
        }
        // The value count above which the chart stops drawing value labels.
        chart.setMaxVisibleValueCount(40);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);

        chart.setDescription(description);

        XAxis xl = chart.getXAxis();
        xl.a(XAxis.XAxisPosition.BOTTOM);
        xl.a(defTypeface);
        // The false flag is passed to the x axis.
        xl.a(false);
        xl.a(4);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.a(defTypeface);
        leftAxis.a(5, false);
        leftAxis.a(valueFormatter);
        leftAxis.a(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.c(10f);
        // Sets 0f on the left axis.
        leftAxis.a(0f);
        leftAxis.c(false);

        YAxis rightAxis = chart.getAxisRight();
        // Passes false to the right axis, so only the left axis is configured with labels here.
        rightAxis.b(false);

        Legend l = chart.getLegend();
        l.a(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.a(Legend.LegendForm.SQUARE);
        l.a(11f);
        l.b(14f);
        l.c(10f);
        l.b(legendWraps);
    }
}
