/*
 * Shows one tracked object's live readings as gauges and text: speed, optional rpm and fuel,
 * odometer, driver name, temperature, voltage and battery level. setData stores the object and, if
 * the view exists, passes it to updateGauges; onCreateView inflates the layout, looks up every
 * view and replays any object stored before that. updateGauges reads speed, rpm, odometer, fuel
 * and driver from getClientRecData(), and temperature, voltage and battery from LastSampleRec.
 * When the record is stale it blanks the time-sensitive values. Flags on the object decide which
 * rows are visible.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.logging.Logger2;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.cysavo.pda.android.shared.helpers.LabelFormatter;
import pl.cysavo.pda.android.shared.view.ThermometerView;
import pl.pawelkleczkowski.customgauge.CustomGauge;

public class ObjGaugeFragment extends Fragment {

    /**
     * Null until onCreateView runs; setData checks it to decide whether the views can be updated
     * yet.
     */
    private View rootView;

    private CustomGauge rpmGauge;
    private CustomGauge speedGauge;
    private CustomGauge fuelGauge;

    private TextView mileageValue;

    private TextView mileageUnit;

    private TextView temperatureText;

    private TextView speedValue;
    private TextView fuelValue;
    private TextView rpmValue;

    private ThermometerView thermometer;
    private TextView voltageText;
    private TextView batteryText;
    /**
     * The object last given to setData, kept so onCreateView can display it and so setData can
     * tell a different object (by reference) from a repeated one.
     */
    private ClientObjDataExtended data;

    private FrameLayout speedLayout;
    private FrameLayout rpmLayout;
    private FrameLayout fuelLayout;

    private LinearLayout voltageLayout;
    private LinearLayout batteryLayout;

    private ImageView batteryImage;
    private TextView driverName;
    private View dividerView;
    /**
     * Static, so every instance shares it; it turns CalcOdometer into the mileage text.
     */
    private static LabelFormatter distanceFormatter = new LabelFormatter(null);

    /**
     * Strips "%" and parses the rest as an integer. Any failure, including a null string (replace
     * throws, and the catch takes it), is logged and treated as 50, which gives the 50 icon.
     */
    private int getBatteryIcon(String batteryLevel){
        int percentage;
        try{
            percentage = Integer.parseInt(batteryLevel.replace("%", ""));
        }catch (Exception ex){
            Logger2.warn("BatteryLevel", ex);
            percentage = 50;
        }

        // Bands: below 25 gives the 20 icon, 25–39 gives 30, 40–54 gives 50, 55–69 gives 60, 70–84
        // gives 80, 85–94 gives 90, and 95 or more gives full. For example, "72%" parses to 72,
        // misses every test up to <70, and matches <85, so it gives the 80 icon.
        return percentage<25 ?
                AppResources.Drawable2.ic_battery_20_grey_24dp : (
                percentage<40 ?
                        AppResources.Drawable2.ic_battery_30_grey_24dp : (
                        percentage<55 ?
                                AppResources.Drawable2.ic_battery_50_grey_24dp : (
                                percentage<70 ?
                                        AppResources.Drawable2.ic_battery_60_grey_24dp : (
                                        percentage<85 ?
                                                AppResources.Drawable2.ic_battery_80_grey_24dp : (
                                                percentage<95 ?
                                                        AppResources.Drawable2.ic_battery_90_grey_24dp :
                                                        AppResources.Drawable2.ic_battery_full_grey_24dp)))));
    }

    /**
     * Requires onCreateView to have run, since every view field is used without a null check;
     * newInstance is true when the displayed object has changed.
     */
    private void updateGauges(ClientObjDataExtended data, boolean newInstance) {
        // Zeroing first means a gauge whose row is hidden for the new object (rpm or fuel) does
        // not keep a value from the previous object.
        if(newInstance){
            rpmGauge.setValue(0);
            speedGauge.setValue(0);
            fuelGauge.setValue(0);
        }
        if (data != null && data.getClientRecData() != null) {
            // records older than 3 minutes are shown as having no current value
            boolean freshRec = DateUtils.minutesBetween(DateUtils.now(), data.getClientRecData().RecTime)<=3;
            if (data.getClientRecData() != null) {
                if (data.IsSensorRota) {
                    rpmLayout.setVisibility(View.VISIBLE);
                    // A stale record shows 0 on the gauge and "-" as text rather than its last
                    // reading.
                    rpmGauge.setValue(freshRec ? data.getClientRecData().SensorRota : 0);
                    rpmValue.setText(freshRec ? Integer.toString(data.getClientRecData().SensorRota) : "-");
                } else {
                    rpmLayout.setVisibility(View.GONE);
                }
                // Speed has no enabling flag and is always drawn; only its freshness is checked.
                boolean valueExists = freshRec;
                speedGauge.setValue(valueExists ? data.getClientRecData().Speed : 0);
                speedValue.setText(valueExists ? Integer.toString(data.getClientRecData().Speed) : "-");
                // The value and its unit are shown or hidden together; a zero or negative odometer
                // hides both.
                if(data.getClientRecData().CalcOdometer > 0){
                    mileageValue.setText(distanceFormatter.formatValue((float)data.getClientRecData().CalcOdometer));
                    mileageValue.setVisibility(View.VISIBLE);
                    mileageUnit.setVisibility(View.VISIBLE);
                }else{
                    mileageValue.setVisibility(View.GONE);
                    mileageUnit.setVisibility(View.GONE);
                }
                // Fuel is shown only when the tank capacity is positive, and it is not blanked for
                // stale records.
                if (data.FuelTank > 0) {
                    fuelLayout.setVisibility(View.VISIBLE);
                    fuelGauge.setValue((int) data.getClientRecData().SensorFuel);
                    // The end value is set to the tank capacity so the needle scales to it. For
                    // example, tank 60 and SensorFuel 45.6 draw 45 of 60 on the gauge (int cast)
                    // and show the text "46" (Math.round).
                    fuelGauge.setEndValue((int) data.FuelTank);
                    fuelValue.setText(Integer.toString((int) Math.round(data.getClientRecData().SensorFuel)));
                } else {
                    fuelLayout.setVisibility(View.GONE);
                }
                driverName.setText(data.getClientRecData().DriverName);
                // The name row is hidden when DriverName is null or empty.
                driverName.setVisibility((data.getClientRecData().DriverName != null && !data.getClientRecData().DriverName.equals("")) ? View.VISIBLE : View.GONE);

            } else {
                if (data.IsSensorRota) {
                    rpmLayout.setVisibility(View.VISIBLE);
                    rpmGauge.setValue(0);
                } else {
                    rpmLayout.setVisibility(View.GONE);
                }
                speedGauge.setValue(0);
                if (data.FuelTank > 0) {
                    fuelLayout.setVisibility(View.VISIBLE);
                    fuelGauge.setValue( 0);
                } else {
                    fuelLayout.setVisibility(View.GONE);
                }
                driverName.setVisibility(View.GONE);
            }

            // Temperature comes from LastSampleRec rather than the record above, is not gated by
            // freshness, and is shown only when the sensor flag is set and the value is above
            // -126.
            if (data.IsTempFirstSensor && data.LastSampleRec != null && data.LastSampleRec.SensorTemp1 > -126) {
                temperatureText.setVisibility(View.VISIBLE);
                thermometer.setVisibility(View.VISIBLE);
                thermometer.setTemperature(data.LastSampleRec.SensorTemp1);
                temperatureText.setText(data.LastSampleRec.SensorTemp1 + " " + data.Temp1Unit);
                // Colour bands: below 0 is frosty, 0 up to 25 is cold, 25 up to 35 is warm, and 35
                // or more is hot. For example, 30 falls under the <35 test and gets the warm
                // colour.
                if (data.LastSampleRec.SensorTemp1 < 0) {
                    thermometer.setThermometerColor(ResourceCache.getColor(getContext(), AppResources.Color2.thermometer_frosty_color));
                } else if (data.LastSampleRec.SensorTemp1 < 25) {
                    thermometer.setThermometerColor(ResourceCache.getColor(getContext(), AppResources.Color2.thermometer_cold_color));
                } else if (data.LastSampleRec.SensorTemp1 < 35) {
                    thermometer.setThermometerColor(ResourceCache.getColor(getContext(), AppResources.Color2.thermometer_warm_color));
                } else {
                    thermometer.setThermometerColor(ResourceCache.getColor(getContext(), AppResources.Color2.thermometer_hot_color));
                }
            } else {
                temperatureText.setVisibility(View.GONE);
                thermometer.setVisibility(View.GONE);
            }

            // Voltage, battery and the divider need both a sample and a fresh record; otherwise
            // all three are hidden.
            if(data.LastSampleRec != null && freshRec) {
                if (data.HasSensorAcc) {
                    voltageLayout.setVisibility(View.VISIBLE);
                    voltageText.setText(DecimalFormats.shortFormat.format(data.LastSampleRec.SensorAcc) + " V");
                } else {
                    voltageLayout.setVisibility(View.GONE);
                }

                // The battery row depends on isAtina(), while the divider below tests HasBattery
                // instead.
                if (data.isAtina()) {
                    batteryLayout.setVisibility(View.VISIBLE);
                    batteryText.setText(data.LastSampleRec.BatteryLevel);
                    batteryImage.setImageResource(getBatteryIcon(data.LastSampleRec.BatteryLevel));
                } else {
                    batteryLayout.setVisibility(View.GONE);
                }

                // The divider appears only when both the voltage and battery flags are set.
                dividerView.setVisibility(data.HasSensorAcc && data.HasBattery ? View.VISIBLE : View.GONE);
            }else{
                voltageLayout.setVisibility(View.GONE);
                batteryLayout.setVisibility(View.GONE);

                dividerView.setVisibility(View.GONE);
            }
        } else {
            // With no object or no record, the gauges are zeroed and the texts cleared, but row
            // visibilities stay as they were.
            rpmGauge.setValue( 0);
            speedGauge.setValue(0);
            fuelGauge.setValue(0);
            speedValue.setText(null);
            fuelValue.setText(null);
            rpmValue.setText(null);
            mileageValue.setText(null);
        }
    }

    /**
     * Can be called before the view exists; the object is stored and applied later in
     * onCreateView.
     */
    public void setData(ClientObjDataExtended data) {
        // A reference comparison: passing the same object again updates in place without zeroing
        // the gauges first.
        boolean newInstance = this.data != data;
        this.data = data;
        if (rootView != null) {
            updateGauges(data, newInstance);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework attaches the returned view.
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_obj_gauge, container, false);

        speedLayout = rootView.findViewById(AppResources.IdRes.gauge_speed_layout);
        fuelLayout = rootView.findViewById(AppResources.IdRes.gauge_fuel_layout);
        rpmLayout = rootView.findViewById(AppResources.IdRes.gauge_rpm_layout);

        rpmGauge = rootView.findViewById(AppResources.IdRes.rpm_gauge_view);
        speedGauge = rootView.findViewById(AppResources.IdRes.speed_gauge_view);
        fuelGauge = rootView.findViewById(AppResources.IdRes.fuel_gauge_view);

        mileageValue = rootView.findViewById(AppResources.IdRes.gauge_milage_value);
        mileageUnit = rootView.findViewById(AppResources.IdRes.gauge_milage_unit);
        temperatureText = rootView.findViewById(AppResources.IdRes.thermometer_text_view);

        speedValue = rootView.findViewById(AppResources.IdRes.gauge_speed_value);
        fuelValue = rootView.findViewById(AppResources.IdRes.gauge_fuel_value);
        rpmValue = rootView.findViewById(AppResources.IdRes.gauge_rpm_value);

        thermometer = rootView.findViewById(AppResources.IdRes.thermometer_view);

        voltageLayout = rootView.findViewById(AppResources.IdRes.voltage_layout);
        voltageText = rootView.findViewById(AppResources.IdRes.voltage_text_view);

        batteryLayout = rootView.findViewById(AppResources.IdRes.battery_layout);
        batteryText = rootView.findViewById(AppResources.IdRes.battery_text_view);
        batteryImage = rootView.findViewById(AppResources.IdRes.battery_image);

        driverName = rootView.findViewById(AppResources.IdRes.driver_name);

        dividerView = rootView.findViewById(AppResources.IdRes.divider_view);

        // Replays an object set before the view existed, always treating it as new so the gauges
        // start from zero.
        if (data != null) {
            updateGauges(data, true);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
