/*
 * Shows charts of one object's history over a time range, one chart at a time, chosen from a
 * spinner. start packs the object id and the two dates into the intent. initContent reads the
 * dates and sets the layout, and onReadyAfterLogin resolves the object, fills the toolbar and gets
 * the history either from HistoryCache or by loading it. The history then goes to showCharts,
 * which builds the chart fragments from the object's flags and swaps the selected one into the
 * inner frame.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Date;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.StringSpinnerAdapter;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.fragments.BarChartFragment;
import pl.cysavo.pda.android.shared.fragments.ChartFragment;
import pl.cysavo.pda.android.shared.fragments.LineChartFragment;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.HistoryCache;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;

/**
 * Aktywność z wykresami.
 *
 * @see ChartFragment
 */
public class ChartActivity extends StartupActivity {
    /**
     * Tworzenie fragmentów z wykresami dla obiektu. Jeżeli obiekt posiada daną cechę, np. ma licznik paliwa
     * wtedy dla tego licznika tworzymy wykres.
     *
     * @param historyData Dane historyczne.
     * @param font        Czcionka dla wykresu.
     * @return Zwraca fragmenty zawierające wykresy.
     */
    private ArrayList<ChartFragment> createChartFragments(HistoryExtendedData historyData, Typeface font) {
        // The order of additions here is the spinner order: speed, rotation, fuel, distance,
        // battery, temperature sensors 1 to 4, then internal temperature. Speed and distance are
        // added unconditionally, so the list always holds at least two charts.
        ArrayList<ChartFragment> fragments = new ArrayList<>();
        ChartFragment chartFragment;
        // wykres predkosci
        chartFragment = new LineChartFragment();
        // Each chart gets the same history plus a ValueProvider that pulls one float out of each
        // ClientRecData record. Line charts are used for speed, rotation, fuel and distance, and
        // bar charts for the rest.
        chartFragment.setupChart(historyData, getString(AppResources.StringRes.speed), getString(AppResources.StringRes.km_per_hour), font, new ChartFragment.ValueProvider() {
            @Override
            public float getValue(ClientRecData history) {
                return history.Speed;
            }
        });
        fragments.add(chartFragment);
        // rotacje
        if (client.IsSensorRota) {
            // wykres obrotomierza
            chartFragment = new LineChartFragment();
            // Added only when the object's IsSensorRota flag is set. Like every optional chart
            // below, it reads the client field that onReadyAfterLogin assigns before showCharts
            // runs.
            chartFragment.setupChart(historyData, getString(AppResources.StringRes.rota), getString(AppResources.StringRes.rpm), font, new ChartFragment.ValueProvider() {
                @Override
                public float getValue(ClientRecData history) {
                    return history.SensorRota;
                }
            });
            fragments.add(chartFragment);
        }
        // wykres paliwa
        if (client.IsFuelVehicle) {
            chartFragment = new LineChartFragment();
            chartFragment.setupChart(historyData, getString(AppResources.StringRes.fuel), getString(AppResources.StringRes.liter), font, new ChartFragment.ValueProvider() {
                @Override
                public float getValue(ClientRecData history) {
                    return (float) history.SensorFuel;
                }
            });
            fragments.add(chartFragment);
        }
        // przejechana odleglosc
        // wykres odleglosci
        chartFragment = new LineChartFragment();
        chartFragment.setupChart(historyData, getString(AppResources.StringRes.distance), getString(AppResources.StringRes.km), font, new ChartFragment.ValueProvider() {
            @Override
            public float getValue(ClientRecData history) {
                return (float) history.CalcDist;
            }
        });
        fragments.add(chartFragment);
        // bateria pojazdu
        if (client.HasBattery) {
            chartFragment = new BarChartFragment();
            chartFragment.setupChart(historyData, getString(AppResources.StringRes.battery), getString(AppResources.StringRes.percent), font, new ChartFragment.ValueProvider() {
                @Override
                public float getValue(ClientRecData history) {
                    // BatteryLevel is text: a percent sign is stripped before parsing, so "85%"
                    // becomes 85.0, and null or empty text charts as 0.
                    return history.BatteryLevel != null && history.BatteryLevel.isEmpty() == false ?
                            Float.parseFloat(history.BatteryLevel.replace("%", "")) : 0;
                }
            });
            fragments.add(chartFragment);
        }

        // temperatura - sensor 1
        if (client.IsTempFirstSensor) {
            chartFragment = new BarChartFragment();
            // Temperature charts take their title and unit from the object's own input name and
            // unit fields rather than from string resources.
            chartFragment.setupChart(historyData, client.Temp1InputName, client.Temp1Unit, font, new ChartFragment.ValueProvider() {
                @Override
                public float getValue(ClientRecData history) {
                    return history.SensorTemp1;
                }
            });
            fragments.add(chartFragment);
        }
        // temperatura - sensor 2
        if (client.IsTempSecondSensor) {
            chartFragment = new BarChartFragment();
            chartFragment.setupChart(historyData, client.Temp2InputName, client.Temp2Unit, font, new ChartFragment.ValueProvider() {
                @Override
                public float getValue(ClientRecData history) {
                    return history.SensorTemp2;
                }
            });
            fragments.add(chartFragment);
        }
        // temperatura - sensor 3
        if (client.IsTempThirdSensor) {
            chartFragment = new BarChartFragment();
            chartFragment.setupChart(historyData, client.Temp3InputName, client.Temp3Unit, font, new ChartFragment.ValueProvider() {
                @Override
                public float getValue(ClientRecData history) {
                    return history.SensorTemp3;
                }
            });
            fragments.add(chartFragment);
        }
        // temperatura - sensor 4
        if (client.IsTempFourthSensor) {
            chartFragment = new BarChartFragment();
            chartFragment.setupChart(historyData, client.Temp4InputName, client.Temp4Unit, font, new ChartFragment.ValueProvider() {
                @Override
                public float getValue(ClientRecData history) {
                    return history.SensorTemp4;
                }
            });
            fragments.add(chartFragment);
        }
        // temperatura wewnetrzna
        if (client.IsInternalTemperature) {
            chartFragment = new BarChartFragment();
            chartFragment.setupChart(historyData, client.InternalTempInputName, client.InternalTempUnit, font, new ChartFragment.ValueProvider() {
                @Override
                public float getValue(ClientRecData history) {
                    return history.InternalTemp;
                }
            });
            fragments.add(chartFragment);
        }
        return fragments;
    }

