/*
 * Tests the chart screen by comparing its data with the records HistoryCache holds for the same
 * interval. For yesterday's history of car 101 it checks the speed chart against the record count
 * and top speed, then the distance chart against the largest CalcDist, and finally renders the
 * chart. For car 103, opened directly, it checks that a fourth spinner entry gives a battery
 * BarChart.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.ChartData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.helpers.HistoryCache;
import pl.cysavo.pda.android.testing.FleetTest;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.TrackSection;

public class ChartActivityTest extends FleetTest {

    /**
     * Returns null while the chart view is missing or has no data yet, which makes it a wait
     * condition; the chart view can change type, as it does for the battery BarChart.
     */
    private static ChartData<?> chartData(ChartActivity activity) {
        BarLineChartBase<?> chart = activity.findViewById(R.id.chart);
        return chart == null ? null : chart.getData();
    }

    @Test
    public void chartsTheRecordsOfTheHistoryShown() throws Exception {
        HistoryActivity history = HistoryActivityTest.openYesterday(101);
        HistoryActivityTest.menu(history, R.id.charts_menu_item);
        ChartActivity charts = nextStarted(history, ChartActivity.class);
        waitUntil("the first chart", () -> chartData(charts) != null);

        Spinner spinner = charts.findViewById(R.id.chart_spinner);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            labels.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        // The order matters: index 2, selected below, is the distance chart.
        assertEquals(java.util.Arrays.asList(charts.getString(R.string.speed), charts.getString(R.string.fuel), charts.getString(R.string.distance)), labels);

        // Uses the start and stop dates from the screen's intent, so the cache lookup covers
        // exactly the interval the chart shows.
        HistoryExtendedData shown = HistoryCache.findExtendedData(101, (java.util.Date) charts.getIntent().getSerializableExtra("START_TIME_BUNDLE_KEY"),
                (java.util.Date) charts.getIntent().getSerializableExtra("STOP_TIME_BUNDLE_KEY"), true);
        // Over all track sections this counts the records and keeps the highest Speed and the
        // highest CalcDist.
        int recs = 0, fastest = 0;
        double km = 0;
        for (TrackSection section : shown.getTrackSections()) {
            for (ClientRecData rec : section.recs) {
                recs++;
                fastest = Math.max(fastest, rec.Speed);
                km = Math.max(km, rec.CalcDist);
            }
        }
        // Requiring more than 30 records keeps the count comparisons from passing on trivially
        // small data.
        assertTrue(recs > 30);
        ChartData<?> speed = chartData(charts);
        // One x label and one entry per record.
        assertEquals(recs, speed.getXVals().size());
        assertEquals(recs, speed.getDataSets().get(0).getEntryCount());
        assertEquals(fastest, speed.getYMax(), 0.01);

        spinner.setSelection(2);
        // Compares by identity: the wait ends when the screen replaces the speed data with a new
        // object.
        waitUntil("the distance chart", () -> chartData(charts) != speed);
        assertEquals(recs, chartData(charts).getDataSets().get(0).getEntryCount());
        assertEquals(km, chartData(charts).getYMax(), 0.01);
        View chart = charts.findViewById(R.id.chart);
        // Lays out and draws the chart to an offscreen 600x400 bitmap, so the rendering code runs;
        // any exception fails the test.
        chart.layout(0, 0, 600, 400);
        chart.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void anElectricCarsBatteryIsChartedInBars() throws Exception {
        // 103 drove two days ago; its unit reports the battery level with each record
        java.util.Date from = pl.cysavo.pda.android.shared.helpers.DateUtils.startOfDay(
                pl.cysavo.pda.android.shared.helpers.DateUtils.addDays(new java.util.Date(), -2));
        // A one-day interval starting at midnight two days ago.
        java.util.Date to = pl.cysavo.pda.android.shared.helpers.DateUtils.addDays(from, 1);
        // A bare activity to start the chart screen from.
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ChartActivity.start(host, 103, from, to);
        ChartActivity charts = nextStarted(host, ChartActivity.class);
        waitUntil("the first chart", () -> chartData(charts) != null);
        Spinner spinner = charts.findViewById(R.id.chart_spinner);
        // For this car the spinner has a fourth entry, the battery.
        assertEquals(charts.getString(R.string.battery), spinner.getItemAtPosition(3));

        spinner.setSelection(3);
        // Choosing the battery swaps the chart view for a BarChart, so the test waits for both the
        // new view type and its data.
        waitUntil("the battery chart", () -> charts.findViewById(R.id.chart) instanceof com.github.mikephil.charting.charts.BarChart
                && chartData(charts) != null);
        int recs = 0;
        for (TrackSection section : HistoryCache.findExtendedData(103, from, to, true).getTrackSections()) {
            recs += section.recs.size();
        }
        assertTrue(recs > 0);
        assertEquals(recs, chartData(charts).getDataSets().get(0).getEntryCount());
        // 70 is the highest battery level among the car's records that day.
        assertEquals(70, chartData(charts).getYMax(), 0.01);
    }
}
