/*
 * Renders vehicle entries (ClientObjDataExtended) as rows of one fixed layout, each handled by a
 * CarViewHolder. The holder looks up its child views once, and bindData then fills title, address,
 * speed, time, status colours, car image and alarm count, then hides sections by object type. When
 * given a fragment manager, the holder hosts control, shipment, gauge and day-history fragments.
 * History comes from ClientDataManager through a callback, and each holder keeps its requested
 * ranges and a pending-request counter. Car images are cached in static maps shared by every
 * holder.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.fragments.CarControlFragment;
import pl.cysavo.pda.android.shared.fragments.HistoryDayRecyclerFragment;
import pl.cysavo.pda.android.shared.fragments.ObjGaugeFragment;
import pl.cysavo.pda.android.shared.fragments.ObjShipmentFragment;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.FragmentTransactions;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.cysavo.pda.android.shared.view.LockableScrollView;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.VehicleType;

public class CarListAdapter extends RecyclerAdapter<ClientObjDataExtended>
{
    /**
     * Layout resource used for every row, whatever group position is asked for.
     */
    private int layoutId;

    public CarListAdapter(android.support.v4.app.FragmentActivity activity, List<ClientObjDataExtended> items, int layoutId, ItemListener listener)
    {
        super(activity, items, false, listener);

        this.layoutId = layoutId;
    }

    @Override
    protected UpdatableViewHolder<ClientObjDataExtended> newViewHolder(Context context, View convertView, ItemListener<ClientObjDataExtended> listener, int layoutId)
    {
        // Ignores the layoutId argument and passes no fragment manager, so holders built here host
        // no fragments and skip every history load. Undo is on, the car image is not clickable,
        // and the delay of 200 goes to the base class.
        return new CarViewHolder(context, null, convertView, true, false, 200, listener);
    }

    @Override
    protected int getLayoutId(int groupPosition)
    {
        return layoutId;
    }

    public static class CarViewHolder extends UpdatableViewHolder<ClientObjDataExtended>
    {
        /**
         * Untinted drawables keyed by resource id, static and so shared by all holders.
         */
        private static HashMap<Integer, Drawable> drawableCache = new HashMap<>();
        /**
         * Drawables keyed first by resource id, then by tint colour, so each image and colour pair
         * gets its own cached instance.
         */
        private static HashMap<Integer, HashMap<Integer, Drawable>> tintedDrawableCache = new HashMap<>();

        private View selectionMarker;
        private LinearLayout baseLayout;

        private LockableScrollView scrollView;
        private View carImageLayout;
        private ImageButton carImageButton;
        private FrameLayout alarmLayout;
        private TextView unconfirmedEventsText;
        private FrameLayout myLayout;
        private Button moreHistoryButton;
        private ProgressBar historyProgressBar;
        private TextView titleText;
        private TextView timeText;
        private TextView detailsText;
        private TextView speedText;
        private ViewGroup separatorLayout;

        private ViewGroup carControlLayout;
        private ViewGroup shipmentLayout;
        private ViewGroup gaugeLayout;
        private ViewGroup historyLayout;

        private View additionalDivider;
        private View carControlDivider;
        private View shipmentDivider;
        private View gaugeDivider;

        private CarControlFragment carControlFragment;
        private ObjShipmentFragment shipmentFragment;
        private ObjGaugeFragment gaugeFragment;
        private HistoryDayRecyclerFragment historyFragment;

        private boolean titleVisible = true;
        private boolean gpsValid = true;
        private boolean showStreet = false;
        /**
         * Set from the constructor; only when true does a tap on the car image reach the listener.
         */
        private boolean clickable = false;

        // History ranges already requested: start date -> end date
        private HashMap<Date, Date> requestedRanges = new HashMap<>();
        // Number of pending history requests
        int loadingCount = 0;

        /**
         * Looks up all child views once. The title, separator and the other views used without a
         * null check must exist in the layout, while the more-history button and the section
         * layouts may be absent. With a non-null fragmentManager each section container gets its
         * fragment: one already attached to that container is reused, otherwise a new one is put
         * in with replaceFragment.
         */
        public CarViewHolder(Context context, android.support.v4.app.FragmentManager fragmentManager, View convertView, boolean undoEnabled, Boolean clickable, long delay, ItemListener listener)
        {
            super(context, convertView, undoEnabled, delay, listener);

            this.clickable = clickable;

            selectionMarker = convertView.findViewById(AppResources.IdRes.selection_marker_view);
            baseLayout = (LinearLayout)convertView.findViewById(AppResources.IdRes.baseLinerLayout);

            this.scrollView = (LockableScrollView)convertView.findViewById(AppResources.IdRes.car_layout_scroll_view);
            this.carImageLayout = convertView.findViewById(AppResources.IdRes.car_image_layout);
            this.carImageButton = (ImageButton)convertView.findViewById(AppResources.IdRes.car_image_view);
            if (clickable)
            {
                this.carImageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            // Action code 2 marks a tap on the car image; the listener receives
                            // the item bound at tap time.
                            listener.onItemBound(CarViewHolder.this, item, 2);
                        }
                    }
                });
            }
            this.alarmLayout = (FrameLayout)convertView.findViewById(AppResources.IdRes.car_alarm_layout);
            this.unconfirmedEventsText = (TextView)convertView.findViewById(AppResources.IdRes.obj_unconfirmed_events_count_text_view);
            this.myLayout = (FrameLayout)convertView.findViewById(AppResources.IdRes.car_my_layout);
            this.moreHistoryButton = (Button)convertView.findViewById(AppResources.IdRes.obj_more_history_button);
            if (this.moreHistoryButton != null)
            {
                this.moreHistoryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Action code 1 marks a request for more history.
                        if (listener != null)
                            listener.onItemBound(CarViewHolder.this, item, 1);
                    }
                });
            }
            this.historyProgressBar = (ProgressBar)convertView.findViewById(AppResources.IdRes.obj_history_loading_progress_bar);
            this.titleText = (TextView)convertView.findViewById(AppResources.IdRes.car_title);
            this.titleText.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
            this.timeText = (TextView)convertView.findViewById(AppResources.IdRes.car_time);
            this.detailsText = (TextView)convertView.findViewById(AppResources.IdRes.car_details);
            this.speedText = (TextView)convertView.findViewById(AppResources.IdRes.car_speed);
            this.separatorLayout =(ViewGroup)convertView.findViewById(AppResources.IdRes.separatorLayout);
            this.separatorLayout.setBackground(ResourceCache.getColorDrawable(context, AppResources.Color2.abc_secondary_text_material_light));

            carControlLayout = (ViewGroup)convertView.findViewById(AppResources.IdRes.obj_car_control_layout);
            shipmentLayout = (ViewGroup)convertView.findViewById(AppResources.IdRes.obj_shipment_layout);
            gaugeLayout = (ViewGroup)convertView.findViewById(AppResources.IdRes.obj_gauge_layout);
            historyLayout = (ViewGroup)convertView.findViewById(AppResources.IdRes.obj_history_layout);

            additionalDivider = convertView.findViewById(AppResources.IdRes.obj_base_additional_divider);
            carControlDivider = convertView.findViewById(AppResources.IdRes.obj_car_control_divider);
            shipmentDivider = convertView.findViewById(AppResources.IdRes.obj_shipment_divider);
            gaugeDivider = convertView.findViewById(AppResources.IdRes.obj_gauge_divider);

            if (fragmentManager != null)
            {
                // Reusing a fragment already in this container keeps a second instance from being
                // added on top of it.
                carControlFragment = (CarControlFragment)fragmentManager.findFragmentById(AppResources.IdRes.obj_car_control_layout);
                if (carControlFragment == null)
                {
                    carControlFragment = new CarControlFragment();
                    FragmentTransactions.replaceFragment(fragmentManager, AppResources.IdRes.obj_car_control_layout, carControlFragment, false);
                }

                shipmentFragment = (ObjShipmentFragment)fragmentManager.findFragmentById(AppResources.IdRes.obj_shipment_layout);
                if (shipmentFragment == null)
                {
                    shipmentFragment = new ObjShipmentFragment();
                    FragmentTransactions.replaceFragment(fragmentManager, AppResources.IdRes.obj_shipment_layout, shipmentFragment, false);
                }

                gaugeFragment = (ObjGaugeFragment)fragmentManager.findFragmentById(AppResources.IdRes.obj_gauge_layout);
                if (gaugeFragment == null)
                {
                    gaugeFragment = new ObjGaugeFragment();
                    FragmentTransactions.replaceFragment(fragmentManager, AppResources.IdRes.obj_gauge_layout, gaugeFragment, false);
                }

                historyFragment = (HistoryDayRecyclerFragment)fragmentManager.findFragmentById(AppResources.IdRes.obj_history_layout);
                if (historyFragment == null)
                {
                    historyFragment = new HistoryDayRecyclerFragment();
                    // A newly created history list fills from the top rather than stacking from
                    // the end.
                    historyFragment.setStackFromEnd(false);
                    FragmentTransactions.replaceFragment(fragmentManager, AppResources.IdRes.obj_history_layout, historyFragment, false);
                }
            }
        }

        /**
         * Counts pending history requests and shows the progress bar only on the step from 0 to 1,
         * so overlapping requests show it once.
         */
        private void showLoading()
        {
            loadingCount++;

            if (loadingCount == 1)
            {
                historyProgressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Balanced by the callback's onDone. For example, two requests raise the count to 2, the
         * first onDone drops it to 1 and the bar stays, and the second drops it to 0 and hides the
         * bar.
         */
        private void hideLoading()
        {
            loadingCount--;

            if (loadingCount == 0)
            {
                historyProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Requests the object's history days from "from" to "to" and merges them into the history
         * fragment when they arrive. An identical start and end pair already requested is skipped.
         */
        private void loadHistory(final ClientObjDataExtended objData, Date from, Date to)
        {
            // Skip a range that has already been requested
            if (this.requestedRanges.containsKey(from) && this.requestedRanges.get(from).compareTo(to) == 0)
            {
                return;
            }

            // Keyed by start date only, so a later request with the same start but another end is
            // not skipped and overwrites this entry.
            this.requestedRanges.put(from, to);

            // Counted before the request is sent, so the matching onDone has an increment to undo.
            showLoading();

            ClientDataManager.getInstance().loadHistory(objData.getObjId(), from, to, false, new ClientDataManager.HistoryCallback()
            {
                @Override
                public void onPeriodLoaded(Date from, Date to)
                {

                }

                @Override
                public void onHistoryDays(ArrayList<HistoryDayData> historyDays)
                {
                    // Drops days for another object, which can arrive after the holder was
                    // rebound. The check compares against the holder's current item, not objData.
                    if (historyDays.get(0).ObjId == item.getObjId())
                    {
                        ArrayList<HistoryDayData> merged;

                        if (historyFragment.getItems() != null)
                        {
                            merged = new ArrayList<>(historyFragment.getItems());
                        }
                        else
                        {
                            merged = new ArrayList<>();
                        }

                        // Replace existing days with the freshly loaded ones
                        ArrayList<HistoryDayData> toRemove = new ArrayList<>();
                        // Any existing day whose Date equals a loaded day is replaced. For
                        // example, existing days D-1 and D plus a loaded D give D-1 and the new D.
                        for (HistoryDayData existing : merged)
                        {
                            for (HistoryDayData day : historyDays)
                            {
                                if (existing.Date.compareTo(day.Date) == 0)
                                    toRemove.add(existing);
                            }
                        }
                        merged.removeAll(toRemove);

                        merged.addAll(historyDays);

                        // Sorted again because the loaded days were appended at the end.
                        Collections.sort(merged, HistoryDayData.COMPARATOR);
                        historyFragment.setItems(merged);
                    }
                }

                @Override
                public void onDone()
                {
                    hideLoading();
                }

                @Override
                public void onError(int message, Exception e)
                {
                    // Shows the failure as a long toast; message is a string resource id.
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * With showStreet the title is the street and the details are the city plus ", zip" when
         * the zip is non-empty (city X with an empty zip gives "X"). Otherwise the title is the
         * name and the details are the record's short address. Null or empty details fall back to
         * the no-data string.
         */
        private void bindAddress(ClientObjDataExtended item, boolean showStreet)
        {
            if (item != null)
            {
                titleText.setText(showStreet ? item.getStreet() : item.getName());

                if (item.getClientRecData() != null)
                {
                    String addrStr = null;
                    if (showStreet)
                        addrStr = item.getCity() + (item.getZipCode() != null && !item.getZipCode().isEmpty() ? ", " + item.getZipCode() : "");
                    else
                        addrStr = item.getClientRecData().getShortAddress();

                    if (addrStr == null || addrStr.length() <= 0)
                        detailsText.setText(AppResources.StringRes.no_data);
                    else
                        detailsText.setText(addrStr);

                    // The speed value is used only when DateUtils.isRecent accepts the record,
                    // otherwise "-". A space and the km/h string follow either way.
                    speedText.setText((item.getClientRecData() != null && DateUtils.isRecent(item.getClientRecData()) ? item.getClientRecData().Speed : "-") + " " + context.getResources().getString(AppResources.StringRes.km_per_hour));

                    separatorLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Without a record there is no speed, so the speed text is cleared and the
                    // separator hidden.
                    detailsText.setText(AppResources.StringRes.no_data);
                    speedText.setText(null);

                    separatorLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The error colour is used only when the record has a location that fails the GPS check. A
         * missing record, a record without location, or valid GPS keep the secondary text colour.
         * The gpsValid flag picks between the light and dark variants.
         */
        private void bindGpsColor(ClientRecData recData, boolean gpsValid)
        {
            if (recData != null && recData.hasLocation() && !recData.isGpsValid())
            {
                detailsText.setTextColor(gpsValid ? ResourceCache.getColor(context, AppResources.Color2.error_color) : ResourceCache.getColor(context, AppResources.Color2.abc_secondary_text_material_dark));
            }
            else
            {
                detailsText.setTextColor(gpsValid ? ResourceCache.getColor(context, AppResources.Color2.abc_secondary_text_material_light) : ResourceCache.getColor(context, AppResources.Color2.abc_secondary_text_material_dark));
            }
        }

        @Override
        public UndoBehavior getUndoBehavior()
        {
            return UndoBehavior.Standard;
        }

        @Override
        protected int getUndoMessageId()
        {
            return AppResources.StringRes.my_obj_cleared;
        }

        public LockableScrollView getScrollView()
        {
            return scrollView;
        }

        /**
         * Returns the cached drawable for this resource and colour, loading it on first use, and
         * multiplies its pixels by the colour.
         */
        private Drawable getTintedDrawable(int resId, int color)
        {
            HashMap<Integer, Drawable> colors = tintedDrawableCache.get(resId);
            if (colors == null)
            {
                colors = new HashMap<>();
                tintedDrawableCache.put(resId, colors);
            }

            Drawable drawable = colors.get(color);
            if (drawable == null)
            {
                drawable = context.getResources().getDrawable(resId);
                colors.put(color, drawable);
            }

            // Applied on every call, cache hits included.
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            return drawable;
        }

        /**
         * Secondary text colour when the record's GPS is valid. A missing item, a missing record
         * or invalid GPS fall back to a fixed opaque colour.
         */
        private int getStatusColor(ClientObjDataExtended item)
        {
            if (item != null && item.getClientRecData() != null && item.getClientRecData().isGpsValid())
                return gpsValid ? ResourceCache.getColor(context, AppResources.Color2.abc_secondary_text_material_light) : ResourceCache.getColor(context, AppResources.Color2.abc_secondary_text_material_dark);

            return Color.argb(0xFF, 0xE3, 0x2F, 0x2F);
        }

        /**
         * Empties the shown days and the requested-range memory, so the loads below pass
         * loadHistory's duplicate check. It then requests today (start of today to start of
         * tomorrow) and the two days before (start of today minus 2 days up to start of today).
         * Both loads use the holder's current item field, and the scroll position returns to the
         * top.
         */
        protected void reloadHistory(ClientObjDataExtended oldItem, ClientObjDataExtended newItem)
        {
            if (historyFragment != null)
            {
                historyFragment.setItems(new ArrayList<HistoryDayData>());
                requestedRanges.clear();
                loadHistory(item, DateUtils.startOfToday(), DateUtils.addDays(DateUtils.startOfToday(), 1));
                loadHistory(item, DateUtils.addDays(DateUtils.startOfToday(), -2), DateUtils.startOfToday());
            }

            if (getScrollView() != null)
                getScrollView().scrollTo(0, 0);
        }

        /**
         * When gpsValid is set, the frame behind the image takes the last sample's status colour
         * and the image is drawn untinted. Otherwise the frame gets a fixed colour and the status
         * colour tints the image instead. With no object the generic car icon is used. The casts
         * need the layout background to be a GradientDrawable.
         */
        private void bindCarImage(ClientObjDataExtended objData, boolean gpsValid)
        {
            if (gpsValid)
            {
                GradientDrawable background = (GradientDrawable)carImageLayout.getBackground();
                background.setColor(ClientRecAdapter.ClientRecViewHolder.statusColor(context, objData != null ? objData.LastSampleRec : null));

                int imageResId = objData != null ? objData.getListImageResourceId() : AppResources.Drawable2.ic_directions_car_white_24dp;
                Drawable imageDrawable = getDrawable2(imageResId);
                carImageButton.setImageDrawable(imageDrawable);

            }
            else
            {
                GradientDrawable background = (GradientDrawable)carImageLayout.getBackground();
                background.setColor(ResourceCache.getColor(context, AppResources.Color2.abc_primary_text_material_dark));

                int imageResId = objData != null ? objData.getListImageResourceId() : AppResources.Drawable2.ic_directions_car_white_24dp;
                Drawable imageDrawable = getTintedDrawable(imageResId, ClientRecAdapter.ClientRecViewHolder.statusColor(context, objData != null ? objData.LastSampleRec : null));
                carImageButton.setImageDrawable(imageDrawable);
            }
        }

        /**
         * Loads each resource once and clears any colour filter on every fetch, so the image shows
         * untinted.
         */
        private Drawable getDrawable2(int resId)
        {
            Drawable drawable = drawableCache.get(resId);
            if (drawable == null)
            {
                drawable = context.getResources().getDrawable(resId);
                drawableCache.put(resId, drawable);
            }

            drawable.clearColorFilter();
            return drawable;
        }

        @Override
        protected String getTransitionName(ClientObjDataExtended objData)
        {
            return getIdentifier(objData);
        }

        /**
         * Object id as a decimal string, for example ObjId 42 gives "42", and null when there is
         * no object. The same string serves as the transition name.
         */
        protected String getIdentifier(ClientObjDataExtended objData)
        {
            return objData != null ? Integer.toString(objData.ObjId) : null;
        }

        /**
         * First resets the base views to visible, so hiding left over from a recycled row does not
         * persist. It then hides by type: SIM cards lose speed and separator, buildings lose the
         * control and shipment sections, and bikes lose the control section. It runs last in
         * bindData, so these rules win over earlier choices.
         */
        private void applyVisibility(ClientObjDataExtended objData)
        {
            carImageLayout.setVisibility(View.VISIBLE);

            titleText.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
            timeText.setVisibility(View.VISIBLE);
            detailsText.setVisibility(View.VISIBLE);
            speedText.setVisibility(View.VISIBLE);
            separatorLayout.setVisibility(View.VISIBLE);

            if (objData.IsSIMCard)
                hideSimDetails(objData);

            if (objData.ObjType == VehicleType.Building.getValue())
                hideBuilding(objData);

            if (objData.ObjType == VehicleType.Bike.getValue())
            {
                hideCarControl(objData);
            }
        }

        private void hideCarControl(ClientObjDataExtended objData)
        {
            // The control section may be missing from the layout, hence the null check.
            if (carControlLayout != null)
                carControlLayout.setVisibility(View.GONE);
        }

        private void hideBuilding(ClientObjDataExtended objData)
        {
            if (carControlLayout != null)
                carControlLayout.setVisibility(View.GONE);

            if (shipmentLayout != null)
                shipmentLayout.setVisibility(View.GONE);
        }

        private void hideSimDetails(ClientObjDataExtended objData)
        {
            speedText.setVisibility(View.GONE);
            separatorLayout.setVisibility(View.GONE);
        }

        /**
         * A null item leaves the views as they were. Section visibility and fragment data are set
         * first, so a recycled holder starts from this item's state before applyVisibility hides
         * by type. Today's history is reloaded only when the sample is timestamped after the start
         * of today and is newer than the first listed day's StopTime, or when that list, day or
         * StopTime is missing. Once today's range is remembered, loadHistory still drops that
         * call.
         */
        protected void bindData(ClientObjDataExtended data)
        {
            if (data != null)
            {
                if (carControlLayout != null)
                {
                    // Control section only for the user's own objects; its divider copies the
                    // result.
                    carControlLayout.setVisibility(data.isMyObj() ? View.VISIBLE : View.GONE);
                    carControlDivider.setVisibility(carControlLayout.getVisibility());
                }

                if (shipmentLayout != null)
                {
                    // Shipment section only when the last sample references a shipment item with
                    // an id above 0.
                    shipmentLayout.setVisibility(
                            data.LastSampleRec != null && data.LastSampleRec.ShipmentItemId > 0
                            ? View.VISIBLE
                            : View.GONE);
                    shipmentDivider.setVisibility(shipmentLayout.getVisibility());
                }

                if (carControlFragment != null)
                    carControlFragment.setClientObj(data);

                if (shipmentFragment != null)
                    shipmentFragment.setData(data);

                if (gaugeFragment != null)
                    gaugeFragment.setData(data);

                // Reload today's history when a newer sample arrived
                if (historyFragment != null
                        && data.LastSampleRec != null
                        && (
                                historyFragment.getItems() == null
                                        || historyFragment.getItems().size() == 0
                                        || historyFragment.getItems().get(0).StopTime == null
                                        || data.LastSampleRec.RecTime.getTime() > historyFragment.getItems().get(0).StopTime.getTime()
                            )
                        && DateUtils.startOfToday().getTime() < data.LastSampleRec.RecTime.getTime())
                    loadHistory(data, DateUtils.startOfToday(), DateUtils.addDays(DateUtils.startOfToday(), 1));

                this.unconfirmedEventsText.setText(data.getUnconfirmedEventsString());
                // Alarm badge only while at least one event is unconfirmed.
                this.alarmLayout.setVisibility(data.getUnconfirmedEventsCount() > 0 ? View.VISIBLE : View.GONE);

                // Selection marker and highlight apply only when undo is enabled. Unselected rows
                // get the theme's selectable background only when gpsValid is set.
                if (undoEnabled)
                {
                    if (data.isSelected())
                    {
                        this.selectionMarker.setVisibility(View.VISIBLE);
                        baseLayout.setBackgroundColor(ResourceCache.getColor(context, AppResources.Color2.item_list_selected_background));
                    }
                    else
                    {
                        // INVISIBLE rather than GONE keeps the marker's space, so the row content
                        // does not shift.
                        this.selectionMarker.setVisibility(View.INVISIBLE);
                        if (gpsValid)
                            baseLayout.setBackgroundResource(ThemeAttributes.resolveResourceId(context, AppResources.AttrRes.selectableItemBackground));
                    }
                }

                bindCarImage(data, gpsValid);

                myLayout.setVisibility(data.isMyObj() ? View.VISIBLE : View.GONE);

                if (data.getDate() != null)
                {
                    timeText.setText(DateUtils.formatRelativeTime(context, data.getDate(), false));

                    // The time colour follows the record's GPS status through getStatusColor.
                    timeText.setTextColor(gpsValid ? getStatusColor(data) : ResourceCache.getColor(context, AppResources.Color2.abc_secondary_text_material_dark));
                }
                else
                    timeText.setText(null);

                bindAddress(data, showStreet);

                bindGpsColor(data.getClientRecData(), gpsValid);

                applyVisibility(data);
            }
        }

        @Override
        protected void onItemChanged(ClientObjDataExtended oldItem, ClientObjDataExtended newItem)
        {
            // Any item change clears and reloads the history section through reloadHistory.
            reloadHistory(oldItem, newItem);
        }

        @Override
        protected void bindItem(ClientObjDataExtended item)
        {
            bindData(item);
        }

        @Override
        public View getTransitionView()
        {
            // The same root layout serves as both the transition view and the content view.
            return baseLayout;
        }

        @Override
        public View getContentView()
        {
            return baseLayout;
        }
    }
}