    /**
     * The extra keys written here are the ones initContent and onReadyAfterLogin read back, and
     * the dates travel as Serializable extras. On API 21 and above the activity opens with a scene
     * transition animation; below that it opens with a plain start.
     */
    public static void start(Activity context, int objId, Date startDate, Date endDate) {
        Intent intent = new Intent(context, ChartActivity.class);
        intent.putExtra("OBJ_ID_BUNDLE_KEY", objId);
        intent.putExtra("START_TIME_BUNDLE_KEY", startDate);
        intent.putExtra("STOP_TIME_BUNDLE_KEY", endDate);
        if (Build.VERSION.SDK_INT >= 21) {
            context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context).toBundle());
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Wyświetlenie wykresów.
     *
     * @param historyExtendedData Dane historyczne.
     */
    private void showCharts(HistoryExtendedData historyExtendedData) {
        // The font is loaded from the app assets on each call and shared by every chart built in
        // this pass.
        final Typeface font = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        final ArrayList<ChartFragment> fragments = createChartFragments(historyExtendedData, font);
        final Spinner spinner = (Spinner) findViewById(AppResources.IdRes.chart_spinner);
        ArrayList<String> items = new ArrayList<>();
        // Labels are taken in fragment order, so a spinner position maps directly to the same
        // index in fragments.
        for (ChartFragment fragment : fragments) {
            items.add(fragment.getLabel());
        }
        final StringSpinnerAdapter adapter = new StringSpinnerAdapter(this, items,
                AppResources.LayoutRes.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its initial selection once laid out, which is how the
                // first chart appears without a separate call.
                Fragment fragment = fragments.get(position);
                // Slide transitions exist only from API 21, so older devices swap charts without
                // animation.
                if (Build.VERSION.SDK_INT >= 21) {
                    fragment.setEnterTransition(new Slide(Gravity.LEFT));
                    fragment.setExitTransition(new Slide(Gravity.RIGHT));
                }
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // Chart swaps are kept off the back stack, so Back leaves the activity instead of
                // stepping through earlier charts.
                fragmentTransaction.disallowAddToBackStack();
                // replace removes whatever chart fragment currently sits in the inner frame before
                // adding the selected one.
                fragmentTransaction.replace(AppResources.IdRes.chart_inner_frame, fragment);
                fragmentTransaction.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Resolved from the intent's object id in onReadyAfterLogin. createChartFragments reads its
     * flags, so it must be set before showCharts.
     */
    private ClientObjDataExtended client;
    private boolean needsLoad = true;
    /**
     * The range bounds are read from the intent in initContent. They are used for the toolbar
     * subtitle, the cache lookup and the load request.
     */
    private Date startTime;
    private Date stopTime;

    @Override
    protected void onReadyAfterLogin() {
        // The object is looked up by id in ClientDataManager. startTime and stopTime, used below,
        // are assigned only in initContent, so that method must already have run.
        client = ClientDataManager.getInstance().getObj(getIntent().getExtras().getInt("OBJ_ID_BUNDLE_KEY"));
        // ustawiamy toolbar
        setupToolbar(AppResources.IdRes.toolbar, client.ObjName, DateUtils.formatRange(startTime, stopTime), -1, true, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The navigation click is routed straight to the superclass back handling.
                        ChartActivity.super.onBackPressed();
                    }
                });
        // pobranie danych historycznych
        HistoryExtendedData historyExtendedData = HistoryCache.findExtendedData(client.ObjId, startTime, stopTime, true);
        // A cache hit draws the charts at once. Otherwise a progress indicator covers the load:
        // onHistoryLoaded draws the charts and onDone hides the indicator.
        if (historyExtendedData != null) {
            showCharts(historyExtendedData);
        } else {
            startDefaultProgress();
            ClientDataManager.getInstance().loadHistoryExtended(this, client, startTime, stopTime, false, new ClientDataManager.HistoryExtendedCallback() {
                @Override
                public void onDone() {
                    endDefaultProgress();
                }

                @Override
                public void onError(int messageId, Exception e) {

                }

                @Override
                public void onPeriodLoaded(Date startDate, Date endDate) {

                }

                @Override
                public void onHistoryLoaded(HistoryExtendedData historyExtendedData) {
                    showCharts(historyExtendedData);
                }
            });
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // pobranie parametrow
        Bundle extras = getIntent().getExtras();
        startTime = (Date) extras.getSerializable("START_TIME_BUNDLE_KEY");
        stopTime = (Date) extras.getSerializable("STOP_TIME_BUNDLE_KEY");
        setContentView(AppResources.LayoutRes.activity_charts2);
    }

    @Override
    public ProgressLayout getProgressLayout() {
        // Looked up on each call, so it resolves only after initContent has set the
        // activity_charts2 layout.
        return (ProgressLayout) findViewById(AppResources.IdRes.charts_frame_layout);
    }
}
