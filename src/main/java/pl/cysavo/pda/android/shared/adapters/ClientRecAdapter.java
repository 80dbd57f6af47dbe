/*
 * Binds ClientRecData records into rows of a recycler list, one holder per row, with the views
 * looked up once in the holder's constructor. bindItem either collapses a virtual record to a 24dp
 * strip or lays out a 72dp row from the record and from the object data that ClientDataManager
 * returns for its ObjId. The row shows time, distance, fuel or temperature, the position's
 * address, speed and optional summary columns. Addresses come from GeoDataSource's cache; on a
 * miss a delayed lookup fills them in only if the holder still shows the same coordinates, since
 * holders are reused for other records. updateVisibility runs last, so its visibility choices win
 * over earlier ones.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import pl.cysavo.pda.android.shared.AppResources.AttrRes;
import pl.cysavo.pda.android.shared.AppResources.Color2;
import pl.cysavo.pda.android.shared.AppResources.IdRes;
import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.client.GeoDataSource;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.LabelFormatter;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.VehicleType;

public class ClientRecAdapter extends RecyclerAdapter<ClientRecData> {
    public static class ClientRecViewHolder extends UpdatableViewHolder<ClientRecData> {

        /**
         * Static, so every holder shares it; keyed by drawable resource id, and each id loads once
         * and is then handed out as the same Drawable instance to any row that asks.
         */
        private static HashMap<Integer, Drawable> drawableCache = new HashMap<>();
        private LinearLayout baseLayout = null;
        private View selectionMarker = null;
        private View imageLayout = null;
        private ImageView recordImage = null;
        private TextView titleView = null;
        private TextView fuelTemperatureView = null;
        private TextView detailsView = null;
        private TextView speedView = null;
        /**
         * Read from the layout in the constructor before any setTextColor call, so bindItem can
         * restore the layout's own colour when a record is not speeding.
         */
        private int defaultSpeedColor = 0;
        private ViewGroup separatorView = null;
        /**
         * The six header and data views are optional: bindItem fills them only when firstHeader
         * was found, and then uses the other five without their own check, so a layout that has
         * the first header must have all six.
         */
        public TextView firstHeader = null;
        public TextView secondHeader = null;
        public TextView thirdHeader = null;
        public TextView firstData = null;
        public TextView secondData = null;
        public TextView thirdData = null;


        public ClientRecViewHolder(Context context, View view
                , boolean enableUndo, long clickDelayMilis,
                                   ItemListener<ClientRecData> listener) {
            super(context, view, enableUndo, clickDelayMilis, listener);
            selectionMarker = view.findViewById(IdRes.selection_marker_view);
            baseLayout = (LinearLayout) view.findViewById(IdRes.baseLinerLayout);
            imageLayout = view.findViewById(IdRes.rec_image_layout);
            recordImage = (ImageView) view.findViewById(IdRes.rec_image_view);
            titleView = (TextView) view.findViewById(IdRes.rec_title);
            fuelTemperatureView = (TextView) view.findViewById(IdRes.rec_fuel_temperature);
            detailsView = (TextView) view.findViewById(IdRes.rec_details);
            speedView = (TextView) view.findViewById(IdRes.rec_speed);
            // Taken here, before bindItem ever changes the colour, so it is the colour defined in
            // the layout.
            defaultSpeedColor = speedView.getTextColors().getDefaultColor();
            separatorView = (ViewGroup) view.findViewById(IdRes.separatorLayout);

            separatorView.setBackground(ResourceCache.getColorDrawable(context, Color2.abc_secondary_text_material_light));

            firstHeader = (TextView) view.findViewById(IdRes.rec_first_header);
            secondHeader = (TextView) view.findViewById(IdRes.rec_second_header);
            thirdHeader = (TextView) view.findViewById(IdRes.rec_third_header);
            firstData = (TextView) view.findViewById(IdRes.rec_first_data);
            secondData = (TextView) view.findViewById(IdRes.rec_second_data);
            thirdData = (TextView) view.findViewById(IdRes.rec_third_data);

            setItemListener(listener);

        }

        @Override
        public View getTransitionView() {
            // The base layout doubles as the shared-element transition view and, through
            // getContentView, as the content view.
            return baseLayout;
        }

        @Override
        public
        UndoBehavior getUndoBehavior() {
            // No undo for these rows; the adapter still passes enableUndo true, and that flag only
            // drives the selection highlight in bindItem.
            return UndoBehavior.NoUndo;
        }

        /**
         * Active colour only when the record exists and isGpsValid3d is true; a null record or one
         * without a 3D fix gets the disconnected colour.
         */
        public static int statusColor(Context context, ClientRecData record) {
            return record != null && record.isGpsValid3d()
                    ? ResourceCache.getColor(context, Color2.active_color) : ResourceCache.getColor(context, Color2.disconnected_color);
        }

        /**
         * Runs as the last step of bindItem and overrides its visibility choices: every shared
         * view is shown again, fuel/temperature only when either flag is set, and SIM-card objects
         * then lose speed and separator. As a result the separator ends visible for any non-SIM
         * object, even when bindItem hid it.
         */
        private void updateVisibility(ClientObjDataExtended objData) {
            imageLayout.setVisibility(View.VISIBLE);
            recordImage.setVisibility(View.VISIBLE);
            fuelTemperatureView.setVisibility(objData.IsFuelVehicle || objData.IsTempFirstSensor ? View.VISIBLE : View.GONE);
            detailsView.setVisibility(View.VISIBLE);
            speedView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);

            if (objData.IsSIMCard) {
                hideSpeed(objData);
            }

            if (objData.ObjType == VehicleType.Building.getValue()) {
                bindBuilding(objData);
            }

            if (objData.ObjType == VehicleType.Bike.getValue()) {
                bindBike(objData);
            }
        }
        private void bindBike(ClientObjDataExtended objData){

        }

        /**
         * Because cached drawables are shared between rows, the colour filter is cleared on every
         * call so a tint set while showing one row is not carried into another.
         */
        private Drawable loadDrawable(int drawableRes) {
            Drawable drawable = drawableCache.get(drawableRes);
            if (drawable == null) {
                drawable = context.getResources().getDrawable(drawableRes);
                drawableCache.put(drawableRes, drawable);
            }

            drawable.clearColorFilter();
            return drawable;
        }

        private void bindBuilding(ClientObjDataExtended objData) {

        }

        /**
         * Requires the image layout's background to be a GradientDrawable, or the cast throws; its
         * colour follows statusColor, and the icon is the list image of the object found by the
         * record's ObjId.
         */
        private void bindImage(ClientRecData rec) {
            GradientDrawable drawable = (GradientDrawable) imageLayout.getBackground();
            drawable.setColor(statusColor(context, rec));
            recordImage.setImageDrawable(loadDrawable(ClientDataManager.getInstance().getObj(rec.ObjId).getListImageResourceId()));
        }

        private void hideSpeed(ClientObjDataExtended objData) {
            speedView.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }

        /**
         * Error colour only for a record that has a location but no valid GPS fix; every other
         * case, null included, resets to the secondary text colour, which a reused holder needs
         * after showing an error row.
         */
        private void updateDetailsColor(ClientRecData record) {
            if (record != null && record.hasLocation() && !record.isGpsValid()) {
                detailsView.setTextColor(ResourceCache.getColor(context, Color2.error_color));
            } else {
                detailsView.setTextColor(ResourceCache.getColor(context, Color2.abc_secondary_text_material_light));
            }
        }

        @Override
        protected void bindItem(final ClientRecData item) {
            if (item != null) {
                // Virtual records become a thin pause-coloured strip with every content view
                // hidden; the selection marker is not touched in this branch.
                if (item.IsVirtual) {
                    baseLayout.setBackgroundColor(ResourceCache.getColor(context, Color2.rec_pause));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) baseLayout.getLayoutParams();
                    // Converts 24dp to pixels for the current screen density, e.g. at density 2.0
                    // this gives 48px; the 72dp row below gives 144px there.
                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
                    baseLayout.setLayoutParams(params);
                    imageLayout.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                    fuelTemperatureView.setVisibility(View.GONE);
                    detailsView.setVisibility(View.GONE);
                    speedView.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) baseLayout.getLayoutParams();
                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, context.getResources().getDisplayMetrics());
                    baseLayout.setLayoutParams(params);
                    // The highlight needs both undo enabled and the item selected; otherwise the
                    // marker is INVISIBLE, keeping its space, and the themed
                    // selectableItemBackground is restored.
                    if (undoEnabled && item.IsSelected) {
                        selectionMarker.setVisibility(View.VISIBLE);
                        baseLayout.setBackgroundColor(ResourceCache.getColor(context, Color2.item_list_selected_background));
                    } else {
                        selectionMarker.setVisibility(View.INVISIBLE);
                        baseLayout.setBackgroundResource(ThemeAttributes.resolveResourceId(context, AttrRes.selectableItemBackground));
                    }
                    imageLayout.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    fuelTemperatureView.setVisibility(View.VISIBLE);
                    detailsView.setVisibility(View.VISIBLE);
                    speedView.setVisibility(View.VISIBLE);
                    separatorView.setVisibility(View.VISIBLE);


                    // Supplies the object flags used below (fuel, temperature, rota, battery, SIM,
                    // type); the record's ObjId must be known to ClientDataManager.
                    final ClientObjDataExtended objData = ClientDataManager.getInstance().getObj(item.ObjId);
                    bindImage(item);

                    // The time pattern has no leading zero on the hour, e.g. 9:05:07, followed by
                    // " - ", CalcDist in the short decimal format and the km unit.
                    titleView.setText(new SimpleDateFormat("H:mm:ss").format(item.RecTime) + " - " +
                            DecimalFormats.shortFormat.format(item.CalcDist) + " " + context.getString(StringRes.km));

                    // When both flags are set, fuel wins on this line, so the temperature moves to
                    // the third summary column below.
                    if (objData.IsFuelVehicle || objData.IsTempFirstSensor) {
                        fuelTemperatureView.setText(objData.IsFuelVehicle
                                ? DecimalFormats.shortFormat.format(item.SensorFuel) + " " + context.getString(StringRes.liter)
                                : new LabelFormatter(objData.Temp1Unit, -126, 126, true).formatValue(item.SensorTemp1));

                        separatorView.setVisibility(View.VISIBLE);
                    } else {
                        fuelTemperatureView.setVisibility(View.GONE);
                        separatorView.setVisibility(View.GONE);
                    }

                    // The strike-through is cleared first so that a holder reused after a
                    // calc-deleted record does not keep it.
                    titleView.setPaintFlags(detailsView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    // Invalid GPS is checked before calc-deleted, so a record that is both shows
                    // the invalid-position text without strike-through.
                    if (!item.isGpsValid()) {
                        detailsView.setText(StringRes.not_valid_position);
                    } else if (item.isCalcDeleted()) {
                        detailsView.setText(StringRes.calc_deleted);
                        titleView.setPaintFlags(detailsView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        // Synchronous cache lookup; null means the address for these coordinates
                        // is not known yet.
                        String shortAddress = GeoDataSource.getInstance().lookup(item.Lat, item.Lon);
                        if (shortAddress != null) {
                            detailsView.setText(ClientRecData.getShortAddress(shortAddress));
                        } else {
                            detailsView.setText("...");

                            // Coordinates are stored in millionths of a degree; the address is only shown
                            // if this holder still displays the same position when the callback runs
                            final LatLng loc = new LatLng((double) item.Lat / (double) 1e6, (double) item.Lon / (double) 1e6);
                            // Schedules the callback with loc as its argument, delay given by
                            // 1000; item is captured from this bind, while the guard below reads
                            // the holder's current item.
                            DelayedActions.runDelayedWithArgument(new DelayedActions.ObjectCallback() {
                                @Override
                                public void call(Object object) {
                                    final LatLng curloc = (LatLng) object;
                                    // Multiplying back by 1e6 and rounding recovers the stored
                                    // integer despite floating-point error, e.g. 52229676 becomes
                                    // 52.229676 and rounds back to 52229676; a mismatch means the
                                    // holder now shows another record, so nothing is written.
                                    if (getItem() != null && getItem().Lat == Math.round(curloc.latitude * 1e6) && getItem().Lon == Math.round(curloc.longitude * 1e6)) {
                                        // Uses the record's own short address if it has a
                                        // non-empty one; only otherwise is a network lookup
                                        // requested.
                                        final String text = item.getShortAddress();
                                        if (text != null && text.length() > 0) {
                                            detailsView.setText(text);
                                        } else {
                                            GeoDataSource.getInstance().requestAddress(item.Lat, item.Lon, false, new GeoDataSource.GeoCallback() {
                                                @Override
                                                public void onDone() {

                                                }

                                                @Override
                                                public void onError(int messageId, Exception error) {
                                                    // Each GeoDataSource callback repeats the same
                                                    // coordinate guard, because the result may arrive
                                                    // after the holder was rebound; onError shows the
                                                    // given message resource.
                                                    if (getItem() != null && getItem().Lat == Math.round(curloc.latitude * 1e6) && getItem().Lon == Math.round(curloc.longitude * 1e6)) {
                                                        detailsView.setText(messageId);
                                                    }
                                                }

                                                @Override
                                                public void onResult(String shortAddress) {
                                                    if (getItem() != null && getItem().Lat == Math.round(curloc.latitude * 1e6) && getItem().Lon == Math.round(curloc.longitude * 1e6)) {
                                                        detailsView.setText(ClientRecData.getShortAddress(shortAddress));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }, 1000, loc);
                        }
                    }

                    speedView.setText(item.Speed + " " + context.getResources().getString(StringRes.km_per_hour));
                    // Zero when RoadSpeedLimit is not positive, so rows without a known limit are
                    // never coloured. Example: speed 78 at limit 50 gives 28, above 20, so high;
                    // 57 gives 7, medium; 55 gives 5, which is not above 5, so default colour.
                    int speedOver = item.RoadSpeedLimit > 0 ? item.Speed - item.RoadSpeedLimit : 0;
                    speedView.setTextColor(speedOver > 20 ? ResourceCache.getColor(context, Color2.speeding_high) : (speedOver > 5 ? ResourceCache.getColor(context, Color2.speeding_medium) : defaultSpeedColor));
                    separatorView.setVisibility(View.VISIBLE);

                    // Only layouts that contain the summary columns get mileage, rota or battery,
                    // and temperature or GSM.
                    if (firstHeader != null) {
                        firstHeader.setText(StringRes.milage);
                        firstData.setText(DecimalFormats.shortFormat.format(item.CalcOdometer) + " " + context.getString(StringRes.km));

                        if (objData.IsSensorRota) {
                            secondHeader.setText(StringRes.rota);
                            secondData.setText(new LabelFormatter(context.getString(StringRes.rpm)).formatValue(item.SensorRota));
                        } else {
                            secondHeader.setText(StringRes.battery);
                            // "---" stands in for objects without a battery.
                            secondData.setText(objData.HasBattery ? item.BatteryLevel : "---");
                        }

                        // The temperature appears here only when fuel already occupies the
                        // fuel/temperature line; any other object shows its GSM signal level.
                        if (objData.IsFuelVehicle && objData.IsTempFirstSensor) {
                            thirdHeader.setText(objData.Temp1InputName);
                            thirdData.setText(new LabelFormatter(objData.Temp1Unit).formatValue(item.SensorTemp1));
                        } else {
                            thirdHeader.setText(StringRes.gsm);
                            thirdData.setText(item.GsmSignalLevel);
                        }
                    }

                    // Colour and visibility are applied last so that they see the final state of
                    // this bind.
                    updateDetailsColor(item);
                    updateVisibility(objData);
                }
            }
        }

        @Override
        protected String getTransitionName(ClientRecData item) {
            // The record id as a decimal string, e.g. 1234 gives "1234"; a null item gets no
            // transition name.
            return item != null ? Long.toString(item.RecId) : null;
        }

        @Override
        public View getContentView() {
            return baseLayout;
        }
    }

    @Override
    protected UpdatableViewHolder<ClientRecData> newViewHolder(Context context, View view, ItemListener<ClientRecData> listener, int viewType) {
        // Every holder gets undo enabled, which makes the selection highlight possible, and a
        // click delay of 200.
        return new ClientRecViewHolder(context, view, true, 200, listener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        // One layout for every viewType.
        return LayoutRes.rec_layout_base;
    }


    /**
     * Protected, so instances come only from subclasses or classes in this package.
     */
    protected ClientRecAdapter() {
        super(null, null, false, null);
    }

}
