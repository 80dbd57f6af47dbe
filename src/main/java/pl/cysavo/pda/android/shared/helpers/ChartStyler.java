/*
 * Applies one shared look to MPAndroidChart bar and line charts in a single static call: options
 * that exist only on bar charts are set when the chart is a BarChart, then common settings follow
 * for the chart, the x axis, the left axis and the legend.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.graphics.Typeface;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

public class ChartStyler {
    public static void applyChartStyle(BarLineChartBase chart, String description, Typeface defTypeface,
                                       com.github.mikephil.charting.formatter.YAxisValueFormatter valueFormatter,
                                       boolean legendWraps, com.github.mikephil.charting.listener.OnChartValueSelectedListener selectListener) {
        // Bar shadow and value placement above the bar exist only on BarChart, so other
        // BarLineChartBase subclasses skip them.
        if (chart instanceof BarChart) {
            ((BarChart) chart).setDrawBarShadow(false);
            ((BarChart) chart).setDrawValueAboveBar(true);
        }
        // MPAndroidChart draws value labels on entries only while fewer than this many values are
        // visible, so dense charts hide them.
        chart.setMaxVisibleValueCount(40);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);

        chart.setDescription(description);
        chart.setOnChartValueSelectedListener(selectListener);

        XAxis xl = chart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTypeface(defTypeface);
        // No grid lines on the x axis.
        xl.setDrawGridLines(false);
        xl.setSpaceBetweenLabels(4);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(defTypeface);
        // Five is a target label count, not forced (false), so the library may pick nearby rounder
        // steps.
        leftAxis.setLabelCount(5, false);
        leftAxis.setValueFormatter(valueFormatter);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Leaves 10 percent of the axis range free above the highest value, giving room for values
        // drawn above bars.
        leftAxis.setSpaceTop(10f);
        // The left axis starts at zero.
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawAxisLine(false);

        YAxis rightAxis = chart.getAxisRight();
        // Disables the right axis, so only the left axis shows labels.
        rightAxis.setEnabled(false);

        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(11f);
        l.setTextSize(14f);
        l.setXEntrySpace(10f);
        // The caller decides whether legend entries wrap onto new lines instead of running past
        // the chart width.
        l.setWordWrapEnabled(legendWraps);
    }
}
